/*
 * Adapts a Mintegral banner won through server-to-server bidding to the shared banner adapter
 * base. preLoadBid builds a bid request from the comma-separated ad ids and the SDK buyer uid.
 * onBidResult keeps the returned result, whose payload later drives loading and whose URLs drive
 * win/loss feedback. startRequestAd creates an MBBannerView on the UI thread and loads it from
 * that payload, with a listener that turns SDK events into base notifications. startShowAd then
 * places the view, centred, inside rootView.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.common.common.UserApp;
import com.common.common.UserAppHelper;
import com.common.common.utils.AdMathUtils;
import com.common.common.utils.ScreenUtils;
import com.jh.utils.LogUtil;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeIds;

import java.util.Map;

import bidding.BidRequest;
import bidding.BidResult;
import callback.AdCallback;
import config.AdConfigHolder;
import config.AdPlatConfig;

public class MintegralS2sBannerAdapter extends BannerAdapterBase{
	public static final int ADPLAT_S2S_ID = 789;
	private String mAppid;
	private String mUnitid;
	private String mPayload;
	private MBBannerView mMBBannerView;
	/**
	 * Last bid result; stays null until onBidResult runs, and while null receiveBidResult sends
	 * nothing back to the SDK.
	 */
	private BidResult resultBidder;

	public MintegralS2sBannerAdapter(ViewGroup viewGroup, Context context, AdPlatConfig adPlatConfig,
									 AdConfigHolder adzConfig, AdCallback adapterListener) {
		super(viewGroup, context, adPlatConfig, adzConfig, adapterListener);
	}

	private void log(String msg){
		LogUtil.LogDByDebug(adPlatConfig.platId+ "------Mintegral S2S Banner "+ msg);
	}

	/**
	 * The stored payload is what startRequestAd later passes to loadFromBid, so this must run
	 * before the load for an ad to be requested.
	 */
	@Override
	public void onBidResult(BidResult bidderResult) {
		log(" onBidResult");
		resultBidder = bidderResult;
		mPayload = resultBidder.getPayLoad();
		// 业务方将竞价成功pricy，上报给中间层
		notifyBidPrice( resultBidder.getPrice());
		log(" onBidResult mPayload "+ mPayload);
	}

	// 释放加载对象
	@Override
	public void onFinishClearCache() {
		log(" onFinishClearCache");
		if(mMBBannerView != null){
			// The view is released but the field keeps its reference, so onPause and onResume can
			// still reach it afterwards.
			mMBBannerView.release();
		}
	}

	@Override
	public void onPause() {
		if(mMBBannerView != null){
			mMBBannerView.onPause();
		}
	}

	@Override
	public void onResume() {
		if(mMBBannerView != null){
			mMBBannerView.onResume();
		}
	}

	// 返回出价对象，出价失败返回null
	@Override
	protected BidRequest preLoadBid() {
		log(" preLoadBid");
		String adIdVals = adPlatConfig.adIdVals;
		// Needs at least three comma fields: the app id at index 0 and the unit id at index 2. For
		// example, "a,b,c" gives app id a and unit c, while "a,b" returns null.
		String[] adId = adIdVals.split(",");
		if (adId.length < 3) {
			return null;
		}
		mAppid = adId[0];
		mUnitid = adId[2];
		if (TextUtils.isEmpty(mUnitid) || ctx == null  || ((Activity )ctx).isFinishing()) {
			return null;
		}
		// If the SDK is not ready, this starts initialisation and skips bidding this round; a
		// later call after init can produce a request.
		if(!MintegralSdkInit.getInstance().isInit()){
			MintegralSdkInit.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
			return null;
		}
		// The buyer uid becomes the bid token in the request below.
		String buyerUid = BidManager.getBuyerUid(ctx);
		log(" preLoadBid buyerid "+ buyerUid);
		return new BidRequest()
				.setAppId(mAppid)
				.setPlacementId(mUnitid)
				.setPlatId(AdMathUtils.valueToString(15))
				.setAdzTag(AdMathUtils.valueToString(adPlatConfig.platId))
				.setInstl(0)
				.setToken(buyerUid)
				.setSdkVer("MAL_17.1.61")
				.setzKey(adzConfig.adzCode)
				.setAdzType(adzConfig.adzType)
				;

	}

	@Override
	public void receiveBidResult(boolean isWinner, double loseBidPrice, String lossNotifyType,
								 Map<String, Object> ext) {
		super.receiveBidResult(isWinner, loseBidPrice, lossNotifyType, ext);
		// 将竞价结果反馈给sdk
		if (resultBidder == null) {
			return;
		}
		// Passes the win and loss notice URLs from the stored result, together with the losing
		// price and type.
		notifyDisplayWinner(isWinner, resultBidder.getNurl(), resultBidder.getLurl(), loseBidPrice, lossNotifyType);
	}

	@Override
	public boolean startRequestAd() {
		log(" 广告开始");
		String adIdVals = adPlatConfig.adIdVals;
		String[] adId = adIdVals.split(",");
		if (adId.length < 3) {
			return false;
		}

		final String appId = adId[0];
		final String appKey = adId[1];
		final String unitId = adId[2];

		log(" unitid: " + unitId);
		// Unlike preLoadBid, this also requires a non-empty app id at index 0.
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(unitId) || ctx == null  || ((Activity )ctx).isFinishing()) {
			return false;
		}
		((Activity)ctx).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int width = ScreenUtils.getScreenWidth(UserAppHelper.getApplication());
				int height = ScreenUtils.getScreenHeight(UserAppHelper.getApplication());
				mMBBannerView = new MBBannerView(ctx);
				// Landscape uses a fixed 320x50 size. Portrait uses the full screen width and 56dp
				// converted to pixels, so a 1080-wide portrait screen gets width 1080.
				if(width > height){
					mMBBannerView.init(new BannerSize(4, 320, 50), "", mUnitid);
				} else {
					mMBBannerView.init(new BannerSize(5, ScreenUtils.getScreenWidth(ctx),
							ScreenUtils.dip2px(ctx, 56)), "", mUnitid);
				}
				mMBBannerView.setAllowShowCloseBtn(false);
				mMBBannerView.setRefreshTime(0); // 广告轮播时间
				mMBBannerView.setBannerAdListener(new BannerAdListener() {
					@Override
					public void closeFullScreen(MBridgeIds ids) {
						log("banner closeFullScreen");
					}

					@Override
					public void onClick(MBridgeIds ids) {
						log("banner Clicked");
						notifyClickAd();
					}

					@Override
					public void onCloseBanner(MBridgeIds ids) {
						log(" onCloseBanner");
						notifyCloseAd();
					}

					@Override
					public void onLeaveApp(MBridgeIds ids) {
						log("banner onLeaveApp");
					}

					@Override
					public void onLoadFailed(MBridgeIds ids, String msg) {
						log("onLoadFailed: " + msg);
						notifyRequestAdFail(-999, msg);
					}

					@Override
					public void onLoadSuccessed(MBridgeIds ids) {
						log("onLoadSuccessed");
						notifyRequestAdSuccess();
					}

					@Override
					public void onLogImpression(MBridgeIds ids) {
						log("onLogImpression");
						notifyShowAd();
					}

					@Override
					public void showFullScreen(MBridgeIds ids) {
						log("banner showFullScreen");
					}
				});
				if (mMBBannerView != null) {
					// A load starts only when a bid payload exists; with an empty payload, no
					// listener callback fires for this request.
					if (!TextUtils.isEmpty(mPayload)) {
						mMBBannerView.loadFromBid(mPayload);
					}
				}
			}
		});


		return true;

	}

	@Override
	public void startShowAd() {
		log(" startShowAd ");
		// 展示广告
		if(ctx == null || ((Activity )ctx).isFinishing()) {
			return;
		}
		((Activity)ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Old children are removed so only this banner shows. The sizes mirror
				// startRequestAd: 320x50dp in landscape, match-parent by 56dp in portrait, centred
				// in both cases.
				if (rootView != null) {
					rootView.removeAllViews();
					RelativeLayout.LayoutParams params = null;
					int width = ScreenUtils.getScreenWidth(UserAppHelper.getApplication());
					int height = ScreenUtils.getScreenHeight(UserAppHelper.getApplication());
					if (width > height) {
						params = new RelativeLayout.LayoutParams(
								ScreenUtils.dip2px(UserAppHelper.getApplication(), 320),
								ScreenUtils.dip2px(UserAppHelper.getApplication(), 50));
					} else {
						params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								ScreenUtils.dip2px(UserApp.curApp(), 56));
					}
					params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					if (mMBBannerView != null) {
						// The banner's request id is recorded as the creative id before the view
						// is attached.
						String requestId = mMBBannerView.getRequestId();
						log("creativeId:" + requestId);
						setCreativeId(requestId);
						mMBBannerView.setLayoutParams(params);
						rootView.addView(mMBBannerView);
					}
				}
			}
		});

	}
}

/*
 * Server-to-server bidding adapter for native template ads, built on MBBidNativeHandler.
 * preLoadBid parses the configured ids and builds a BidRequest carrying the SDK buyer token.
 * onBidResult then stores the winning payload and reports its price. startRequestAd creates the
 * handler on the UI thread and loads that payload. mNativeAdListener takes the first campaign,
 * downloads its image with Volley, builds the NativeAdContainer and only then reports success.
 * startShowAd renders that container, while onFinishClearCache cancels the image request and
 * releases the handler; every step reads the shared fields set by the step before it.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adconfig.AdConfigHolder;
import com.synovan.adapters.AdLoadParams;
import bidding.BidRequest;
import bidding.BidResult;
import com.synovan.adapters.AdPlatConfigHolder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.ImageRequest;
import com.common.common.UserApp;
import com.common.common.utils.AdMathUtils;
import com.common.common.utils.ScreenUtils;
import com.jh.utils.LogUtil;
import com.jh.view.NativeAdContainer;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.MBBidNativeHandler;
import com.mbridge.msdk.out.NativeListener;
import com.mbridge.msdk.widget.MBAdChoice;

import java.util.List;
import java.util.Map;

/**原生模板广告 */
public class MintegralS2SNativeAd extends AdPlatAdapterBase{

	public final static int ADPLAT_S2S_ID = 136;//平台id
	private String mAppid;
	private String mUnitid;
	/**
	 * Payload from the bid response, set in onBidResult; startRequestAd only calls bidLoad when it
	 * is non-empty, so a load posted before onBidResult never reaches the SDK.
	 */
	private String mPayload;
	/**
	 * Created fresh in each startRequestAd runnable; startShowAd renders only when this, campaign
	 * and natGameAdContainer are all non-null.
	 */
	private MBBidNativeHandler mMBNativeHandler;
	private Campaign campaign = null;
	/**
	 * Assigned only after the image download succeeds, so it is non-null exactly when success has
	 * been reported to the base class.
	 */
	private NativeAdContainer natGameAdContainer = null;
	private VolleySingleton mSingleton;
	/**
	 * Kept so onFinishClearCache can cancel a download that is still in flight.
	 */
	private ImageRequest mMediaRequest;
	/**
	 * Null until onBidResult runs; receiveBidResult skips the win/loss notice while it is null.
	 */
	private BidResult resultBidder;

	public MintegralS2SNativeAd(RelativeLayout rootLayout, Context context, AdLoadParams adLoadParams, AdConfigHolder adzConfig, AdPlatConfigHolder adPlatConfig) {
		super(rootLayout, context, adLoadParams, adzConfig, adPlatConfig);
	}
	
	private void log(String msg){
		String logMsg = adPlatConfig.platId + "------Mintegral S2S Native ad " + msg;
		LogUtil.LogDByDebug(logMsg);
	}

	@Override
	public void onBidResult(BidResult resultBidder) {
		log(" onBidResult");
		this.resultBidder = resultBidder;
		mPayload = resultBidder.getPayLoad();
		notifyBidPrice(this.resultBidder.getPrice());
		log(" onBidResult mPayload " + mPayload);
	}
	
	@Override
	public void onFinishClearCache() {
		log("onFinishClearCache");

		// ctx is cast to Activity because the release has to run on its UI thread, the same thread
		// that created the handler.
		if (ctx == null) {
			return;
		}
		((Activity) ctx).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mMediaRequest != null){
					mMediaRequest.cancel();
				}

				if (mMBNativeHandler != null) {
					// Releasing the handler and detaching the listener keeps late SDK callbacks
					// from reaching this adapter after cleanup.
					mMBNativeHandler.bidRelease();
					mMBNativeHandler.setAdListener(null);
				}
			}
		});
	}
	
	@Override
	protected BidRequest preLoadBid() {
		log(" preLoadBid");
		String adIds = adPlatConfig.adIdVals;
		String[] split = adIds.split(",");
		if (split.length < 3){
			return null;
		}

		mAppid = split[0];
		mUnitid = split[2];
		if (TextUtils.isEmpty(mUnitid) || (ctx == null) || ((Activity) ctx).isFinishing()) {
			return null;
		}

		// When the SDK is not yet initialized, this starts initialization and returns null; this
		// round places no bid, and a later call can.
		if (!MintegralSdkManager2.getInstance().isInit()) {
			MintegralSdkManager2.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
			return null;
		}
		
		// The buyer uid from the SDK's BidManager becomes the request token that the bidding
		// server uses.
		String buyerId = BidManager.getBuyerUid(ctx);
		log(" preLoadBid buyerid " + buyerId);
		return new BidRequest().setAppId(mAppid)
				.setPlacementId(mUnitid)
				.setPlatId(AdMathUtils.convertId(15))
				.setAdzTag(AdMathUtils.convertId(adPlatConfig.platId))
				.setInstl(0).setToken(buyerId).setSdkVer("MAL_17.1.61")
				.setzKey(adzConfig.adzCode).setAdzType(adzConfig.adzType);
	}

	@Override
	public void receiveBidResult(boolean isWin, double losePrice, String type, Map<String, Object> bidInfo) {
		super.receiveBidResult(isWin, losePrice, type, bidInfo);

		if (resultBidder == null){
			return;
		}

		notifyDisplayWinner(isWin, resultBidder.getNurl(), resultBidder.getLurl(), losePrice, type);
	}

	@Override
	public boolean startRequestAd() {
		log(" 广告开始");
		String adIds = adPlatConfig.adIdVals;
		String[] split = adIds.split(",");
		if (split.length < 3){
			return false;
		}
		
		String appId = split[0];
		String appKey = split[1];
		final String unitid = split[2];
		log(" unitid: " + unitid);
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(unitid) || (ctx == null) || ((Activity) ctx).isFinishing()) {
			return false;
		}

		((Activity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Requests a single ad with video allowed for the unit, matching onAdLoaded, which
				// reads only the first campaign.
				Map<String, Object> preloadNativeProperties = MBBidNativeHandler.getNativeProperties("",unitid);

				preloadNativeProperties.put("ad_num", 1);
				preloadNativeProperties.put("videoSupport", true);
				mMBNativeHandler = new MBBidNativeHandler(preloadNativeProperties, ctx);
				mMBNativeHandler.setAdListener(mNativeAdListener);
				if (mMBNativeHandler != null && !TextUtils.isEmpty(mPayload)){
					mMBNativeHandler.bidLoad(mPayload);
				}
			}
		});
		return true;
	}

	@Override
	public void startShowAd(final NativeAdContainer.NatGameAdLimitSize natGameAdLimitSize) {
		log(" startShowAd ");
		if (ctx == null || ((Activity) ctx).isFinishing()) {
			return;
		}
		((Activity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mMBNativeHandler != null && campaign != null && natGameAdContainer != null){
					natGameAdContainer.render((Activity) ctx, natGameAdLimitSize, new NativeAdContainer.NativeAdRenderListener() {
						@Override
						public void onRenderSuccess(NativeAdContainer.NativeAdBuilder builder) {
							//将view对象传递到MBBidNativeHandler
							mMBNativeHandler.registerView(natGameAdContainer.builder.getNativeAdLayout(), campaign);
						}

						@Override
						public void onRenderFailure() {
							log(" onRenderFailure ");
							notifyShowAdError(-999, " onRenderFailure ");
						}

						@Override
						public void close() {
							log(" close ");
							// Cleanup runs before the close is reported, so the handler and any
							// pending download are released first.
							onFinishClearCache();
							notifyCloseAd();
						}
					}, rootView);
				}
			}
		});
	}
	
	private NativeListener.NativeAdListener mNativeAdListener = new NativeListener.NativeAdListener() {
		@Override
		public void onAdLoaded(List<Campaign> campaignList, int template) {
			log("onAdLoaded");
			// An empty list or a load that arrives after the timeout is reported as a failure
			// instead of being used.
			if (campaignList == null || campaignList.isEmpty() || isTimeOut){
				log("素材加载错误");
				notifyRequestAdFail(-999, "素材加载错误");
				return;
			}
			campaign = campaignList.get(0);
			// The app name serves as the title view text, so a campaign without one is rejected.
			if(campaign == null || TextUtils.isEmpty(campaign.getAppName()) ){
				log("素材加载错误");
				notifyRequestAdFail(-999, "素材加载错误");
				return;
			}


			// The image URL is required because success is reported only after that image
			// downloads.
			if(TextUtils.isEmpty(campaign.getImageUrl())){
				notifyRequestAdFail(-999, "url is null");
				return;
			}

			String title = campaign.getAppName();
			String appDesc = campaign.getAppDesc();

			String callToActionText = campaign.getAdCall();
			if (callToActionText == null){
				// A missing call-to-action text falls back to the fixed label "look".
				callToActionText = "look";
			}

			if (mMBNativeHandler != null){
				String creativeId = mMBNativeHandler.getCreativeIdWithUnitId();
				log("creativeId:" + creativeId);
				setCreativeId(creativeId);
			}


			if (ctx == null || ((Activity) ctx).isFinishing()) {
				return;
			}

			TextView titleView = new TextView(ctx);
			titleView.setText(title);

			TextView actionView = new TextView(ctx);
			actionView.setText(callToActionText);

			// The downloaded bitmap is capped at 15% of ScreenUtils.getScreenSize in both width
			// and height; for example, a value of 1080 gives (int)(1080*0.15) = 162 pixels. It is
			// decoded as RGB_565.
			mSingleton = VolleySingleton.getInstance(UserApp.curApp());
			if (mSingleton != null) {

				mMediaRequest = new ImageRequest(campaign.getImageUrl(), new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						log(" onResponse " + response);
						// State is checked again after the asynchronous download, because the
						// request may have timed out or the activity closed in the meantime.
						if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
							notifyRequestAdFail(-999, " error ");
							return;
						}
						if (response == null || campaign == null){
							notifyRequestAdFail(-999, " error ");
							return;
						}

						ImageView mediaView = new ImageView(ctx);
						mediaView.setScaleType(ImageView.ScaleType.FIT_XY);
						mediaView.setImageBitmap(response);

						MBAdChoice mbAdChoice = new MBAdChoice(ctx);
						mbAdChoice.setCampaign(campaign);

						TextView descView = null;
						if (!TextUtils.isEmpty(appDesc)) {
							descView = new TextView(ctx);
							descView.setText(appDesc);
						}

						RelativeLayout adView = new RelativeLayout(ctx);
						// The description view stays null when the campaign has no description.
						// The close button is added with a delay.
						natGameAdContainer = new NativeAdContainer.NativeAdBuilder()
								.setNativeAdLayout(adView)
								.setTitleView(titleView)
								.setImageView(mediaView)
								.setDescView(descView)
								.setActionView(actionView)
								.setDelayAddCloseButton(true)
								.build();


						// Success is reported only once natGameAdContainer exists, so startShowAd
						// can render it.
						notifyRequestAdSuccess();
					}
				}, (int) (ScreenUtils.getScreenSize(ctx) * 0.15), (int) (ScreenUtils.getScreenSize(ctx) * 0.15), ImageView.ScaleType.FIT_XY, Bitmap.Config.RGB_565, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						log(" error " + error);
						notifyRequestAdFail(-999, "onRenderFail");
					}
				}) {
					@Override
					public String getBizName(){
						return "";
					}
				};

				mSingleton.addToRequestQueue(mMediaRequest);
			} else {
				notifyRequestAdFail(-999, "onRenderFail");
			}
		}

		@Override
		public void onAdLoadError(String message) {
			log("onAdLoadError: " + message);
			notifyRequestAdFail(-999, message);
		}

		@Override
		public void onAdClick(Campaign campaign) {
			log("onAdClick");
			notifyClickAd();
		}

		@Override
		public void onAdFramesLoaded(List<Frame> list) {
			log("onAdFramesLoaded");
		}

		@Override
		public void onLoggingImpression(int arg0) {
			// The show is reported when the SDK logs an impression, not when rendering succeeds.
			log("onLoggingImpression");
			notifyShowAd();
		}
	};

}

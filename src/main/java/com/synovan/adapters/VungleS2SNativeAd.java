/*
 * Server-to-server bidding adapter for native template ads, built on the Vungle NativeAd.
 * preLoadBid parses "appId,placementId", makes sure the SDK is initialized and builds a BidRequest
 * with the SDK bidding token. onBidResult stores the ad markup and reports the price.
 * startRequestAd then creates a NativeAd for placementId and loads it with that markup. adListener
 * reports the load result, clicks and impressions. startShowAd builds the views from the ad's
 * title, body and call-to-action texts, renders them, and registers them for interaction; closing
 * the ad runs onFinishClearCache.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import adconfig.AdConfigHolder;
import com.synovan.adapters.AdLoadParams;
import bidding.BidRequest;
import bidding.BidResult;
import com.synovan.adapters.AdPlatConfigHolder;

import com.common.common.UserAppHelper;
import com.common.common.utils.AdMathUtils;
import com.jh.utils.LogUtil;
import com.jh.view.NativeAdContainer;
import com.vungle.ads.BaseAd;
import com.vungle.ads.NativeAd;
import com.vungle.ads.NativeAdListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;
import com.vungle.ads.internal.ui.view.MediaView;

import java.util.Map;

/**原生模板广告*/

public class VungleS2SNativeAd extends AdPlatAdapterBase{
	public final static int ADPLAT_S2S_ID = 195;
	private final static String TAG = "------Vungle S2S Native Ad ";

	/**
	 * Assigned only in preLoadBid, and startRequestAd creates the NativeAd with it, so preLoadBid
	 * must run first.
	 */
	private String placementId = null;
	/**
	 * Bid markup from onBidResult, passed unchanged to NativeAd.load.
	 */
	private String adMarkup;

	private NativeAdContainer natGameAdContainer = null;
	private BidResult resultBidder;
	
	public VungleS2SNativeAd(RelativeLayout rootLayout, Context context, AdLoadParams adLoadParams, AdConfigHolder adzConfig, AdPlatConfigHolder adPlatConfig) {
		super(rootLayout, context, adLoadParams, adzConfig, adPlatConfig);
	}
	
	private void log(String msg){
		LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
	}

	@Override
	public void onBidResult(BidResult resultBidder) {
		log(" onBidResult");
		this.resultBidder = resultBidder;
		adMarkup = resultBidder.getPayLoad();
		notifyBidPrice(resultBidder.getPrice());
	}
	
	@Override
	public void onFinishClearCache() {
		log("onFinishClearCache");

		if (ctx == null) {
			return;
		}
		((Activity) ctx).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The rendered container is destroyed before the ad's views are unregistered, and
				// both steps run on the UI thread.
				if (natGameAdContainer != null) {
					natGameAdContainer.destory();
				}
				if (mNativeAd != null){
					mNativeAd.unregisterView();
				}
			}
		});
	}
	
	@Override
	protected BidRequest preLoadBid() {
		log(" preLoadBid:" + adPlatConfig.adIdVals);
		String[] split = adPlatConfig.adIdVals.split(",");
		if (split.length < 2){
			return null;
		}

		placementId = split[1];

		if ((ctx == null) || ((Activity) ctx).isFinishing()) {
			return null;
		}

		// An uninitialized SDK starts its initialization with the app id and returns null, so no
		// bid is placed this round.
		if (!VungleSdkManager.getInstance().isInit()) {
			VungleSdkManager.getInstance().initSDK(ctx, split[0], null);
			log(" vungle s2s not init");
			return null;
		}

		// The token is taken with the application context, not the activity.
		String biddingToken = VungleAds.getBiddingToken(UserAppHelper.getApplication().getApplicationContext());

		return new BidRequest().setAppId(split[0])
				.setPlacementId(placementId)
				.setPlatId(AdMathUtils.convertId(7))
				.setAdzTag(AdMathUtils.convertId(adPlatConfig.platId))
				.setInstl(0).setToken(biddingToken)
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

	/**
	 * Replaced on each startRequestAd; rendering and cleanup act on the latest instance.
	 */
	private NativeAd mNativeAd;

	@Override
	public boolean startRequestAd() {
		log(" 广告开始");

		if ((ctx == null) || ((Activity) ctx).isFinishing()) {
			return false;
		}
		((Activity) ctx).runOnUiThread(new Runnable() {

			@Override
			public void run() {

				mNativeAd = new NativeAd(ctx, placementId);
				mNativeAd.setAdListener(adListener);
				mNativeAd.load(adMarkup);

			}
		});
		return true;
	}

	@Override
	public void startShowAd(final NativeAdContainer.NatGameAdLimitSize natGameAdLimitSize) {
		log(" startShowAd natGameAdLimitSize " + natGameAdLimitSize);
		if (ctx == null || ((Activity) ctx).isFinishing()) {
			return;
		}
		((Activity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				renderNatGameAdView(natGameAdLimitSize);
			}
		});
	}

	/**
	 * Does nothing while no ad has been created or the activity is gone.
	 */
	private void renderNatGameAdView(NativeAdContainer.NatGameAdLimitSize limitSize) {
		if (mNativeAd != null && ctx != null && !((Activity) ctx).isFinishing()) {
			// The MediaView fills the image slot; the description view is added only when the ad
			// has body text.
			FrameLayout adView = new FrameLayout(ctx);
			MediaView primaryView = new MediaView(ctx);

			TextView titleView = new TextView(ctx);
			titleView.setText(mNativeAd.getAdTitle());

			TextView descView = null;
			if (!TextUtils.isEmpty(mNativeAd.getAdBodyText())) {
				descView = new TextView(ctx);
				descView.setText(mNativeAd.getAdBodyText());
			}


			TextView actionView = new TextView(ctx);
			actionView.setText(mNativeAd.getAdCallToActionText());


			natGameAdContainer = new NativeAdContainer.NativeAdBuilder()
					.setNativeAdLayout(adView)
					.setImageView(primaryView)
					.setCloseButtonLocation(9)
					.setTitleView(titleView)
					.setDescView(descView)
					.setActionView(actionView)
					.build();

			natGameAdContainer.render((Activity) ctx, limitSize, new NativeAdContainer.NativeAdRenderListener() {
				@Override
				public void onRenderSuccess(NativeAdContainer.NativeAdBuilder builder) {
					// Registers the container and media view, passing the builder's click view so
					// taps on it reach the SDK and come back as onAdClicked.
					mNativeAd.registerViewForInteraction(adView, primaryView, null, builder.getClickView());
				}

				@Override
				public void onRenderFailure() {
					log(" onRenderFailure ");
				}

				@Override
				public void close() {
					// Cleanup runs before the close is reported.
					onFinishClearCache();
					notifyCloseAd();
				}
			}, rootView);
		}
	}

	NativeAdListener adListener = new NativeAdListener() {
		@Override
		public void onAdEnd(@NonNull BaseAd baseAd) {
			log("onAdEnd ");
		}

		@Override
		public void onAdLeftApplication(@NonNull BaseAd baseAd) {

		}

		@Override
		public void onAdStart(@NonNull BaseAd baseAd) {

		}

		@Override
		public void onAdClicked(@NonNull BaseAd baseAd) {
			log("onAdClicked ");
			notifyClickAd();
		}

		@Override
		public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
			// A failure arriving after the timeout or after the activity is finishing is dropped
			// without any report.
			if(isTimeOut || ctx == null || ((Activity) ctx).isFinishing())
				return;
			log("onAdFailedToLoad " + vungleError.getErrorMessage());
			notifyRequestAdFail(vungleError.getCode(), vungleError.getErrorMessage());
		}

		@Override
		public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
			// Playback failures are reported as show errors, without the timeout check that load
			// callbacks use.
			notifyShowAdError(vungleError.getCode(), vungleError.getErrorMessage());
		}

		@Override
		public void onAdImpression(@NonNull BaseAd baseAd) {
			log("onAdImpression ");
			notifyShowAd();
		}

		@Override
		public void onAdLoaded(@NonNull BaseAd baseAd) {
			// A load that completes after the timeout is ignored, so it reports neither success
			// nor failure.
			if(isTimeOut || ctx == null || ((Activity) ctx).isFinishing())
				return;
			log("onAdLoaded ");

			// The creative id stays an empty string when baseAd is null.
			String creativeId = "";
			if (baseAd != null) {
				creativeId = baseAd.getCreativeId();
			}
			setCreativeId(creativeId);
			notifyRequestAdSuccess();
		}
	};
}

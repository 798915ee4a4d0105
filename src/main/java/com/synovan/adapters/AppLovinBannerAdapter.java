/*
 * Shows a banner from the AppLovin SDK inside the host's root view and reports load, click and
 * show events to the base adapter. startRequestAd takes the first comma-separated id as the
 * placement and checks the activity and SDK state. It then calls loadAd, which builds the view on
 * the UI thread and fetches an ad on a background task. startShowAd later puts that same view into
 * rootView. bannerView is the shared state, and the pause, resume and clear-cache methods act on
 * whichever view was created last.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.common.common.UserAppHelper;
import com.common.common.utils.ScreenUtils;
import com.jh.utils.AsyncTaskRunner;
import com.jh.utils.LogUtil;

import com.synovan.adapters.AdStateInfo;

public class AppLovinBannerAdapter extends BannerAdapterBase {

    public static final int ADPLAT_ID = 657;
    public static final int ADPLAT_ID2 = 658;
    public static final int ADPLAT_ID3 = 659;
    /**
     * Placement id from the first entry of adIdVals, set in startRequestAd; loadAd relies on it
     * already being set.
     */
    private String mPid;
    /**
     * Replaced on every loadAd call and null before the first one, so each lifecycle method checks
     * it before use.
     */
    private AppLovinAdView bannerView;


    public AppLovinBannerAdapter(ViewGroup viewGroup, Context ctx, PlatformConfigs.AdContainerConfig adPlatConfig, PlatformConfigs.AdAdzConfig adAdzConfig, AdStateInfo adStateInfo) {
        super(viewGroup, ctx, adPlatConfig, adAdzConfig, adStateInfo);
    }

    /**
     * The view is created on the UI thread, and the fetch is queued from inside that runnable, so
     * bannerView already exists when loadNextAd runs.
     */
    private void loadAd(){
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bannerView = new AppLovinAdView(AppLovinAdSize.BANNER,mPid);
                bannerView.setAdClickListener(new AppLovinAdClickListener(){

                    @Override
                    public void adClicked(AppLovinAd appLovinAd) {
                        log("adClicked");
                        notifyClickAd();
                    }
                });
                bannerView.setAdDisplayListener(new AppLovinAdDisplayListener() {
                    @Override
                    public void adDisplayed(AppLovinAd appLovinAd) {
                        log("adDisplayed");
                    }

                    @Override
                    public void adHidden(AppLovinAd appLovinAd) {
                        log("adHidden");

                    }
                });
                bannerView.setAdLoadListener(new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(AppLovinAd ad) {
                        log("adReceived");
                        // Only the load is reported here; the view is not attached until
                        // startShowAd runs.
                        notifyRequestAdSuccess();
                    }

                    @Override
                    public void failedToReceiveAd(int errorCode) {
                        log("failedToReceiveAd:"+errorCode);
                        notifyRequestAdFail(errorCode,"");

                        // A failed view is detached from any parent on the UI thread, and this is
                        // skipped when the activity is finishing.
                        if (ctx != null && !((Activity)ctx).isFinishing()){
                            ((Activity) ctx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(bannerView != null &&
                                            bannerView.getParent() != null){
                                        ((ViewGroup)bannerView.getParent()).removeView(bannerView);
                                    }
                                }
                            });
                        }
                    }
                });
                AsyncTaskRunner.getInstance().startAsyncTask(new Runnable() {
                    @Override
                    public void run() {
                        if(bannerView != null){
                            bannerView.loadNextAd();
                        }
                    }
                });
            }
        });

    }



    private void log(String msg) {
        // With platId 657 a click logs as "657------Applovin Banner adClicked".
        String tag = adPlatConfig.platId + "------Applovin Banner ";
        LogUtil.LogDByDebug(tag + msg);
    }

    @Override
    public void onFinishClearCache() {

        // The view leaves its parent before it is destroyed, so the layout never holds a destroyed
        // view.
        if (this.bannerView != null &&
                this.bannerView.getParent() != null) {
            ((ViewGroup) this.bannerView.getParent()).removeView(this.bannerView);
        }
        if (this.bannerView != null) {
            // Clearing the load listener first stops a late load result from reaching
            // notifyRequestAdSuccess or notifyRequestAdFail after cleanup.
            this.bannerView.setAdLoadListener(null);
            this.bannerView.destroy();
        }
    }

    @Override
    public void onPause() {
        if (bannerView != null){
            bannerView.pause();
        }
    }

    @Override
    public void onResume() {
        if (bannerView != null){
            bannerView.resume();
        }
    }

    @Override
    public boolean startRequestAd() {

        String idStr = adPlatConfig.adIdVals;
        // "abc,def" gives mPid "abc"; "," splits to an empty array and takes the false branch.
        String[] ids = idStr.split(",");
        if (ids.length >= 1) {
            mPid = ids[0];
        } else {
            return false;
        }

        log("\u5e7f\u544a\u5f00\u59cb pid : " + mPid);

        if (TextUtils.isEmpty(mPid)) {
            return false;
        }

        if (ctx == null
                || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // No request is made whenever the manager's InitAtRequest check returns false.
        if (!AppLovinSdkManager.getInstance().InitAtRequest()){
            return  false;
        }

        // If the SDK is not ready, init is started with an empty key and no callback, and this
        // request fails; a later request has to try again.
        if (!AppLovinSdkManager.getInstance().isInit()) {
            AppLovinSdkManager.getInstance().initSDK(ctx,"",null);
            return  false;
        }

        loadAd();
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()){
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sized to 320dp by the SDK banner height, both converted to pixels, and centred
                // horizontally.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                ScreenUtils.dpToPx(UserAppHelper.getApplication(),320),
                                ScreenUtils.dpToPx(UserAppHelper.getApplication(), AppLovinAdSize.BANNER.getHeight()));
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                if (rootView != null) {
                    // Earlier content is cleared every time, but notifyShowAd fires only when
                    // there is a banner to add.
                    rootView.removeAllViews();
                    if (bannerView != null) {
                        rootView.addView(bannerView,layoutParams);
                        notifyShowAd();
                    }
                }
            }
        });


    }

}

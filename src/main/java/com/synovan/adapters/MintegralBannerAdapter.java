/*
 * Shows a Mintegral banner through the shared banner adapter base. startRequestAd parses adIdVals
 * and, if the Mintegral SDK is ready, loadAd builds, sizes and loads a fresh banner view on the UI
 * thread. bannerAdListener then reports load, impression, click and close back to the base class.
 * startShowAd attaches the loaded view, onPause and onResume forward the lifecycle to it, and
 * onFinishClearCache detaches and releases it. The context is cast to Activity throughout, so it
 * must be one.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.common.common.AppVersionUtils;
import com.common.common.UserAppHelper;
import com.common.common.utils.ScreenUtils;
import com.jh.utils.LogUtil;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeIds;

import com.synovan.adapters.AdAdzConfig;
import com.synovan.adapters.AdContainerConfig;
import com.synovan.adapters.AdStateInfo;

public class MintegralBannerAdapter extends BannerAdapterBase {
    public static final int ADPLAT_ID = 661;
    private static String TAG = "661------Mintegral Banner ";
    /**
     * Recreated on each loadAd call and set to null on cache clear, which is why the listener and
     * the show path check it for null.
     */
    private MBBannerView mMBBannerView;

    public MintegralBannerAdapter(ViewGroup rootContainer, Context ctx, AdContainerConfig containerConfig, AdAdzConfig adzConfig, AdStateInfo stateInfo) {
        super(rootContainer, ctx, containerConfig, adzConfig, stateInfo);
    }

    private void loadAd(final String unitid) {
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Height greater than width counts as portrait (1). Portrait gets a centred 320x50
                // dp banner, and landscape stretches to the parent width at 56 dp high; e.g. a
                // 1080x2400 screen gives 1.
                int orientation = ScreenUtils.getScreenHeight(UserAppHelper.getApplication()) > ScreenUtils.getScreenWidth(UserAppHelper.getApplication()) ? 1 : 0;
                mMBBannerView = new MBBannerView(ctx);
                RelativeLayout.LayoutParams bannerViewLP;
                if (orientation != 0) {
                    bannerViewLP = new RelativeLayout.LayoutParams(ScreenUtils.dpToPx(UserAppHelper.getApplication(), 320f), ScreenUtils.dpToPx(UserAppHelper.getApplication(), 50f));
                } else {
                    bannerViewLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(UserAppHelper.getApplication(), 56f));
                }
                bannerViewLP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                mMBBannerView.setLayoutParams(bannerViewLP);
                if (orientation != 0) {
                    mMBBannerView.init(new BannerSize(4, 320, 50), "", unitid);
                } else {
                    mMBBannerView.init(new BannerSize(5, AppVersionUtils.getScreenWidth(UserAppHelper.getApplication()), ScreenUtils.dpToPx(UserAppHelper.getApplication(), 56f)), "", unitid);
                }
                mMBBannerView.setAllowShowCloseBtn(false);
                mMBBannerView.setRefreshTime(0);
                mMBBannerView.setBannerAdListener(bannerAdListener);
                mMBBannerView.load();
            }
        });
    }

    private void log(String msg) {
        // TAG is rebuilt from the configured platId on each call, so log lines carry that id
        // rather than the fixed 661 prefix.
        TAG = adPlatConfig.platId + "------Mintegral Banner ";
        LogUtil.LogDByDebug(TAG + msg);
    }

    @Override
    public void onFinishClearCache() {
        // Drops the listener first, then removes the view from rootView and releases it; the null
        // checks make repeated calls harmless.
        if (bannerAdListener != null) {
            bannerAdListener = null;
        }
        if (rootView != null && mMBBannerView != null) {
            rootView.removeView(mMBBannerView);
        }
        if (mMBBannerView != null) {
            mMBBannerView.setBannerAdListener(null);
            mMBBannerView.release();
            mMBBannerView = null;
        }

    }

    @Override
    public void onPause() {
        if (mMBBannerView != null) {
            mMBBannerView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mMBBannerView != null) {
            mMBBannerView.onResume();
        }
    }

    @Override
    public boolean startRequestAd() {
        String adStrVal = adPlatConfig.adIdVals; //appkey + "," + placement id + "," + unitid
        String[] adStrArr = adStrVal.split(",");
        // Fewer than three parts fails the request at once. The app key and unit id must also be
        // non-empty, while the placement id is read but not checked.
        if (adStrArr.length < 3) {
            return false;
        }
        String appkey = adStrArr[0];
        String placementId = adStrArr[1];
        String unitid = adStrArr[2];
        log(" unitid: " + unitid);
        if (TextUtils.isEmpty(appkey) || TextUtils.isEmpty(unitid)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // 判断sdk 是否初始化
        if (!MintegralSdkManager2.getInstance().isInit()) {
            // When the SDK is not ready, init is started with the whole adIdVals string and this
            // request returns false; a later call can load once isInit() returns true.
            MintegralSdkManager2.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return false;
        }
        loadAd(unitid);
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        // Adding the view runs on the UI thread, and it is skipped if the activity is finishing or
        // no banner has been built.
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMBBannerView != null) {
                        addAdView(mMBBannerView);
                    }
                }
            });
        }
    }

    BannerAdListener bannerAdListener = new BannerAdListener() {

        @Override
        public void onLoadSuccessed(MBridgeIds ids) {
            // A load result that arrives after onFinishClearCache finds no view and is dropped
            // rather than reported.
            if (mMBBannerView == null){
                return;
            }
            log("id: "+ ids +" onAdLoadSuccess 请求成功");
            // The view's request id is reported as the creative id before success is signalled to
            // the base class.
            String crid = mMBBannerView.getRequestId();
            log("creativeId:" + crid);
            setCreativeId(crid);
            notifyRequestAdSuccess();
        }

        @Override
        public void onLoadFailed(MBridgeIds ids, String msg) {
            log("id: " + ids + " onAdLoadFailed 请求失败  msg:" + msg);

            // Every load failure is reported with the fixed code -999 and the SDK message.
            notifyRequestAdFail(-999, msg);
        }

        @Override
        public void onLogImpression(MBridgeIds ids) {
            log("id: "+ ids +" ==onLogImpression==");
            notifyShowAd();
        }

        @Override
        public void onClick(MBridgeIds ids) {
            log("id: "+ ids +" onAdClicked 点击广告");
            notifyClickAd();
        }

        @Override
        public void onLeaveApp(MBridgeIds ids) {
            // The leave-app and full-screen callbacks only log; they send no notification to the
            // base class.
            log("id: "+ ids +" ==onLeaveApp==");
        }

        @Override
        public void showFullScreen(MBridgeIds ids) {
            log("id: "+ ids +" ==showFullScreen==");
        }

        @Override
        public void closeFullScreen(MBridgeIds ids) {
            log("id: "+ ids +" ==showFullScreen==");
        }

        @Override
        public void onCloseBanner(MBridgeIds ids) {
            log("id: "+ ids +" onAdDismissed 关闭广告");
            notifyCloseAd();
        }
    };
}

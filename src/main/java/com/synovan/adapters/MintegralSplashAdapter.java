/*
 * Shows a Mintegral full-screen splash ad. startRequestAd parses the unit id and initialises the
 * SDK, then loadSplash builds an MBSplashHandler on the UI thread and preloads it. The load
 * listener reports success or failure to the base class. startShowAd attaches a new container to
 * the activity's content view and shows the ad into it. The show listener forwards impressions,
 * clicks, closes and show errors. splashHandler is the shared state: it is replaced on each load
 * and torn down by closeSplash or onFinishClearCache.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jh.utils.LogUtil;
import com.mbridge.msdk.out.MBSplashHandler;
import com.mbridge.msdk.out.MBSplashLoadListener;
import com.mbridge.msdk.out.MBSplashShowListener;
import com.mbridge.msdk.out.MBridgeIds;

import callback.SplashAdCallback;
import config.AdPlatConfig;
import config.SplashAdzConfig;

public class MintegralSplashAdapter extends AdapterBase {
    /**
     * Null until SDK init succeeds and loadSplash runs, and reset to null after a close or cache
     * clear, so every use checks it first.
     */
    private MBSplashHandler splashHandler = null;
    private String mPid;
    private RelativeLayout splashContainer;
    public static final int ADPLAT_ID = 661;//Mintegral平台id标识
    private static String TAG = ADPLAT_ID + "------Mintegral Hot Splash ";

    public MintegralSplashAdapter(ViewGroup viewGroup, Context context, SplashAdzConfig config, AdPlatConfig platConfig, SplashAdCallback callback) {
        super(viewGroup, context, config, platConfig, callback);
    }

    /**
     * 当外部调用cleanCache（） 清除缓存时回调
     */
    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // Listeners are detached before onDestroy so that no late callback reaches this adapter
        // after the handler is released.
        if (splashHandler != null) {
            splashHandler.setSplashLoadListener(null);
            splashHandler.setSplashShowListener(null);
            splashHandler.onDestroy();
            splashHandler = null;
        }
    }

    /**
     * 广告是否加载好
     * @return true:有广告缓存。false:没缓存
     */
    @Override
    public boolean isLoaded() {
        // Readiness is checked as well as non-null because a handler exists from the moment
        // loading starts, before any ad is cached.
        return splashHandler != null && splashHandler.isReady();
    }

    @Override
    public void onPause() {
        if (splashHandler != null) {
            splashHandler.onPause();
        }
    }

    @Override
    public void onResume() {
        if (splashHandler != null) {
            splashHandler.onResume();
        }
    }

    /*
     *聚合超时回调
     */
    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }

    /**
     * 广告开始
     * @return true:广告开始成功  false 不成功
     */
    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        //广告位参数解析
        String[] ids = adPlatConfig.adIdVals.split(",");
        // adIdVals is comma separated and the unit id is its third entry. For example, "a,b,u1"
        // gives "u1". Both "a,b" and "a,b," give two entries, because split drops trailing empty
        // strings, so the request is refused.
        if (ids.length < 3) return false;
        final String adUnitId = ids[2];
        log(" unitid: " + adUnitId);
        // ctx is cast to Activity here and in every UI step, so this adapter needs an Activity
        // context.
        if (TextUtils.isEmpty(adUnitId) || ctx == null || ((Activity)ctx).isFinishing()) return false;
        // Returning true only means the request started. An init failure is reported as a request
        // failure.
        MintegralSdkInit.getInstance().initSDK(ctx, adPlatConfig.adIdVals, new BaseSdkAdapter.InitCallback() {
            @Override
            public void onInitSucceed(Object o) {
                loadSplash(adUnitId);
            }
            @Override
            public void onInitFail(Object o) {
                notifyRequestAdFail(-999, "init fail");
            }
        });
        return true;
    }

    private void loadSplash(String adUnitId) {
        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any earlier handler is detached and destroyed before a new one is built, so a
                // repeated request does not leave an old handler delivering callbacks.
                if (splashHandler != null) {
                    splashHandler.setSplashLoadListener(null);
                    splashHandler.setSplashShowListener(null);
                    splashHandler.onDestroy();
                }
                // The placement argument is an empty string; only the unit id identifies the ad,
                // and it is kept in mPid.
                splashHandler = new MBSplashHandler((Activity)ctx, "",adUnitId);
                splashHandler.setSupportZoomOut(false);//该接口默认false
                splashHandler.setSplashLoadListener(splashLoadListener);
                splashHandler.setSplashShowListener(splashShowListener);
                mPid = adUnitId;
                log("loadVideo noReady");

                // 拉取广告缓存
                splashHandler.preLoad();
            }
        });
    }

    /**
     * 广告展示
     */
    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (ctx == null || ((Activity)ctx).isFinishing()) return;
        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each show adds a fresh RelativeLayout to the activity's content view, which
                // closeSplash later removes. Nothing is shown if the ad is not ready at that
                // moment.
                if (splashHandler != null && splashHandler.isReady()) {
                    splashContainer = new RelativeLayout(ctx);
                    ViewGroup contentView = (ViewGroup) ((Activity)ctx).getWindow().getDecorView().findViewById(android.R.id.content);
                    contentView.addView(splashContainer);
                    splashHandler.show(splashContainer);
                }
            }
        });

    }
    MBSplashLoadListener splashLoadListener = new MBSplashLoadListener() {

        @Override
        public void onLoadFailed(MBridgeIds mBridgeIds, String message, int reqType) {
            log("id: "+mBridgeIds + "onResourceLoadFail 请求失败 :" + message + " reqType "+reqType);
            notifyRequestAdFail(-999, message);
        }

        @Override
        public void onLoadSuccessed(MBridgeIds mBridgeIds, int reqType) {
            log("onLoadSuccessed 请求成功" + mBridgeIds + " reqType "+reqType);
            // A success callback counts only if the handler still exists and is ready; otherwise
            // it is reported as a failure. The SDK's request id is what gets stored as the
            // creative id.
            if (splashHandler != null && splashHandler.isReady()) {
                String requestId = splashHandler.getRequestId();
                String creativeIdWithUnitId = splashHandler.getCreativeIdWithUnitId();
                log("creativeId:" + requestId);
                log(" creativeIdWithUnitId:" + creativeIdWithUnitId);
                setCreativeId(requestId);
                notifyRequestAdSuccess();
            } else {
                notifyRequestAdFail(-999, "虽然返回成功，实际失败");
            }
        }

        @Override
        public void isSupportZoomOut(MBridgeIds mBridgeIds, boolean b) {
            log("isSupportZoomOut " + b);
            // splashHandler.setSupportZoomOut控制该返回值
        }

    };

    MBSplashShowListener splashShowListener = new MBSplashShowListener() {

        @Override
        public void onShowSuccessed(MBridgeIds mBridgeIds) {
            log("onShowSuccessed");
            notifyShowAd();
        }

        @Override
        public void onAdTick(MBridgeIds mBridgeIds, long l) {
//            计数总时长（包括广告计数和倒计时计数），单位毫秒
            log("onAdTick " + l);
        }

        @Override
        public void onDismiss(MBridgeIds mBridgeIds, int i) {
//            该次开屏界面已经关闭
            log(" onDismiss " + i);
            // closeSplash posts the teardown to the UI thread. Once it runs, isLoaded returns
            // false and a new request must load again.
            closeSplash();
            notifyCloseAd();
        }

        @Override
        public void onShowFailed(MBridgeIds mBridgeIds, String msg) {
            log("onShowFailed" + msg);
            // A show failure is reported as an error and then also as a close, so the caller sees
            // the splash end in both cases.
            notifyShowAdError(-999, msg);
            closeSplash();
            notifyCloseAd();
        }

        @Override
        public void onAdClicked(MBridgeIds mBridgeIds) {
            log(" onAdClicked 点击广告" + mBridgeIds);
            notifyClickAd();
        }

        @Override
        public void onZoomOutPlayFinish(MBridgeIds mBridgeIds) {
            log("onZoomOutPlayFinish ");
        }

        @Override
        public void onZoomOutPlayStart(MBridgeIds mBridgeIds) {
            log("onZoomOutPlayStart ");
        }

    };

    private void closeSplash() {
        // Removes the container from whatever parent holds it and releases the handler; the parent
        // and null checks make a repeated call harmless.
        if (ctx == null) return;
        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //移除展示
                if (splashContainer != null && splashContainer.getParent() != null) {
                    ((ViewGroup) splashContainer.getParent()).removeView(splashContainer);
                }
                if (splashHandler != null) {
                    splashHandler.setSplashLoadListener(null);
                    splashHandler.setSplashShowListener(null);
                    splashHandler.onDestroy();
                    splashHandler = null;
                }
            }
        });
    }


    private void log(String msg) {
        LogUtil.LogDByDebug(TAG + msg);
    }
}

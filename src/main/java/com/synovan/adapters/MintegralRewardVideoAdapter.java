/*
 * Loads and shows a Mintegral rewarded video through MBRewardVideoHandler and maps its listener
 * callbacks onto the base video adapter's notifications. startRequestAd takes the third
 * comma-separated id as the unit id and initialises the Mintegral SDK with the whole id string.
 * loadVideo then, on the UI thread, reuses or creates the handler: a cached ready ad is reported
 * at once, otherwise load() is called and rewardVideoListener reports the outcome. The handler is
 * shared by load, show, isLoaded and onFinishClearCache.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.jh.utils.LogUtil;
import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.RewardVideoListener;

import callback.AdCallback2;
import com.synovan.adapters.AdAdzConfig;
import config.AdSourceSettings;

public class MintegralRewardVideoAdapter extends VideoAdapterBase {

    public static final int ADPLAT_ID = 661;
    private String mPid;
    private MBRewardVideoHandler mMTGRewardVideoHandler = null;
    /**
     * Static, and log rewrites it with the current platId on each call.
     */
    private static String TAG = ADPLAT_ID + "------Mintegral Video ";

    public MintegralRewardVideoAdapter(Context context, AdSourceSettings adPlatConfig, AdAdzConfig adzConfig, AdCallback2 callback) {
        super(context, adPlatConfig, adzConfig, callback);


    }

    private void log(String msg) {
        TAG = adPlatConfig.platId + "------Mintegral Video ";
          LogUtil.LogDByDebug(TAG + msg);
    }


    @Override
    public boolean isLoaded() {
        // An ad counts as loaded only while a handler exists and reports ready.
        return mMTGRewardVideoHandler != null && mMTGRewardVideoHandler.isReady();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // The listener is detached and the handler dropped, so the next loadVideo creates a new
        // one.
        if (null != mMTGRewardVideoHandler) {
            mMTGRewardVideoHandler.setRewardVideoListener(null);
            mMTGRewardVideoHandler = null;
        }
    }

    @Override
    public void requestTimeOut() {

        log(" requestTimeOut");
        finish();
    }

    @Override
    public boolean startRequestAd() {
        log("广告开始");
        String[] ids = adPlatConfig.adIdVals.split(",");
        // At least three ids are required. Example: "a,b,c" gives unit id "c", while "a,b" returns
        // false.
        if (ids.length < 3) {
            return false;
        }
        final String unitId = ids[2];
        log(" unitid: " + unitId);

        // An empty unit id or a finishing Activity returns false without starting init.
        if (!TextUtils.isEmpty(unitId) && ctx != null && !((Activity) ctx).isFinishing()) {
            MintegralSdkManager2.getInstance().initSDK(ctx, adPlatConfig.adIdVals, new BaseSdkAdapter.InitCallback() {
                @Override
                public void onInitSucceed(Object o) {
                    loadVideo(unitId);
                }

                @Override
                public void onInitFail(Object o) {
                    notifyRequestAdFail(-999, "init fail");
                }
            });

            return true;
        }

        return false;
    }


    private void loadVideo(final String unitID) {
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The handler is rebuilt when none exists or the unit id changed; the same
                // listener field is attached to every new handler.
                if (null == mMTGRewardVideoHandler || !unitID.equals(mPid)) {
                    mMTGRewardVideoHandler = new MBRewardVideoHandler(ctx, "", unitID);
                    mMTGRewardVideoHandler.setRewardVideoListener(rewardVideoListener);
                }

                mPid = unitID;

                // A cached ready ad is reported as loaded immediately, with the request id used as
                // the creative id.
                if (mMTGRewardVideoHandler.isReady()) {
                    log("广告已经缓存，可以直接播放");

                    String requestId = mMTGRewardVideoHandler.getRequestId();
                    String creativeIdWithUnitId = mMTGRewardVideoHandler.getCreativeIdWithUnitId();
                    log("creativeId:" + requestId);
                    log(" creativeIdWithUnitId:" + creativeIdWithUnitId);
                    setCreativeId(requestId);
                    notifyRequestAdSuccess();
                } else {
                    log("广告已经没有缓存，重新load");
                    mMTGRewardVideoHandler.load();
                }
            }
        });

    }


    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMTGRewardVideoHandler != null && mMTGRewardVideoHandler.isReady()) {
                        mMTGRewardVideoHandler.show();
                    }
                }
            });
        }
    }


    /**
     * Shared by every handler this adapter creates, so its callbacks read the current
     * mMTGRewardVideoHandler field.
     */
    RewardVideoListener rewardVideoListener = new RewardVideoListener() {

        @Override

        public void onVideoLoadSuccess(MBridgeIds mbridgeIds) {
            log("onVideoLoadSuccess:" + mbridgeIds.getUnitId());
            // Success is notified only if the handler is still ready; otherwise the load is
            // reported as failed with code -999.
            if (mMTGRewardVideoHandler != null && mMTGRewardVideoHandler.isReady()) {
                String requestId = mMTGRewardVideoHandler.getRequestId();
                String creativeIdWithUnitId = mMTGRewardVideoHandler.getCreativeIdWithUnitId();

                log("creativeId:" + requestId);
                log(" creativeIdWithUnitId:" + creativeIdWithUnitId);
                setCreativeId(requestId);
                notifyRequestAdSuccess();
            } else {
                notifyRequestAdFail(-999, "虽然返回成功，实际失败，重新请求");
            }

        }

        @Override

        public void onLoadSuccess(MBridgeIds mbridgeIds) {
            log("onLoadSuccess");

        }

        @Override

        public void onVideoLoadFail(MBridgeIds mbridgeIds, String msg) {
            log("onVideoLoadFail errorMsg = " + msg);
            notifyRequestAdFail(-999, msg);
        }

        @Override

        public void onAdShow(MBridgeIds mbridgeIds) {
            log("onAdShow");
            notifyVideoStarted();
        }

        @Override

        public void onAdClose(MBridgeIds mbridgeIds, RewardInfo rewardInfo) {
            log("onAdClose");
            notifyCloseVideoAd();
        }

        @Override

        public void onShowFail(MBridgeIds mbridgeIds, String msg) {

            // A show failure is reported and then followed by a close, so the video flow still
            // ends.
            log("onShowFail");
            notifyShowAdError(-999, msg);
            notifyCloseVideoAd();
        }

        @Override

        public void onVideoAdClicked(MBridgeIds mbridgeIds) {
            log("onVideoAdClicked");
            notifyClickAd();
        }

        @Override

        public void onVideoComplete(MBridgeIds mbridgeIds) {
            // The reward is granted on completion with an empty value; onAdClose ignores its
            // RewardInfo.
            log("onVideoComplete");
            notifyVideoCompleted();
            notifyVideoRewarded("");
        }

        @Override

        public void onEndcardShow(MBridgeIds mbridgeIds) {
            log("onEndcardShow");

        }
    };
}

/*
 * Runs a client-side bid for a Mintegral banner before loading it. preLoadBid reads the third
 * comma-separated id as the unit, makes sure the SDK is initialised and asks BidManager for a bid.
 * The bid listener stores the response in responsed and reports its price, or 0, through
 * notifyBidPrice. receiveBidResult sends a win or loss notice on that stored response.
 * startRequestAd builds the MBBannerView on the UI thread and loads it from the stored bid token,
 * and startShowAd adds the view through addAdView. Impressions, clicks, failures and closes come
 * back through the banner listener.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.common.common.UserAppHelper;
import com.common.common.utils.ScreenUtils;
import com.jh.utils.LogUtil;
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams;
import com.mbridge.msdk.mbbid.out.BidListennning;
import com.mbridge.msdk.mbbid.out.BidLossCode;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.mbbid.out.BidResponsed;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeIds;

import java.util.Map;

import com.synovan.adapters.AdStateInfo;
import bidding.BidRequest;

public class MintegralC2SBannerAdapter extends BannerAdapterBase {

    public static final int ADPLAT_C2S_ID = 326;
    private MBBannerView mMBBannerView;
    /**
     * Set only by preLoadBid and read when startRequestAd initialises the view, so preLoadBid must
     * run first.
     */
    String unitId;
    /**
     * Last usable bid response. It is null after a failed or empty bid, and then receiveBidResult
     * sends no notice and startRequestAd loads nothing.
     */
    private BidResponsed responsed;

    public MintegralC2SBannerAdapter(ViewGroup viewGroup, Context ctx, PlatformConfigs.AdContainerConfig adPlatConfig, PlatformConfigs.AdAdzConfig adAdzConfig, AdStateInfo adStateInfo) {
        super(viewGroup, ctx, adPlatConfig, adAdzConfig, adStateInfo);
    }

    private void log(String msg) {
        String tag = adPlatConfig.platId + "------Mintegral C2S Banner ";
        LogUtil.LogDByDebug(tag + msg);
    }

    @Override
    protected boolean isPreLoadBid() {
        return true;
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // Release runs on the UI thread and is skipped only when the activity is gone.
        if (ctx == null) {
            return;
        }
        
        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMBBannerView != null) {
                    mMBBannerView.release();
                }

            }
        });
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
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        String idStr = adPlatConfig.adIdVals;
        String[] ids = idStr.split(",");
        // adIdVals must hold at least three entries; "a,b,u1" gives unitId "u1".
        if (ids.length < 3) {
            return null;
        }
        unitId = ids[2];

        if (TextUtils.isEmpty(unitId)) {
            return null;
        }
        if (ctx == null
                || ((Activity)ctx).isFinishing()) {
            return null;
        }

        // Init receives the whole adIdVals string, and this round returns no bid.
        if (!MintegralSdkManager2.getInstance().isInit()){
            MintegralSdkManager2.getInstance().initSDK(ctx, adPlatConfig.adIdVals,null);
            return  null;
        }

        // The bid asks for the screen width by 56dp in pixels, the same size the portrait branch
        // of startRequestAd uses.
        BannerBidRequestParams p = new BannerBidRequestParams("", unitId,
                ScreenUtils.getScreenWidth(ctx),
                ScreenUtils.dpToPx(ctx,56));
        BidManager bidManager = new BidManager(p);
        bidManager.setBidListener(new BidListennning() {
            @Override
            public void onFailed(String msg) {
                log("onFailed msg " + msg);
                responsed = null;
                // A failed bid still reports a price of 0, so the bid round always gets a result.
                notifyBidPrice(0);
            }
            @Override
            public void onSuccessed(BidResponsed bidResponsed) {
                log("onSuccessed bidResponsed " + bidResponsed);
                if (bidResponsed == null
                    || TextUtils.isEmpty(bidResponsed.getBidToken())
                    || TextUtils.isEmpty(bidResponsed.getPrice())) {
                    responsed = null;
                    notifyBidPrice(0);
                    return;
                }

                // The price string is divided by 1000, so "1500" is reported as 1.5.
                double price = Double.parseDouble(bidResponsed.getPrice()) / 1000;
                responsed = bidResponsed;
                notifyBidPrice(price);
            }
        });
        bidManager.bid();

        // Returned at once; the real price arrives later through notifyBidPrice when the listener
        // fires.
        return new BidRequest();
    }

    @Override
    public void receiveBidResult(boolean isWin, double outPrice, String lossType, Map<String, Object> extra) {
        // The base class handles the result first. A loss is always reported with the
        // bidPriceNotHighest code, whatever lossType says.
        super.receiveBidResult(isWin, outPrice, lossType, extra);

        if (responsed == null) {
            return;
        }
        if (isWin) {
            responsed.sendWinNotice(ctx);
        } else {
            responsed.sendLossNotice(ctx,BidLossCode.bidPriceNotHighest());
        }
    }

    @Override
    public boolean startRequestAd() {
        log(" \u5e7f\u544a\u5f00\u59cb");
        String idStr = adPlatConfig.adIdVals;
        String[] ids = idStr.split(",");
        // Needs three entries, and the first and third must be non-empty.
        if (ids.length < 3) {
            return false;
        }
        String appid = ids[0];
        String appKey = ids[1];
        String unitid = ids[2];
        log(" unitid: " + unitid);
        if (TextUtils.isEmpty(appid)
                || TextUtils.isEmpty(unitid)) {
            return false;
        }
        if (ctx == null || ((Activity)ctx).isFinishing()) {
            return false;
        }
        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int screenWidth = ScreenUtils.getScreenWidth(UserAppHelper.getApplication());
                int screenHeight = ScreenUtils.getScreenHeight(UserAppHelper.getApplication());
                mMBBannerView = new MBBannerView(ctx);

                // Landscape, for example 1920 by 1080, uses a fixed 320 by 50 size of type 4;
                // portrait uses the full screen width by 56dp with type 5.
                if(screenWidth > screenHeight) {
                    mMBBannerView.init(new BannerSize(4, 320, 50), "", unitId);
                }else {
                    mMBBannerView.init(new BannerSize(5,
                            ScreenUtils.getScreenWidth(ctx), ScreenUtils.dpToPx(ctx, 56)), "", unitId);
                }
                mMBBannerView.setAllowShowCloseBtn(false);//是否显示替换默认的广告关闭按钮
                mMBBannerView.setRefreshTime(0);//banner 刷新时间
                mMBBannerView.setBannerAdListener(new BannerAdListener() {
					@Override
					public void closeFullScreen(MBridgeIds ids) {
						log("banner closeFullScreen");
					}
					
					@Override
					public void onClick(MBridgeIds mBridgeIds) {
						log("banner Clicked");
						notifyClickAd();
					}

					@Override
					public void onLoadFailed(MBridgeIds ids, String msg) {
                        log("onLoadFailed: "+msg);
                        notifyRequestAdFail(-999,msg);
					}

					@Override
					public void onLoadSuccessed(MBridgeIds ids) {
						log("onLoadSuccessed");
						notifyRequestAdSuccess();

						// The request id of the loaded banner is recorded as its creative id.
						String requestId = mMBBannerView.getRequestId();
						log("creativeId:"+requestId);
						setCreativeId(requestId);
					}

					@Override
					public void onLogImpression(MBridgeIds ids) {
						log("onLogImpression");
						// A show is reported when the SDK logs an impression, not when startShowAd
						// adds the view.
						notifyShowAd();
					}

					@Override
					public void showFullScreen(MBridgeIds ids) {
						log("banner showFullScreen");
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
				});

                // A load starts only when a bid response is held; otherwise the view is built but
                // no load callback will follow.
                if (mMBBannerView != null && responsed != null) {
                    mMBBannerView.loadFromBid(responsed.getBidToken());
                }

            }
        });
        return true;
    }


    @Override
    public void startShowAd() {
        log(" startShowAd ");

        if (ctx == null || ((Activity)ctx).isFinishing()) {
            return;
        }
        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMBBannerView != null) {
                    // The view is attached through the base class's addAdView; the show itself is
                    // reported later by onLogImpression.
                    addAdView(mMBBannerView);
                }

            }
        });
    }

}

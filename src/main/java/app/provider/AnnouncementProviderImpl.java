/*
 * Decides whether to show a server-provided announcement and shows it as a text or image dialog.
 * After the first scene loads, initInGameFirstSceneLoadEnd waits for online config if needed,
 * checks the enable_announcement switch and requests the announcement. The response then passes
 * through canShowAnnouncement's frequency rules before showAnnouncementDialog builds the dialog.
 * Shown announcements are recorded in a JSON map keyed by id under the "announcement_cache"
 * preference, and the frequency checks read that map back. The dialog last created is kept so a
 * configuration change can re-lay it out.
 */
package app.provider;

import announcementdialog.AnnouncementDialog;
import announcementdialog.ImageAnnouncementDialog;
import announcementdialog.TextAnnouncementDialog;
import announcementnet.AnnouncementRequest;
import announcementnet.RequestCallback;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import com.common.common.AppVersionUtils;
import com.common.common.UserAppHelper;
import com.common.common.announcement.cache.AnnouncementCacheBean;
import com.common.common.announcement.net.AnnouncementGetInfoResponse;
import com.common.common.utils.AppLogger;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.utils.StringUtils;
import com.common.route.announcement.AnnouncementProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dialoghelper.DialogHelper;
import onlineconfig.OnlineConfigHelper;
import onlineconfig.OnlineConfigListener;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class AnnouncementProviderImpl implements AnnouncementProvider {

    /**
     * Most recent dialog created by showAnnouncementDialog, text or image. It stays null until one
     * is created, and onConfigChanged refreshes it only while it is still showing.
     */
    private AnnouncementDialog currentDialog;

    @Override
    public void initInGameFirstSceneLoadEnd(Context context) {
        // Config must be loaded before enable_announcement can be read; otherwise a listener
        // defers the whole load until config arrives.
        if (OnlineConfigHelper.isConfigLoaded()) {
            loadAnnouncement(context);
        } else {
            logAnnouncement("onlineConfig is null，add onlineConfig callback");
            waitForOnlineConfig(context);
        }
    }

    @Override
    public void onConfigChanged() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.refreshLayout(currentDialog.getContext());
        }
    }

    private void loadAnnouncement(Context context) {
        String onlineConfigParams = AppVersionUtils.getOnlineConfigParams("enable_announcement");
        // Only a switch value that parses to 1 turns announcements on. Any other value, including
        // one that falls back to the default 0, leaves them off and sends no request.
        boolean enable = StringUtils.toIntOrDefault(onlineConfigParams, 0) == 1;
        logAnnouncement("initInGameFirstSceneLoadEnd enableAnnouncement = " + enable);
        if (enable) {
            AnnouncementRequest.requestAnnouncementInfo(context, new RequestCallback<AnnouncementGetInfoResponse>() {

                @Override
                public void onSuccess(AnnouncementGetInfoResponse response) {
                    logAnnouncement("onSuccess---response:" + response.toString());
                    // The response is checked for null data and against the frequency rules here;
                    // showAnnouncementDialog repeats its own null checks on the same response.
                    if (canShowAnnouncement(response)) {
                        showAnnouncementDialog(response);
                    }
                }

                @Override
                public void onFailed(String code, String message) {
                    logAnnouncement("onFailed---code:" + code + ",errorMsg:" + message);
                }
            });
        }
    }

    private void waitForOnlineConfig(Context context) {
        OnlineConfigHelper.addConfigSuccessListener(new OnlineConfigListener() {
            @Override
            public void onConfigSuccess() {
                logAnnouncement("onlineConfig callback coming, retry show Announcement");
                // The listener removes itself before loading, so one config success triggers one
                // announcement load.
                OnlineConfigHelper.removeConfigSuccessListener(this);
                loadAnnouncement(context);
            }
        });
    }

    /**
     * Rewrites the whole cache: it reads the current map, puts this announcement under its id as a
     * string key and stores the map back as JSON. It expects non-null data and info DTO, which
     * showAnnouncementDialog checks first. A repeated id overwrites its entry, so showTime moves
     * to now; a type-3 announcement shown again on a later day records that day's time.
     */
    public void saveAnnouncementInfo(AnnouncementGetInfoResponse response) {
        logAnnouncement("saveAnnouncementInfo---response:" + response);
        AnnouncementCacheBean bean = new AnnouncementCacheBean();
        int id = response.getData().getAnnouncementInfoDTO().getId();
        bean.setId(id);
        bean.setType(response.getData().getAnnouncementInfoDTO().getAnnouncementFrequencyType());
        bean.setShowTime(System.currentTimeMillis());
        Map<String, AnnouncementCacheBean> cacheMap = getCacheMap();
        cacheMap.put("" + id, bean);
        String cache = new Gson().toJson(cacheMap);
        logAnnouncement("saveCache---cache:" + cache);
        SharedPreferencesUtil.getInstance().setString("announcement_cache", cache);
    }

    public void showAnnouncementDialog(AnnouncementGetInfoResponse response) {
        logAnnouncement("showAnnouncementDialog---response:" + response);
        if (response == null || response.getData() == null || response.getData().getAnnouncementInfoDTO() == null) {
            return;
        }
        // The announcement is recorded before the dialog is created or the image downloaded, so an
        // image whose download fails still counts as shown for the frequency checks.
        saveAnnouncementInfo(response);
        int announcementType = response.getData().getAnnouncementInfoDTO().getAnnouncementType();
        // UserAppHelper's context must be an Activity here, or the cast throws ClassCastException.
        // The style id is looked up by name and is 0 if no such style resource exists.
        Activity activity = (Activity) UserAppHelper.getInstance().getContext();
        int styleId = activity.getResources().getIdentifier("policy_dialog_style", "style", activity.getPackageName());
        // Type 1 shows a text dialog at once and type 2 shows an image dialog only after the
        // picture downloads. Any other type shows nothing, though the announcement has already
        // been recorded.
        if (announcementType == 1) {
            DialogHelper.beforeShowDialog();
            AnnouncementDialog dialog = new TextAnnouncementDialog(activity, styleId);
            currentDialog = dialog;
            dialog.setAnnouncement(response);
            dialog.show();
        } else if (announcementType == 2) {
            String imagePath = getImagePath(activity, response);
            // The picture chosen for the screen orientation is downloaded under the announcement
            // id as a string; the callback receives the path that the image dialog is given.
            AnnouncementRequest.downloadImage(activity, imagePath, "" + response.getData().getAnnouncementInfoDTO().getId(), new RequestCallback<String>() {
                @Override
                public void onSuccess(String path) {
                    logAnnouncement("onSuccess:" + path);
                    DialogHelper.beforeShowDialog();
                    ImageAnnouncementDialog dialog = new ImageAnnouncementDialog(activity, styleId);
                    currentDialog = dialog;
                    dialog.setAnnouncement(response);
                    dialog.setImagePath(path);
                    dialog.show();
                }

                @Override
                public void onFailed(String code, String message) {
                    logAnnouncement("onFailed---code:" + code + ",errorMsg:" + message);
                }
            });
        }
    }

    private String getImagePath(Activity activity, AnnouncementGetInfoResponse response) {
        logAnnouncement("getImagePath");
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        String result;
        // Square and portrait screens take the vertical picture, and only a width greater than the
        // height picks the horizontal one: 1080x2340 is vertical, 2340x1080 horizontal. The image
        // DTO must be non-null.
        if (metrics.widthPixels <= metrics.heightPixels) {
            result = response.getData().getAnnouncementInfoDTO().getAnnouncementImgDTO().getVerticalScreenPicture();
        } else {
            result = response.getData().getAnnouncementInfoDTO().getAnnouncementImgDTO().getHorizontalScreenPicture();
        }
        logAnnouncement("getImagePath---result:" + result);
        return result;
    }

    public boolean canShowAnnouncement(AnnouncementGetInfoResponse response) {
        logAnnouncement("canShowAnnouncement---response:" + response);
        boolean result = false;
        if (response == null || response.getData() == null|| response.getData().getAnnouncementInfoDTO() == null) {
            logAnnouncement("canShowAnnouncement---result:" + false);
            return false;
        }
        int type = response.getData().getAnnouncementInfoDTO().getAnnouncementFrequencyType();
        int id = response.getData().getAnnouncementInfoDTO().getId();
        // Frequency types: 1 shows every time, 2 shows once ever and 3 shows at most once per
        // calendar day; any other value returns false.
        switch (type) {
            case 1:
                result = true;
                break;
            case 2:
                result = !isAlreadyShown(id);
                break;
            case 3:
                result = !isTodayShown(id);
                break;
            default:
                break;
        }
        logAnnouncement("canShowAnnouncement---result:" + result);
        return result;
    }

    private boolean isAlreadyShown(int id) {
        logAnnouncement("alreadyShow---id:" + id);
        Map<String, AnnouncementCacheBean> cacheMap = getCacheMap();
        // Only key presence matters, so a type-2 announcement stays blocked for as long as its
        // cache entry exists.
        boolean result = cacheMap.containsKey("" + id);
        logAnnouncement("alreadyShow---result:" + result);
        return result;
    }

    private boolean isTodayShown(int id) {
        logAnnouncement("todayAlreadyShow---id:" + id);
        Map<String, AnnouncementCacheBean> cacheMap = getCacheMap();
        AnnouncementCacheBean cache = cacheMap.get("" + id);
        // A missing entry maps to time 0, the epoch, which is never today, so an announcement not
        // yet shown passes the daily check.
        boolean result = DateUtils.isToday(cache != null ? cache.getShowTime() : 0L);
        logAnnouncement("todayAlreadyShow---result:" + result);
        return result;
    }

    private Map<String, AnnouncementCacheBean> getCacheMap() {
        logAnnouncement("getCacheMap");
        Map<String, AnnouncementCacheBean> cacheMap = new HashMap<>();
        String cacheStr = SharedPreferencesUtil.getInstance().getString("announcement_cache", "");
        logAnnouncement("getCache---cache" + cacheStr);
        // An empty or absent preference yields a fresh empty HashMap, so the first save starts
        // from an empty map.
        if (!TextUtils.isEmpty(cacheStr)) {
            Type typeToken = new TypeToken<Map<String, AnnouncementCacheBean>>() {
            }.getType();
            cacheMap = new Gson().fromJson(cacheStr, typeToken);
        }
        logAnnouncement("getCacheMap---result:" + cacheMap);
        return cacheMap;
    }

    private void logAnnouncement(String msg) {
        AppLogger.debug("COM-AnnouncementProvider", "Imp-" + msg);
    }
}

/*
 * Publishes two dynamic launcher shortcuts, feedback and retention, and handles launches that come
 * through them. Shortcuts are created only when the launcher supports pinned shortcuts and a
 * feature flag allows it. init checks launcher support, creates the shortcuts, then registers an
 * online-config listener that re-checks the flag on every refresh and adds or removes them. Each
 * shortcut opens the app's main activity with a "ShortcutAction" extra. judgeIsGotoFeedback reads
 * that extra to report a retention click or open the feedback screen, and the upload methods send
 * "app_shortcut" analytics events only when the same extra is present.
 */
package app.provider;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.common.common.ConstantReader;
import com.common.common.AppVersionUtils;
import com.common.common.UserAppHelper;
import com.common.common.utils.AnalyticsEventUtils;
import com.common.common.utils.AppLogger;
import com.common.common.utils.StringUtils;
import com.common.common.workmanager.WorkTask;
import com.common.route.shortcut.ShortcutProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import onlineconfig.OnlineConfigHelper;
import onlineconfig.OnlineConfigListener;
import util.AsyncExecutor;
import water.color.sort.puzzle.games.R;

public class AppShortcutProvider implements ShortcutProvider {

    @Override
    public void init() {
        Context appContext = UserAppHelper.getInstance().getContext();

        // If the launcher cannot pin shortcuts, init returns before creating anything or
        // registering the listener, so later config refreshes in this process never add shortcuts
        // either.
        boolean isRequestPinShortcutSupported = ShortcutManagerCompat.isRequestPinShortcutSupported(appContext);
        if (!isRequestPinShortcutSupported) {
            AppLogger.debug("IProvider", "当前桌面不支持创建固定快捷方式");
            return;
        }

        // 创建两条快捷方式
        createShortcuts(appContext);

        // 注册在线参数更新监听
        registerConfigListener(appContext);
    }

    /**
     * 判断是否需要跳转到反馈页面
     */
    @Override
    public void judgeIsGotoFeedback(Intent intent, String launcherType) {
        if (intent == null) {
            return;
        }
        // buildShortcutIntent sets this extra, so ordinary launches have none and return here
        // without any effect.
        String shortcutAction = intent.getStringExtra("ShortcutAction");
        if (TextUtils.isEmpty(shortcutAction)) {
            return;
        }

        // A retention tap is only reported, while a feedback tap opens FeedbackActivity. That
        // intent carries the "LauncherType" and "ShortcutAction" extras, which
        // uploadShortcutFeedbackEvent reads back.
        if (TextUtils.equals(shortcutAction, "retention")) {
            reportRetentionClick(launcherType);
        } else if (TextUtils.equals(shortcutAction, "feedback")) {
            // 跳转到编辑反馈页面
            Context appContext = UserAppHelper.getInstance().getContext();
            Intent feedbackIntent = new Intent();
            feedbackIntent.setClassName(appContext, "com.common.activity.FeedbackActivity");
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            feedbackIntent.putExtra("LauncherType", launcherType);
            feedbackIntent.putExtra("ShortcutAction", shortcutAction);
            startActivityLogged(appContext, feedbackIntent);
        }
    }

    /**
     * 上传快捷方式打开反馈事件
     */
    @Override
    public void uploadShortcutFeedbackEvent(Intent intent) {
        if (intent == null) {
            return;
        }
        String shortcutAction = intent.getStringExtra("ShortcutAction");
        if (TextUtils.isEmpty(shortcutAction)) {
            return;
        }
        // 上传事件
        String launcherType = intent.getStringExtra("LauncherType");
        // Here the launcher type comes from the intent's "LauncherType" extra, unlike the submit
        // event, which takes it as a parameter. If the extra is absent, "type" is stored as null.
        HashMap<String, Object> params = new HashMap<>(2);
        params.put("action", "feedback");
        params.put("type", launcherType);
        AnalyticsEventUtils.trackParamsEvent("app_shortcut", params);
    }

    /**
     * 上传快捷方式提交反馈事件
     */
    @Override
    public void uploadShortcutSubmitEvent(Intent intent, String launcherType) {
        if (intent == null) {
            return;
        }
        String shortcutAction = intent.getStringExtra("ShortcutAction");
        if (TextUtils.isEmpty(shortcutAction)) {
            return;
        }
        // 上传事件
        HashMap<String, Object> params = new HashMap<>(2);
        // All three reports use the same "app_shortcut" event, and only the "action" value
        // (retention, feedback, submit_feedback) tells them apart.
        params.put("action", "submit_feedback");
        params.put("type", launcherType);
        AnalyticsEventUtils.trackParamsEvent("app_shortcut", params);
    }


    /**
     * A non-empty online value always wins, and only the exact string "1" enables. For example,
     * online "0" gives false even if ENABLE_SHORTCUT is true, "true" also gives false, and an
     * empty online value falls back to ENABLE_SHORTCUT, which defaults to false.
     */
    private boolean isShortcutEnabled() {

        boolean defValue = ConstantReader.getAdsBoolean("ENABLE_SHORTCUT", false);

        // 获取参数
        String shortcutEnable = AppVersionUtils.getOnlineConfigParams("enable_shortcut");
        // 转换参数，在线参数不为空时以在线参数为准
        String stringOrDefault = StringUtils.getStringOrDefault(shortcutEnable, "");
        boolean enable = defValue;
        if (!TextUtils.isEmpty(stringOrDefault)) {
            enable = TextUtils.equals(stringOrDefault, "1");
        }
        return enable;
    }

    /**
     * 移除所有快捷方式
     */
    private void removeShortcuts(Context appContext) {
        // This removes every dynamic shortcut of the app, not only the two created here.
        ShortcutManagerCompat.removeAllDynamicShortcuts(appContext);
    }

    /**
     * 注册在线参数更新监听
     */
    private void registerConfigListener(Context appContext) {
        // 注册在线参数更新监听
        OnlineConfigHelper.addConfigSuccessListener(new OnlineConfigListener() {
            @Override
            public void onConfigSuccess() {
                // This runs on each successful config fetch, so a server-side change adds or
                // removes the shortcuts without a restart.
                boolean enable = isShortcutEnabled();
                AppLogger.debug("IProvider", "收到在线参数成功回调，重试桌面快捷方式判断，enable=" + enable);
                if (enable) {
                    createShortcuts(appContext);
                } else {
                    removeShortcuts(appContext);
                }
            }
        });
    }

    /**
     * 构建快捷方式Intent
     */
    private Intent buildShortcutIntent(Context context, String action) {
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage gives null when the package has no launcher activity. In that
        // case both builds fail and no shortcut is published.
        if (launchIntent == null) {
            AppLogger.debug("IProvider", "未找到应用主启动Activity，无法创建快捷方式");
            return null;
        }
        // The launcher's MAIN action is replaced with VIEW, because a shortcut intent must carry
        // an action.
        launchIntent.setAction(Intent.ACTION_VIEW);
        // With CLEAR_TOP and SINGLE_TOP, a running main activity receives the shortcut intent
        // through onNewIntent instead of a second copy being stacked.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("ShortcutAction", action);
        return launchIntent;
    }

    /**
     * 创建两条快捷方式：问题反馈 & 留存
     */
    private void createShortcuts(Context context) {
        // The flag is checked on the calling thread, and a disabled flag also clears shortcuts
        // published earlier.
        if (!isShortcutEnabled()) {
            removeShortcuts(context);
            return;
        }
        // Building and publishing run as a background WorkTask named "shortcut" through
        // AsyncExecutor.
        AsyncExecutor.submit(new WorkTask("shortcut") {
            @Override
            protected void execute() {

                Intent intentRetention = buildShortcutIntent(context, "retention");
                Intent intentFeedback = buildShortcutIntent(context, "feedback");
                // Shortcuts are published as a pair or not at all.
                if (intentRetention == null || intentFeedback == null) {
                    return;
                }

                // 根据在线配置获取显示文字
                String shortcutRetentionText = OnlineConfigHelper.getConfigText("shortcut_retention_text");
                // Online texts override the labels, and an empty online text falls back to the
                // string resource.
                String shortcutFeedbackText = OnlineConfigHelper.getConfigText("shortcut_feedback_text");
                // 在线文案为空设置默认
                if (TextUtils.isEmpty(shortcutRetentionText)) {
                    shortcutRetentionText = context.getString(R.string.shortcut_retention_text);
                }

                if (TextUtils.isEmpty(shortcutFeedbackText)) {
                    shortcutFeedbackText = context.getString(R.string.shortcut_feedback_text);
                }
                // 问题反馈
                ShortcutInfoCompat shortcutFeedback = new ShortcutInfoCompat.Builder(context, "sc_feedback")
                        .setShortLabel(shortcutFeedbackText)
                        .setIcon(IconCompat.createWithResource(context, R.mipmap.icon_shortcut_feedback))
                        .setRank(0)
                        .setIntent(intentFeedback)
                        .build();

                // 留存
                ShortcutInfoCompat shortcutRetention = new ShortcutInfoCompat.Builder(context, "sc_retention")
                        .setShortLabel(shortcutRetentionText)
                        .setIcon(IconCompat.createWithResource(context, R.mipmap.icon_shortcut_retention))
                        .setRank(1)
                        .setIntent(intentRetention)
                        .build();

                // The ids "sc_feedback" and "sc_retention" are fixed, and rank 0 places feedback
                // before retention.
                List<ShortcutInfoCompat> shortList = Arrays.asList(shortcutFeedback, shortcutRetention);
                // 先删除所有动态快捷方式，再添加
                ShortcutManagerCompat.removeAllDynamicShortcuts(context);
                // Clearing first leaves exactly these two dynamic shortcuts, however many times
                // init and the config callback trigger this.
                ShortcutManagerCompat.addDynamicShortcuts(context, shortList);
            }
        });
    }

    /**
     * 上报留存快捷方式点击事件
     *
     * @param launcherType 启动方式
     */
    private void reportRetentionClick(String launcherType) {
        // 上传事件
        HashMap<String, Object> paramsEvent = new HashMap<>(2);
        paramsEvent.put("action", "retention");
        paramsEvent.put("type", launcherType);
        AnalyticsEventUtils.trackParamsEvent("app_shortcut", paramsEvent);
    }

    /**
     * A null intent is ignored. Otherwise the context starts it as given, so callers passing an
     * application context must add NEW_TASK themselves.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

}

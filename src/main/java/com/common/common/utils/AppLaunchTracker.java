/*
 * Counts app launches per version and per day and works out the current launch day from a stored
 * first-launch time, keeping all values in preferences. The lazily built singleton loads the
 * version count and last launch time once; recordLaunch then bumps the counters. getLaunchDays
 * sets firstLaunchTime, which updateDailyLaunchCount needs, so it should run first;
 * checkInitialVersion gates the day and version counters.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.common.common.AppType;
import com.common.common.AppVersionUtils;
import com.common.common.UserAppHelper;
import cipher.CipherKeyProvider;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class AppLaunchTracker {

    /**
     * Volatile so double-checked locking in getInstance never exposes a half-built tracker.
     */
    private static volatile AppLaunchTracker instance = null;

    private int totalLaunchCount = 0;
    private int launcherDayCount = 0;
    private boolean isNewUser = false;
    private long lastLaunchTime = 0;
    /**
     * Epoch milliseconds set only by getLaunchDays; while it is 0, updateDailyLaunchCount uses day
     * 1.
     */
    private long firstLaunchTime;
    /**
     * Once cleared by checkInitialVersion it is never set back for this instance.
     */
    private boolean trackingEnabled = true;
    /**
     * These boxed fields stay null until first loaded from SharedPreferencesUtil, where -1 means
     * nothing is stored.
     */
    private Integer initialVersion;
    private Integer versionLaunchCount;
    private Integer lastLaunchDay;
    private Integer dayLaunchCount;

    /**
     * Loads the count stored for the current version name, then records this launch time, so
     * getLastLaunchTime reports the previous launch.
     */
    private AppLaunchTracker() {
        String versionName = UserAppHelper.getMetaData(UserAppHelper.getApplication());
        totalLaunchCount = UserAppHelper.getIntPreference(CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}) + versionName, 0);
        updateLastLaunchTime();
    }

    /**
     * Returns epoch seconds, or 0 for a null context. Game apps return the current time unsaved
     * when nothing is stored; other apps persist the value they settle on, so later calls agree.
     */
    public static int getFirstLaunchTime(Context context) {
        if (context != null) {
            if (AppType.C_GAME_APP.name.equals(UserAppHelper.getAppName())) {
                int firstTime = GamePrefsStore.getInstance(context).getInt("user_firstPlayTime", 0);
                if (firstTime == 0) {
                    firstTime = (int) (System.currentTimeMillis() / 1000);
                }
                return firstTime;
            } else {
                long firstTime = UserAppHelper.getIntPreference("user_firstPlayTime", 0);
                // An unset preference is copied from GamePrefsStore only when an oldVersion.txt
                // asset exists; if it is still 0, the current time is stamped.
                if (firstTime == 0 && hasAssetFile("oldVersion.txt")) {
                    firstTime = GamePrefsStore.getInstance(context).getInt("user_firstPlayTime", 0);
                    UserAppHelper.setIntPreference("user_firstPlayTime", (int) firstTime);
                }
                if (firstTime == 0) {
                    firstTime = System.currentTimeMillis() / 1000;
                    UserAppHelper.setIntPreference("user_firstPlayTime", (int) firstTime);
                }
                return (int) firstTime;
            }
        }
        return 0;
    }

    /**
     * Opening and closing the asset is the probe; any failure is logged and yields false.
     */
    private static boolean hasAssetFile(String name) {
        AssetManager assets = UserAppHelper.getApplication().getAssets();
        boolean result = false;
        try {
            InputStream inputStream = assets.open(name);
            inputStream.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.debug("COM-AppLuncherDay", name + "");
        }
        return result;
    }

    /**
     * Maps a stored 0 to 1, or returns 0 for a null context; non-game apps migrate like
     * getFirstLaunchTime and persist 1.
     */
    public static int getPlayTimes(Context context) {
        int playTimes = 1;
        if (context != null) {
            if (AppType.C_GAME_APP.name.equals(UserAppHelper.getAppName())) {
                playTimes = GamePrefsStore.getInstance(context).getInt("user_playTimes", 0);
                if (playTimes == 0) {
                    playTimes = 1;
                }
                return playTimes;
            } else {
                playTimes = UserAppHelper.getIntPreference("user_playTimes", 0);
                if (playTimes == 0 && hasAssetFile("oldVersion.txt")) {
                    playTimes = GamePrefsStore.getInstance(context).getInt("user_playTimes", 0);
                    UserAppHelper.setIntPreference("user_playTimes", playTimes);
                }
                if (playTimes == 0) {
                    UserAppHelper.setIntPreference("user_playTimes", 1);
                    playTimes = 1;
                }
                return playTimes;
            }
        }
        return 0;
    }

    public static AppLaunchTracker getInstance() {
        if (instance == null) {
            synchronized (AppLaunchTracker.class) {
                if (instance == null) {
                    instance = new AppLaunchTracker();
                }
            }
        }
        return instance;
    }

    /**
     * A stored 0 for this launcher day marks its first launch and sets isNewUser; for example,
     * nothing stored on day 3 gives isNewUser true and saves 1.
     */
    private void recordLauncherDay(Context context) {
        int launcherDays = AppVersionUtils.getLauncherDays(context);
        String key = CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}) + launcherDays;
        launcherDayCount = UserAppHelper.getIntPreference(key, 0);

        if (launcherDayCount == 0) {
            isNewUser = true;
        }
        UserAppHelper.setIntPreference(key, ++launcherDayCount);
    }

    public boolean isReady() {
        boolean installFlag = LaunchInfoHelper.getInstance().isInstallVersionMatched(UserAppHelper.getApplication());
        // These are separate statements, so markFirstLaunch runs on every call even when the
        // install version does not match.
        boolean launchFlag = LaunchInfoHelper.getInstance().markFirstLaunch(UserAppHelper.getApplication());
        return installFlag && launchFlag;
    }

    public void updateLastLaunchTime() {
        String key = CipherKeyProvider.decrypt(new byte[]{}, new byte[]{});
        lastLaunchTime = SharedPreferencesUtil.getInstance().getLong(key, 0);
        long now = System.currentTimeMillis();
        // Only moves the stored time forward, keeping the larger value if the clock went back.
        if (now > lastLaunchTime) {
            SharedPreferencesUtil.getInstance().setLong(key, now);
        }
        AppLogger.debug("COM-AppLuncherDay", "appLastLaunchTime.>" + lastLaunchTime + "<..curTime..>" + now);
    }


    /**
     * Increments the count for this context's version name into totalLaunchCount, then the
     * launcher-day counter.
     */
    public void recordLaunch(Context context) {

        String appVersion = UserAppHelper.getMetaData(context);

        String reportKey = CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}) + appVersion;
        totalLaunchCount = UserAppHelper.getIntPreference(reportKey, 0);
        UserAppHelper.setIntPreference(reportKey, ++totalLaunchCount);

        recordLauncherDay(context);

        if (AppLogger.debugEnabled) {
            UserAppHelper.logMessage("COM-AppLuncherDay", appVersion + "" + totalLaunchCount + "" + launcherDayCount + "");
        }
    }


    public long getLastLaunchTime() {
        return lastLaunchTime;
    }


    public boolean isNewUserLaunch() {
        return isNewUser;
    }


    public int getNonInstallLaunchCount() {
        if (AppVersionUtils.isInstallVersion(UserAppHelper.getApplication())) {
            return 0;
        }
        return totalLaunchCount;
    }


    /**
     * The argument only feeds checkInitialVersion; the day index is then recomputed from
     * firstLaunchTime. Returns 0 while tracking is off, otherwise the number of distinct launch
     * days.
     */
    public int updateDailyLaunchCount(int launchDay) {
        if (!checkInitialVersion(launchDay)) {
            return 0;
        }

        if (firstLaunchTime != 0) {
            // A first launch 2.5 days ago gives 216000000 / 86400 / 1000 = 2, so day 3; a clock
            // behind the first launch clamps to day 1.
            launchDay = (int) ((System.currentTimeMillis() - firstLaunchTime) / 86400 / 1000) + 1;
            if (launchDay <= 0) {
                launchDay = 1;
            }
        } else {
            launchDay = 1;
        }

        // Seeding a missing last day with today and a missing count with 1 makes the first call
        // return 1 without counting a new day.
        if (lastLaunchDay == null) {
            int temp = SharedPreferencesUtil.getInstance().getInt(CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}), -1);
            if (temp == -1) {
                SharedPreferencesUtil.getInstance().setInt(CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}), launchDay);
                temp = launchDay;
            }
            lastLaunchDay = temp;
        }
        if (dayLaunchCount == null) {
            int temp = SharedPreferencesUtil.getInstance().getInt(CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}), -1);
            if (temp == -1) {
                temp = 1;
                SharedPreferencesUtil.getInstance().setInt(CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}), temp);
            }
            dayLaunchCount = temp;
        }
        // Counts at most once per day index; more launches on the same day change nothing.
        if (launchDay > lastLaunchDay) {
            lastLaunchDay = launchDay;
            SharedPreferencesUtil.getInstance().setInt(CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}), lastLaunchDay);

            dayLaunchCount += 1;
            SharedPreferencesUtil.getInstance().setInt(CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}), dayLaunchCount);
        }
        return dayLaunchCount;
    }


    /**
     * Uses initialVersion as the highest launch day seen; a passing checkInitialVersion guarantees
     * it is non-null before it is unboxed below.
     */
    public int updateVersionLaunchCount(int launchDay) {
        if (!checkInitialVersion(launchDay)) {
            return 0;
        }
        if (versionLaunchCount == null) {
            int temp = SharedPreferencesUtil.getInstance().getInt(CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}), -1);
            if (temp == -1) {
                temp = 1;
                SharedPreferencesUtil.getInstance().setInt(CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}), temp);
            }
            versionLaunchCount = temp;
        }
        // With initialVersion 1 and count 1, passing 4 stores 4 and raises the count to 2; passing
        // 4 again changes nothing.
        if (launchDay > initialVersion) {
            initialVersion = launchDay;
            SharedPreferencesUtil.getInstance().setInt(CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}), initialVersion);

            versionLaunchCount += 1;
            SharedPreferencesUtil.getInstance().setInt(CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}), versionLaunchCount);
        }
        return versionLaunchCount;
    }


    /**
     * Returns -1, not 0, when tracking is off; getLaunchDays also refreshes firstLaunchTime.
     */
    public int getVersionLaunchCount(Context context) {
        int launchDay = getLaunchDays(context);
        if (!checkInitialVersion(launchDay)) {
            return -1;
        }

        return updateVersionLaunchCount(launchDay);
    }


    public int getTotalLaunchCount() {
        return totalLaunchCount;
    }


    /**
     * With nothing stored, only launch day 1 is accepted and saved; any other day turns tracking
     * off, so tracking that starts after the first day never counts.
     */
    public boolean checkInitialVersion(int launchDay) {
        if (!trackingEnabled) {
            return false;
        }
        if (initialVersion == null) {
            int temp = SharedPreferencesUtil.getInstance().getInt(CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}), -1);
            if (temp == -1) {
                if (launchDay == 1) {
                    SharedPreferencesUtil.getInstance().setInt(CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}), launchDay);
                    temp = launchDay;
                } else {
                    trackingEnabled = false;
                    return false;
                }
            }
            initialVersion = temp;
        }
        return true;
    }


    /**
     * Falls back to the application context and returns 0 if that is null too.
     */
    public int getLaunchDays(Context context) {
        if (context == null) {
            context = UserAppHelper.getApplication();
        }
        if (context == null) {
            return 0;
        }
        long timestamp = 0;
        if (AppType.C_GAME_APP.name.equals(UserAppHelper.getAppName())) {
            int firstTime = GamePrefsStore.getInstance(context).getInt("user_firstPlayTime", 0);
            if (firstTime == 0) {
                timestamp = 0;
            } else {
                timestamp = firstTime * 1000L;
            }
        } else {
            timestamp = UserAppHelper.getIntPreference("user_firstPlayTime", 0);
            // Non-game apps migrate and stamp as in getFirstLaunchTime, then convert seconds to
            // milliseconds.
            if (timestamp == 0 && hasAssetFile("oldVersion.txt")) {
                timestamp = GamePrefsStore.getInstance(context).getInt("user_firstPlayTime", 0);
                UserAppHelper.setIntPreference("user_firstPlayTime", (int) timestamp);
            }
            if (timestamp == 0) {
                timestamp = System.currentTimeMillis() / 1000;
                UserAppHelper.setIntPreference("user_firstPlayTime", (int) timestamp);
            }
            timestamp *= 1000;
        }
        // Set before branching so updateDailyLaunchCount sees the same first-launch time,
        // including 0.
        firstLaunchTime = timestamp;
        if (timestamp == 0) {
            if (AppLogger.debugEnabled) {
                long now = System.currentTimeMillis();
                TimeZone timeZone = TimeZone.getTimeZone("Asia/Shanghai");
                
                String currentTimeStr = ScreenUtils.formatTime(now, dates.DateFormatProvider.getDefault(), timeZone);
                UserAppHelper.logMessage("COM-AppLuncherDay", String.format(Locale.ENGLISH, "首次运行，记录时间:%s", currentTimeStr));
            }
            // Non-game apps always have a time by now, so only an unset game value reaches day 1.
            return 1;
        } else if (timestamp > 0) {
            long now = System.currentTimeMillis();
            if (AppLogger.debugEnabled) {
                TimeZone timeZone = TimeZone.getTimeZone("Asia/Shanghai");
                SimpleDateFormat format = dates.DateFormatProvider.getDefault();
                String firstTimeStr = ScreenUtils.formatTime(timestamp, format, timeZone);
                String currentTimeStr = ScreenUtils.formatTime(now, format, timeZone);
                UserAppHelper.logMessage("COM-AppLuncherDay", String.format(Locale.ENGLISH, "获取启动日期，首次运行时间:%s, 当前时间:%s", firstTimeStr, currentTimeStr));
            }
            // Adding one maps a daysBetween of 0 to day 1; a negative timestamp skips this and
            // returns 0.
            return ScreenUtils.daysBetween(timestamp, now) + 1;
        }
        return 0;
    }
}

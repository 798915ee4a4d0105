/*
 * Shows Android toasts. Most methods pass through showToastInternal, which ignores a null context
 * and maps a boolean to LENGTH_LONG or LENGTH_SHORT. showToastOnUiThread additionally requires an
 * Activity that is not finishing and posts the toast to that Activity's UI thread.
 */
package com.common.common.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.common.common.UserAppHelper;

public class ToastUtils {
    private static ToastUtils instance;

    private ToastUtils() {
    }

    /**
     * Created on first call; the instance holds no state.
     */
    public static ToastUtils getInstance() {
        if (instance == null) {
            instance = new ToastUtils();
        }
        return instance;
    }

    /**
     * 显示短时间的弹出
     *
     * @param text
     */
    public void showToast(String text) {
        // Uses the application context, so no Activity is needed.
        showToastInternal(UserAppHelper.getApplication(), text, false);
    }

    /**
     * 显示短时间的弹出
     *
     * @param text
     */
    public void showToast(Context context, String text) {
        showToastInternal(context, text, false);
    }


    /**
     * 显示指定时长的弹出
     *
     * @param text
     */
    public void showToastWithDuration(Context context, String text, int duration) {
        // duration goes straight to Toast.makeText, so it should be LENGTH_SHORT or LENGTH_LONG.
        if (context == null) {
            return;
        }
        Toast.makeText(context, text, duration).show();
    }

    /**
     * 显示较长时间的弹出
     *
     * @param text
     */
    public void showLongToast(Context context, String text) {
        showToastInternal(context, text, true);
    }

    public void showToastInternal(Context context, String text, boolean isLong) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public void showLongToastNoContext(String text) {
        showToastInternal(UserAppHelper.getApplication(), text, true);
    }

    //去指定线程显示toast
    public void showToastOnUiThread(final Context context, final String text, final boolean isLong) {
        // Any context that is not a live Activity, including the application context, is dropped
        // with only a debug log.
        if (context == null || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
            AppLogger.logDebug("COM-ToastUtils", "");
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToastInternal(context, text, isLong);
            }
        });
    }
}

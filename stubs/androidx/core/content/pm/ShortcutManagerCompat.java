// Stand-in for androidx.core's ShortcutManagerCompat (Google Maven only): hands on to the platform ShortcutManager.
package androidx.core.content.pm;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.ArrayList;
import java.util.List;

public class ShortcutManagerCompat {
    /**
     * androidx falls back to the launcher's install-shortcut broadcast below API 26; this stub
     * always asks the platform ShortcutManager.
     */
    public static boolean isRequestPinShortcutSupported(Context context) {
        return context.getSystemService(ShortcutManager.class).isRequestPinShortcutSupported();
    }

    public static boolean addDynamicShortcuts(Context context, List<ShortcutInfoCompat> shortcuts) {
        List<ShortcutInfo> infos = new ArrayList<>();
        for (ShortcutInfoCompat shortcut : shortcuts) {
            infos.add(shortcut.toShortcutInfo());
        }
        return context.getSystemService(ShortcutManager.class).addDynamicShortcuts(infos);
    }

    public static void removeAllDynamicShortcuts(Context context) {
        context.getSystemService(ShortcutManager.class).removeAllDynamicShortcuts();
    }
}

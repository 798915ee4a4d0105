/*
 * Holds log tag strings and two logging methods that forward to AppLogger behind a single static
 * switch.
 */
package app.log;

import com.common.common.utils.AppLogger;

import cipher.CipherKeyProvider;

public class GameLogger {

    /**
     * Each tag is produced by CipherKeyProvider.decode once, when the class is initialized.
     */
    public static String logTagMain = CipherKeyProvider.decode(new byte[]{}, new byte[]{});
    public static String logTagSub = CipherKeyProvider.decode(new byte[]{}, new byte[]{});
    public static String logTagError = CipherKeyProvider.decode(new byte[]{}, new byte[]{});
    public static String logTagWarn = CipherKeyProvider.decode(new byte[]{}, new byte[]{});
    public static String logTagInfo = CipherKeyProvider.decode(new byte[]{}, new byte[]{});
    public static String logTagDebug = CipherKeyProvider.decode(new byte[]{}, new byte[]{});
    public static String logTagTrace = CipherKeyProvider.decode(new byte[]{}, new byte[]{});
    public static String logTagAssert = CipherKeyProvider.decode(new byte[]{}, new byte[]{});
    public static String logTagFile = CipherKeyProvider.decode(new byte[]{}, new byte[]{});
    public static String logTagNet = CipherKeyProvider.decode(new byte[]{}, new byte[]{});
    private static String logTagHidden = CipherKeyProvider.decode(new byte[]{},
            new byte[]{});
    
    /**
     * Private and starts false; logInfo and logError forward to AppLogger only while it is true.
     */
    private static boolean enabled = false;

    /**
     * The flag is checked on each call, so the caller still builds the message string even when
     * logging is off.
     */
    public static void logInfo(final String msg) {
        if (enabled) {
            AppLogger.logInfo(msg);
        }
    }

    public static void logError(final String msg) {
        if (enabled) {
            AppLogger.logError(msg);
        }
    }
}

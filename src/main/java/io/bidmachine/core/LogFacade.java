/*
 * Routes every static log call to one active logger, which is either the configured logger or a
 * silent one. setEnabled picks between the two, and setLogger swaps the configured logger and then
 * re-applies the current enabled flag. Logging starts out silent.
 */
package io.bidmachine.core;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import io.bidmachine.util.log.DebugSwitch;
import io.bidmachine.utils.lazy.LazyValue;
import io.bidmachine.utils.log.BidMachineLogger;
import io.bidmachine.utils.log.Logger2;
import io.bidmachine.utils.log.SilentLogger;

public class LogFacade {

    // Store bool value to indicate logging status(enabled/disabled) as logger
    // can be replaced
    private static boolean enabled;

    /**
     * Configured logger, used only while logging is enabled; setLogger replaces it.
     */
    @NonNull
    private static volatile Logger2 logger = new BidMachineLogger("BidMachineLog");
    @NonNull
    private static volatile Logger2 silentLogger = new SilentLogger();
    /**
     * Starts as the silent logger, so nothing is logged until setEnabled(true) runs. Each
     * forwarding method reads this volatile field once per call.
     */
    @VisibleForTesting
    @NonNull
    static volatile Logger2 activeLogger = silentLogger;

    public static void logError(@NonNull Object tag, @NonNull Throwable throwable) {
        activeLogger.logError(tag, throwable);
    }

    public static void debug(@NonNull String message) {
        activeLogger.d(message);
    }

    public static void logException(@NonNull Throwable throwable) {
        activeLogger.logException(throwable);
    }

    public static void warn(@NonNull Object tag, @NonNull LazyValue<String> string) {
        activeLogger.warn(tag, string);
    }

    public static void debug(@NonNull Object tag, @NonNull String message) {
        activeLogger.d(tag, message);
    }

    public static void verbose(@NonNull Object tag, @NonNull LazyValue<String> string) {
        activeLogger.verbose(tag, string);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void info(@NonNull Object tag, @NonNull String message) {
        activeLogger.info(tag, message);
    }

    /**
     * Re-running setEnabled with the stored flag makes the new logger active at once if logging is
     * on, and leaves output silent if it is off.
     */
    public static void setLogger(@NonNull Logger2 logger) {
        LogFacade.logger = logger;
        setEnabled(enabled);
    }

    public static void error(@NonNull String message) {
        activeLogger.e(message);
    }

    public static void error(@NonNull LazyValue<String> string) {
        activeLogger.error(string);
    }

    public static void logWarning(@NonNull Throwable throwable) {
        activeLogger.logWarning(throwable);
    }

    public static void trace(@NonNull LazyValue<String> string) {
        activeLogger.trace(string);
    }

    /**
     * The flag is stored before the swap so isEnabled matches the active logger, and DebugSwitch
     * gets the same value.
     */
    public static void setEnabled(boolean enabled) {
        LogFacade.enabled = enabled;
        LogFacade.activeLogger = enabled ? logger : silentLogger;
        DebugSwitch.apply(enabled);
    }

    public static void debug(@NonNull LazyValue<String> string) {
        activeLogger.debug(string);
    }

    public static void trace(@NonNull String message) {
        activeLogger.trace(message);
    }

    /**
     * The lazy message is passed on as is; whether it is evaluated depends on the active logger.
     */
    public static void info(@NonNull Object tag, @NonNull LazyValue<String> string) {
        activeLogger.info(tag, string);
    }
}

/*
 * Builds a fresh English-locale "yyyy-MM-dd HH:mm:ss" formatter on each call, so callers never
 * share one.
 */
package dates;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatProvider {
    public static SimpleDateFormat getDefault() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }
}

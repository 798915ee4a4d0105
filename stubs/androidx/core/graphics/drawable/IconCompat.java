// Stand-in for androidx.core's IconCompat (Google Maven only): hands on to the platform Icon.
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.drawable.Icon;

public class IconCompat {
    private final int resId;

    private IconCompat(int resId) {
        this.resId = resId;
    }

    public static IconCompat createWithResource(Context context, int resId) {
        return new IconCompat(resId);
    }

    public Icon toIcon(Context context) {
        return Icon.createWithResource(context, resId);
    }
}

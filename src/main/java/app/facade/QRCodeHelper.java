/*
 * Static bridge to the QRCodeProvider found through ServiceLocator, returning either a String from
 * getPathQRCode or a Bitmap from Create2DCode.
 */
package app.facade;

import android.graphics.Bitmap;

import com.common.route.qrcode.QRCodeProvider;

import router.ServiceLocator;

public class QRCodeHelper {
    public static String getPathQRCode(final String text, final int width, int height) {
        QRCodeProvider provider = ServiceLocator.getInstance().getProvider(QRCodeProvider.class);
        if (provider != null) {
            return provider.getPathQRCode(text, width, height);
        }
        return "";
    }

    public static Bitmap create2DCode(String text, int size) {
        QRCodeProvider provider = ServiceLocator.getInstance().getProvider(QRCodeProvider.class);
        if (provider != null) {
            return provider.Create2DCode(text, size);
        }
        // Unlike the "" fallback of getPathQRCode, a missing provider here returns null, so
        // callers must check for it.
        return null;
    }
}

package app.facade;

import android.graphics.Bitmap;

import com.common.route.qrcode.QRCodeProvider;

import router.ServiceLocator;

public class QRCodeHelper {
    public static String getPathQRCode(final String str, final int i, int i2) {
        QRCodeProvider provider = ServiceLocator.getInstance().getProvider(QRCodeProvider.class);
        if (provider != null) {
            return provider.getPathQRCode(str, i, i2);
        }
        return "";
    }

    public static Bitmap create2DCode(String str, int i) {
        QRCodeProvider provider = ServiceLocator.getInstance().getProvider(QRCodeProvider.class);
        if (provider != null) {
            return provider.Create2DCode(str, i);
        }
        return null;
    }
}

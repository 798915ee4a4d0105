package com.common.route.qrcode;

import android.graphics.Bitmap;

/** Route: QR codes as a bitmap or an image file. */
public interface QRCodeProvider {
    String getPathQRCode(String text, int width, int height);

    Bitmap Create2DCode(String text, int size);
}

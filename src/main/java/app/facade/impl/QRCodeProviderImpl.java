/*
 * Both public methods share encode. getPathQRCode also saves the bitmap and returns "" on any
 * failure, while Create2DCode returns null.
 */
package app.facade.impl;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.callback.GameCallbackHandler;

import com.common.common.UserAppHelper;
import com.common.common.utils.AppLogger;
import com.common.route.qrcode.QRCodeProvider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/** QR codes drawn with ZXing; the file form is a PNG in the app's cache, its path also sent to the game (42). */
public class QRCodeProviderImpl implements QRCodeProvider {
    @Override
    public String getPathQRCode(String text, int width, int height) {
        Bitmap bitmap = encode(text, width, height);
        if (bitmap == null) {
            return "";
        }
        // The name is the hex of text.hashCode(): "abc" hashes to 96354, giving
        // "qrcode_17862.png", so the same text overwrites its earlier file whatever the size.
        File file = new File(UserAppHelper.getApplication().getCacheDir(), "qrcode_" + Integer.toHexString(text.hashCode()) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            AppLogger.error("COM-QRCode", "save failed: " + e);
            return "";
        }
        // Reported only after a successful save.
        GameCallbackHandler.getInstance().reportQrCodeResult(file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    @Override
    public Bitmap Create2DCode(String text, int size) {
        return encode(text, size, size);
    }

    private static Bitmap encode(String text, int width, int height) {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException | IllegalArgumentException e) {
            AppLogger.error("COM-QRCode", "encode failed: " + e);
            return null;
        }
        // The matrix can differ from the requested size, so the bitmap follows the matrix's own
        // dimensions.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row-major order: with w = 3, module (x=1, y=2) goes to index 2*3+1 = 7.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}

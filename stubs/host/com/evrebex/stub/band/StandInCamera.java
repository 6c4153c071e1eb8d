// Stand-in for what the phone's camera sees (a band's barcode as a QR code), behind Robolectric's camera shadow.
package com.evrebex.stub.band;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/**
 * Each one-shot preview request is answered 100 ms later (a 10 frames per second camera) with a
 * 640x480 NV21 frame: blank, or holding the QR symbol of the code shown. Registered in
 * robolectric.properties.
 */
@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {
    private static final int WIDTH = 640, HEIGHT = 480;
    private static String sCode;

    public static void show(String code) {
        sCode = code;
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        final String code = sCode;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isPreviewing()) {
                    invokePreviewCallback(frame(code));
                    super.setOneShotPreviewCallback(null);
                }
            }, 100);
        }
    }

    static byte[] frame(String code) {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        if (code == null) {
            return frame;
        }
        try {
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
            int left = (WIDTH - matrix.getWidth()) / 2, top = (HEIGHT - matrix.getHeight()) / 2;
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        frame[(top + y) * WIDTH + left + x] = 0;
                    }
                }
            }
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        return frame;
    }
}

package com.evrebex.qrcode;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceView;

import com.evrebex.qrcode.camera.CameraManager;
import com.evrebex.qrcode.decoding.CaptureActivityHandler;
import com.evrebex.qrcode.views.OnBarCodeScanResultListener;
import com.evrebex.qrcode.views.ViewfinderView;
import com.evrebex.stub.band.StandInCamera;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    @Test
    public void previewFrameWithCodeDecodes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraManager.init(app);
        CameraManager.get().openDriver(new SurfaceView(app).getHolder());
        final String[] text = new String[1];
        CaptureActivityHandler handler = new CaptureActivityHandler(new ViewfinderView(app, null), null, null);
        handler.setOnBarCodeScanListener(new OnBarCodeScanResultListener() {
            public void decodeSuccess(Result result, Bitmap barcode) { text[0] = result.getText(); }
            public void returnScanResult() { }
            public void launchProductQuery(String url) { }
        });
        StandInCamera.show("A1B205C3D4E5");
        for (int i = 0; i < 100 && text[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        handler.quitSynchronously();
        CameraManager.get().closeDriver();
        assertEquals("A1B205C3D4E5", text[0]);
    }
}

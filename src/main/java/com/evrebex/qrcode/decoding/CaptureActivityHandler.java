/*
 * Drives barcode scanning as a message loop on this Handler. The constructor starts the decode
 * thread, starts the camera preview and requests the first frame. The decode thread reports each
 * result back here as a message. A failed decode requests the next frame at once. A successful
 * decode stops the loop and passes the result to the listener until a restart_preview message
 * arrives. The State value decides whether autofocus and restart messages do anything.
 * quitSynchronously stops the camera and the decode thread and discards any results still queued.
 */
package com.evrebex.qrcode.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evrebex.qrcode.camera.CameraManager;
import com.evrebex.qrcode.views.OnBarCodeScanResultListener;
import com.evrebex.qrcode.views.ViewfinderResultPointCallback;
import com.evrebex.qrcode.views.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

/**
 * This class handles all the messaging which comprises the state machine for
 * capture.
 */
public final class CaptureActivityHandler extends Handler {

    private static final String TAG = CaptureActivityHandler.class.getSimpleName();


    private final DecodeThread decodeThread;

    private final ViewfinderView mViewFinderView;

    private State state;

    private OnBarCodeScanResultListener mOnBarScanListener;

    public CaptureActivityHandler(ViewfinderView viewfinderView, Vector<BarcodeFormat> decodeFormats, String characterSet) {

        //启动解码线程
        decodeThread = new DecodeThread(this, decodeFormats, characterSet,
                new ViewfinderResultPointCallback(viewfinderView));
        decodeThread.start();
        // Starting in SUCCESS lets the restartPreviewAndDecode call at the end of the constructor
        // pass its check and ask for the first frame. Any other starting state would leave
        // scanning idle.
        state = State.SUCCESS;
        mViewFinderView = viewfinderView;


        // Start ourselves capturing previews and decoding.
        // 打开摄像头并开始预览
        CameraManager.get().startPreview();
        // The preview has to be running before frames can be requested from it.
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        // Message codes not listed here are ignored.
        switch (message.what) {
            //重新聚焦
            case Constant.auto_focus:
                // Focus is requested again, with this handler as the target, only while in
                // PREVIEW. This keeps the focus cycle going during scanning and ends it once a
                // decode succeeds or the handler quits.
                if (state == State.PREVIEW) {
                    CameraManager.get().requestAutoFocus(this, Constant.auto_focus);
                }
                break;
            //重新预览
            case Constant.restart_preview:
                Log.d(TAG, "Got restart preview message");
                restartPreviewAndDecode();
                break;
            //成功解码
            case Constant.decode_succeeded:
                Log.d(TAG, "Got decode succeeded message");
                // Leaving PREVIEW stops the autofocus cycle and allows the next restart_preview to
                // resume scanning.
                state = State.SUCCESS;
                Bundle bundle = message.getData();
                // The bitmap is optional: it is null when the message has no data bundle or the
                // bundle has no "barcode_bitmap" entry.
                Bitmap barcode = bundle == null ? null : (Bitmap) bundle
                        .getParcelable("barcode_bitmap");
                if (mOnBarScanListener != null) {
                    mOnBarScanListener.decodeSuccess((Result) message.obj, barcode);
                }
                break;
            //解码失败
            case Constant.decode_failed:
                // We're decoding as fast as possible, so when one decode fails,
                // start another.
                state = State.PREVIEW;
                // Only one frame is requested, and it goes straight to the decode thread's
                // handler. The thread's next success or failure message drives the following step.
                CameraManager.get()
                        .requestPreviewFrame(decodeThread.getHandler(), Constant.decode);
                break;
            case Constant.return_scan_result:
                Log.d(TAG, "Got return scan result message");
                if (mOnBarScanListener != null) {
                    mOnBarScanListener.returnScanResult();
                }
                break;
            case Constant.launch_product_query:
                Log.d(TAG, "Got product query message");
                String url = (String) message.obj;
                if (mOnBarScanListener != null) {
                    mOnBarScanListener.launchProductQuery(url);
                }
                break;
        }
    }

    /**
     * Setting DONE first stops any late autofocus message from starting focus again. Stopping the
     * preview ends frame delivery. The quit message and join wait for the decode thread to exit,
     * and an interrupt only ends the wait early.
     */
    public void quitSynchronously() {
        state = State.DONE;
        CameraManager.get().stopPreview();
        Message quit = Message.obtain(decodeThread.getHandler(), Constant.quit);
        quit.sendToTarget();
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            // continue
        }

        // Be absolutely sure we don't send any queued up messages
        removeMessages(Constant.decode_succeeded);
        // Results the decode thread posted before exiting are removed, so none of them reach the
        // listener after shutdown.
        removeMessages(Constant.decode_failed);
    }

    private void restartPreviewAndDecode() {
        // Acts only from SUCCESS. A repeated restart_preview while in PREVIEW does not request a
        // second frame stream, and after DONE nothing restarts.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            //这里调用摄像头
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(),
                    Constant.decode);
            CameraManager.get().requestAutoFocus(this, Constant.auto_focus);
            mViewFinderView.drawViewfinder();
        }
    }

    private enum State {
		PREVIEW, SUCCESS, DONE
	}

    /**
     * The listener may stay null, because every callback site checks for null first.
     */
    public void setOnBarCodeScanListener(OnBarCodeScanResultListener listener) {
        this.mOnBarScanListener = listener;
    }

}

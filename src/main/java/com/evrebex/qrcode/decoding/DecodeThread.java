package com.evrebex.qrcode.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames off the main thread. Its handler takes Constant.decode (obj = YUV data,
 * arg1/arg2 = width/height) and answers the CaptureActivityHandler with decode_succeeded (obj =
 * the Result) or decode_failed; Constant.quit ends the thread.
 */
final class DecodeThread extends Thread {

    private final CaptureActivityHandler mCaptureHandler;
    private final Hashtable<DecodeHintType, Object> mHints = new Hashtable<DecodeHintType, Object>();
    private final CountDownLatch mHandlerReady = new CountDownLatch(1);
    private Handler mHandler;

    /**
     * Null or empty formats let the reader try every format it knows.
     */
    DecodeThread(CaptureActivityHandler captureHandler, Vector<BarcodeFormat> decodeFormats,
                 String characterSet, ResultPointCallback resultPointCallback) {
        mCaptureHandler = captureHandler;
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            mHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            mHints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        mHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
    }

    /**
     * Waits until run() has made the handler, so it can be used right after start().
     */
    Handler getHandler() {
        try {
            mHandlerReady.await();
        } catch (InterruptedException e) {
            // continue
        }
        return mHandler;
    }

    @Override
    public void run() {
        Looper.prepare();
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(mHints);
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case Constant.decode:
                        decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
                        break;
                    case Constant.quit:
                        Looper.myLooper().quit();
                        break;
                }
            }
        };
        mHandlerReady.countDown();
        Looper.loop();
    }

    private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
        Result result = null;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        if (result != null) {
            Message.obtain(mCaptureHandler, Constant.decode_succeeded, result).sendToTarget();
        } else {
            Message.obtain(mCaptureHandler, Constant.decode_failed).sendToTarget();
        }
    }
}

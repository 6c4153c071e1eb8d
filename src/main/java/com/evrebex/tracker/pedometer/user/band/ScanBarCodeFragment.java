/*
 * Runs a camera barcode scan and connects to the Bluetooth band whose name matches the decoded
 * code, through GatewayProxy. The camera opens only once the preview surface exists and the page
 * is resumed, whichever happens last, and it is torn down in onPause. Decoded text plus
 * Device.CVT_CODE, upper-cased, is looked up in the nearby-band map. A miss shows a toast and
 * restarts the preview later; a hit shows a loading dialog and connects. The gateway listener,
 * registered only while resumed, moves on when the band connects and resumes scanning when it
 * disconnects.
 */
package com.evrebex.tracker.pedometer.user.band;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.evrebex.qrcode.camera.CameraManager;
import com.evrebex.qrcode.decoding.CaptureActivityHandler;
import com.evrebex.qrcode.decoding.Constant;
import com.evrebex.qrcode.views.OnBarCodeScanResultListener;
import com.evrebex.qrcode.views.ViewfinderView;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.common.GatewayStateChangedListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayType;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.PedometerConnectionConfig;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.database.Device;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.HashMap;

/**
 * Scans the barcode on the band with the camera. A 12-character code names a band found nearby
 * (code + 6786841); that band is connected and ConnectedBandFragment follows. The right title
 * button leads to typing the code, the help text to ScanHelpFragment.
 */
public class ScanBarCodeFragment extends BaseStackFragment implements OnBarCodeScanResultListener, SurfaceHolder.Callback,
        TitleBarView.onLeftButtonClickListener, TitleBarView.onRightButtonClickListener, View.OnClickListener {

    /** Wait before scanning again after a code that names no band nearby. */
    private static final long RESCAN_DELAY = 2000;

    private ViewfinderView mViewfinderView;
    private SurfaceHolder mSurfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to decide whether it can
     * open the camera itself.
     */
    private boolean mHasSurface;
    private CaptureActivityHandler mCaptureHandler;

    /**
     * Nearby bands keyed by name, set by setDeviceAround; a decoded key matches only if it equals
     * the key string exactly.
     */
    private HashMap<String, BluetoothDevice> mDeviceAround;
    /**
     * Key built from the last decoded code; it also becomes the name of the Device handed to
     * ConnectedBandFragment.
     */
    private String mDeviceName;
    /**
     * Set when this page starts a connection and cleared only on DISCONNECT; gateway events
     * arriving while it is null are ignored.
     */
    private BluetoothDevice mConnectingDevice;

    private GatewayStateChangedListener mGatewayStateChangedListener = new GatewayStateChangedListener() {
        @Override
        public void onStateChanged(GatewayType gatewayType, GatewayState gatewayState) {
            if (mConnectingDevice == null) {
                return;
            }
            switch (gatewayState) {
                // Only the name is filled into the new Device before the next page takes it.
                case CONNECTED:
                    LoadingDialog.getInstance().dismiss();
                    Device device = new Device();
                    device.setName(mDeviceName);
                    mActivity.pushFragments(new ConnectedBandFragment(device), true);
                    break;
                // The connection failed or dropped, so the pending band is forgotten and the
                // capture handler is asked to restart the preview for another scan.
                case DISCONNECT:
                    LoadingDialog.getInstance().dismiss();
                    mConnectingDevice = null;
                    mCaptureHandler.sendEmptyMessage(Constant.restart_preview);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_barcode, null);
        TitleBarView titleBarView = (TitleBarView) view.findViewById(R.id.title_bar_scan_barcode);
        titleBarView.setOnLeftButtonClickListener(this);
        titleBarView.setOnRightButtonClickListener(this);
        view.findViewById(R.id.text_view_scan_help).setOnClickListener(this);
        mViewfinderView = (ViewfinderView) view.findViewById(R.id.viewfinder_view_scan_barcode);
        // The camera opens once the surface exists (surfaceCreated) and the page is resumed.
        mHasSurface = false;
        // surfaceCreated on this holder may arrive before or after onResume; both paths lead to
        // initCamera.
        mSurfaceHolder = ((SurfaceView) view.findViewById(R.id.surface_view_scan_barcode)).getHolder();
        mSurfaceHolder.addCallback(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        GatewayProxy.getInstance().registerOnStateChangedListener(mGatewayStateChangedListener);
        // When returning to a page whose surface already exists, the camera opens here, because
        // surfaceCreated will not fire again.
        if (mHasSurface) {
            initCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        GatewayProxy.getInstance().unRegisterOnStateChangedListener(mGatewayStateChangedListener);
        // The handler is stopped and dropped so that initCamera builds a new one on the next
        // resume.
        if (mCaptureHandler != null) {
            mCaptureHandler.quitSynchronously();
            mCaptureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    private void initCamera() {
        try {
            // RuntimeException is caught alongside IOException, so a failed open ends in a toast
            // instead of a crash, and no capture handler is created.
            CameraManager.get().openDriver(mSurfaceHolder);
        } catch (IOException | RuntimeException e) {
            PromptUtil.showToast(mActivity, R.string.toast_camera_error);
            return;
        }
        // Keeps the existing handler if one survived; the listener routes each decoded result to
        // decodeSuccess.
        if (mCaptureHandler == null) {
            mCaptureHandler = new CaptureActivityHandler(mViewfinderView, null, null);
            mCaptureHandler.setOnBarCodeScanListener(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against repeated callbacks; if the page is not resumed yet, onResume opens the
        // camera instead.
        if (!mHasSurface) {
            mHasSurface = true;
            if (isResumed()) {
                initCamera();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next onResume then waits for surfaceCreated before opening the camera.
        mHasSurface = false;
    }

    @Override
    public void decodeSuccess(Result result, Bitmap barcode) {
        playBeep();
        // Trimmed before the length check, so surrounding spaces do not count toward the 12
        // characters.
        String code = result.getText().trim();
        mDeviceName = (code + Device.CVT_CODE).toUpperCase();
        // Codes of any other length skip the lookup. An 11-character code gives toast_code_error;
        // a 12-character code missing from the map gives toast_band_not_found.
        BluetoothDevice device = code.length() == 12 ? mDeviceAround.get(mDeviceName) : null;
        if (device == null) {
            PromptUtil.showToast(mActivity, code.length() == 12 ? R.string.toast_band_not_found : R.string.toast_code_error);
            // Both failure cases resume scanning after RESCAN_DELAY, 2000 ms.
            mCaptureHandler.sendEmptyMessageDelayed(Constant.restart_preview, RESCAN_DELAY);
        } else {
            // The dialog stays up until the gateway listener reports CONNECTED or DISCONNECT.
            LoadingDialog.getInstance().show(getFragmentManager(), "dialog");
            mConnectingDevice = device;
            GatewayProxy.getInstance().connect(device, PedometerConnectionConfig.getInstance());
        }
    }

    private void playBeep() {
        // create returns null when the sound cannot be prepared, and then no beep plays.
        MediaPlayer player = MediaPlayer.create(mActivity, R.raw.beep);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Each decode gets its own player, which is released here once the sound ends.
                    mp.release();
                }
            });
            player.start();
        }
    }

    /**
     * Required by OnBarCodeScanResultListener; this page takes no action on it or on
     * launchProductQuery.
     */
    @Override
    public void returnScanResult() {
    }

    @Override
    public void launchProductQuery(String url) {
    }

    @Override
    public void onLeftButtonClick(View view) {
        mActivity.popFragments();
    }

    @Override
    public void onRightButtonClick(View view) {
        InputBarcodeFragment inputBarcodeFragment = new InputBarcodeFragment();
        // The manual entry page receives the same nearby-band map this page searches.
        inputBarcodeFragment.setDeviceAround(mDeviceAround);
        mActivity.pushFragments(inputBarcodeFragment, true);
    }

    @Override
    public void onClick(View view) {
        mActivity.pushFragments(new ScanHelpFragment(), true);
    }

    /**
     * The bands found by the search; must be set before a code is decoded.
     */
    public void setDeviceAround(HashMap<String, BluetoothDevice> deviceAround) {
        mDeviceAround = deviceAround;
    }
}

/*
 * Shows the picture of the just-connected band and, shortly after the view is built, sends the
 * bind-success command to it. The device-taking constructor resolves the colour and saves the
 * device. onCreateView then picks the drawable named after that colour and queues the command on
 * the handler with an 800 ms delay. Back presses are answered with true. Only the title bar's
 * right button leaves, and it replaces the whole activity with the main one.
 */
package com.evrebex.tracker.pedometer.user.band;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerCommandFactory;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.database.Device;
import com.evrebex.tracker.pedometer.main.MainActivity;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

public class ConnectedBandFragment extends BaseStackFragment implements TitleBarView.onRightButtonClickListener {
    private static final int MSG_BIND_PEDOMETER = 0x10086;

    private BandColorType mBandType;

    private TitleBarView mTitleBarView;
    private ImageView mImageViewBound;

    /**
     * Runs on the thread that created the fragment. It is its only user of MSG_BIND_PEDOMETER,
     * which writes the factory's bind-success command through the shared gateway proxy.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BIND_PEDOMETER:
                    GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceBindSuccessCommand());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * For the system, which recreates a fragment through this constructor.
     */
    public ConnectedBandFragment() {
    }

    /**
     * mBandType is set only here. After the no-argument constructor it stays null, so toString in
     * onCreateView throws and the catch shows the black image.
     */
    public ConnectedBandFragment(Device device) {
        mBandType = BandColorType.getBandTypeFromIndex(device);
        device.saveToDataBase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connected_band, null);
        mTitleBarView = (TitleBarView) view.findViewById(R.id.title_bar_connected_band);
        mTitleBarView.setOnRightButtonClickListener(this);
        mImageViewBound = (ImageView) view.findViewById(R.id.image_view_connected_band);
        int drawId;
        try {
            // The resource name is "ic_band_" plus the constant name, so red looks up ic_band_red.
            // getIdentifier returns 0 when no such drawable exists, and the next line then falls
            // back to black.
            drawId = mActivity.getResources().getIdentifier("ic_band_" + mBandType.toString(), "drawable", mActivity.getPackageName());
            mImageViewBound.setImageResource(drawId != 0 ? drawId : R.drawable.ic_band_black);
        } catch (Exception e) {
            mImageViewBound.setImageResource(R.drawable.ic_band_black);
        }
        // Every onCreateView call queues one more send. Nothing here removes the message, so it
        // fires even if the user has already left.
        mHandler.sendEmptyMessageDelayed(MSG_BIND_PEDOMETER, 800);
        return view;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onRightButtonClick(View view) {
        // 跳转到首页
        Intent intent = new Intent(mActivity, MainActivity.class);
        mActivity.startActivity(intent);
        // Finishing right after starting MainActivity removes this activity from the back stack.
        // Back from the main screen therefore does not return to the binding flow.
        mActivity.finish();
        mActivity.activityAnimLeftOutToRightIn();
    }
}

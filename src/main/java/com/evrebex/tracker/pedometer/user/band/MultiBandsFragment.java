/*
 * Tells the user how many bands were found nearby and offers two ways on: scan a band's barcode,
 * or go back and search somewhere else. The device map given through setDeviceAround is counted
 * for the message and handed unchanged to ScanBarCodeFragment. setDeviceAround must be called
 * before onCreateView, because that method reads the map's size.
 */
package com.evrebex.tracker.pedometer.user.band;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

import java.util.HashMap;

public class MultiBandsFragment extends BaseStackFragment implements View.OnClickListener, TitleBarView.onLeftButtonClickListener {
    private static final String TAG = LogUtils.makeLogTag(MultiBandsFragment.class);

    private TitleBarView mTitleBarView;

    private TextView mTextViewDevices;

    /**
     * The map is kept only to count it and pass it along. This fragment neither reads nor changes
     * its entries.
     */
    private HashMap<String, BluetoothDevice> mDeviceAround;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_multi_band, null);
        view.findViewById(R.id.button_scan_barcode).setOnClickListener(this);
        view.findViewById(R.id.button_change_place).setOnClickListener(this);
        mTitleBarView = (TitleBarView) view.findViewById(R.id.title_bar_bind_device);
        mTitleBarView.setOnLeftButtonClickListener(this);
        mTextViewDevices = (TextView) view.findViewById(R.id.text_view_device_found_text);
        // The count is formatted into the string resource, so a map with 3 entries shows 3. A null
        // map throws here.
        mTextViewDevices.setText(mActivity.getString(R.string.text_view_device_found, mDeviceAround.size()));
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_change_place:
                // "Change place" and the title bar's left button both pop back to the previous
                // screen. That lets the user search again from somewhere else.
                mActivity.popFragments();
                break;
            case R.id.button_scan_barcode:
                ScanBarCodeFragment scanBarCodeFragment = new ScanBarCodeFragment();
                // The same map instance is passed on, not a copy, so both fragments see the same
                // entries.
                scanBarCodeFragment.setDeviceAround(mDeviceAround);
                mActivity.pushFragments(scanBarCodeFragment, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLeftButtonClick(View view) {
        mActivity.popFragments();
    }

    public void setDeviceAround(HashMap<String, BluetoothDevice> deviceAround) {
        mDeviceAround = deviceAround;
    }
}

/*
 * Shows a help picture for barcode scanning. A tap on either the title bar's left button or the
 * picture itself pops this fragment off the stack. The fragment keeps no other state and sends no
 * Bluetooth commands.
 */
package com.evrebex.tracker.pedometer.user.band;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

public class ScanHelpFragment extends BaseStackFragment {
    private TitleBarView mTitleBarHelp;
    private ImageView mImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the root element's layout parameters are not
        // resolved against the container.
        View view = inflater.inflate(R.layout.fragment_scan_help, null);
        mTitleBarHelp = (TitleBarView) view.findViewById(R.id.title_bar_scan_help);
        mImageView = (ImageView) view.findViewById(R.id.image_view_scan_help);
        mTitleBarHelp.setOnLeftButtonClickListener(new TitleBarView.onLeftButtonClickListener() {
            @Override
            public void onLeftButtonClick(View view) {
                mActivity.popFragments();
            }
        });
        // A tap anywhere on the help image closes the screen, just as the back button in the title
        // bar does.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.popFragments();
            }
        });
        return view;
    }
}

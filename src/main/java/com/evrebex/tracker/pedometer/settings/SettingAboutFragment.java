/*
 * Shows an About screen with the app version. The version is formatted into a string resource, and
 * the fragment acts as its own title-bar listener, popping the fragment stack when the left button
 * is pressed.
 */
package com.evrebex.tracker.pedometer.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

public class SettingAboutFragment extends BaseStackFragment  implements TitleBarView.onLeftButtonClickListener  {

    private TitleBarView mTitleBarAbout;
    //版本信息
    private TextView mTextViewVersionInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_setting_about, null);
        mTitleBarAbout = (TitleBarView) view.findViewById(R.id.title_bar_about);
        mTitleBarAbout.setOnLeftButtonClickListener(this);

        mTextViewVersionInfo = (TextView) view.findViewById(R.id.text_view_version_info);
        // String.format puts the value from Utils.getVersion, read through the application
        // context, into the format placeholders of the localized version string.
        mTextViewVersionInfo.setText(String.format(mActivity.getString(R.string.text_view_version_info),
                Utils.getVersion(mActivity.getApplicationContext())));

        return view;
    }

    @Override
    public void onLeftButtonClick(View view) {
        mActivity.popFragments();
    }
}

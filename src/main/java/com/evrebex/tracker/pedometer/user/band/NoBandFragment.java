/*
 * Shown when no band was found. The user can pop back to search again, or carry on without a band
 * to the main activity, which replaces this one. The title bar's left button also pops. Its right
 * button leads to the main activity as well, but onCreateView makes it unclickable and gives it
 * the disabled text colour.
 */
package com.evrebex.tracker.pedometer.user.band;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.main.MainActivity;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

public class NoBandFragment extends BaseStackFragment implements View.OnClickListener, TitleBarView.onLeftButtonClickListener, TitleBarView.onRightButtonClickListener {
    private static final String TAG = LogUtils.makeLogTag(NoBandFragment.class);

    private TitleBarView mTitleBarView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_no_band, null);
        view.findViewById(R.id.button_research_device).setOnClickListener(this);
        view.findViewById(R.id.button_has_no_device).setOnClickListener(this);
        mTitleBarView = (TitleBarView) view.findViewById(R.id.title_bar_bind_device);
        mTitleBarView.setOnLeftButtonClickListener(this);
        mTitleBarView.setOnRightButtonClickListener(this);
        // The right button keeps its listener but is set unclickable and drawn in the disabled
        // colour. Leaving without a band therefore goes through button_has_no_device.
        mTitleBarView.getRightButton().setClickable(false);
        mTitleBarView.getRightButton().setTextColor(getResources().getColor(R.color.color_button_disable));
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_research_device:
                mActivity.popFragments();
                break;
            case R.id.button_has_no_device:
                gotoMainActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the "no device" button and the title bar's right button. It starts MainActivity,
     * finishes this activity so back does not return here, and then runs the transition animation.
     */
    private void gotoMainActivity() {
        Intent intent = new Intent();
        intent.setClass(mActivity, MainActivity.class);
        startActivity(intent);
        mActivity.finish();
        mActivity.activityAnimLeftOutToRightIn();
    }

    @Override
    public void onLeftButtonClick(View view) {
        mActivity.popFragments();
    }

    @Override
    public void onRightButtonClick(View view) {
        gotoMainActivity();
    }
}

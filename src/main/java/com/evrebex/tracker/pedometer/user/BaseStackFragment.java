package com.evrebex.tracker.pedometer.user;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * A page of a BaseStackFragmentActivity's stack; mActivity is its host.
 */
public class BaseStackFragment extends Fragment {

    protected BaseStackFragmentActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BaseStackFragmentActivity) activity;
    }

    /**
     * Returns true when the page handled back itself; false lets the host pop it.
     */
    public boolean onBackPressed() {
        return false;
    }
}

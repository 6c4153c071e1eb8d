package com.evrebex.tracker.pedometer.main;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * A page of the main screen's day/night pager. mActivity is the activity the page is attached to.
 */
public abstract class BaseActivityFragment extends Fragment {
    public static final int TYPE_DAY_ACTIVITY = 0;
    public static final int TYPE_NIGHT_ACTIVITY = 1;

    protected Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    abstract int getType();
}

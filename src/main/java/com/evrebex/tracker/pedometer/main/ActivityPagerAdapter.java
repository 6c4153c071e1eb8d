/*
 * Pager adapter with exactly two pages: a day fragment at position 0 and a night fragment at
 * position 1, both held from field initialisation onward.
 */
package com.evrebex.tracker.pedometer.main;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ActivityPagerAdapter extends FragmentPagerAdapter {
    /**
     * Both fragments come from getInstance, and getItem hands back these same objects; any
     * position other than 0 or 1 returns null.
     */
    private DayActivityFragment mDayActivityFragment = DayActivityFragment.getInstance();
    private NightActivityFragment mNightActivityFragment = NightActivityFragment.getInstance();

    public ActivityPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public BaseActivityFragment getItem(int position) {
        BaseActivityFragment fragment = null;
        switch (position) {
            case 0:
                fragment = mDayActivityFragment;
                break;

            case 1:
                fragment = mNightActivityFragment;
                break;
        }
        return fragment;
    }
}

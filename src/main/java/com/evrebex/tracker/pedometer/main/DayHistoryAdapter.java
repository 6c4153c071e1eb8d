/*
 * Builds one ActivityFragment for each calendar in the shared day list and keeps a map from
 * position to the live fragment, so the host can read a page or push values into it. getItem and
 * instantiateItem both record the fragment, give it the current load listener and remember
 * position 0 as today's page. destroyItem drops the map entry. updateActivities sends restored
 * values to every cached page whose day matches their collect time.
 */
package com.evrebex.tracker.pedometer.main;

import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.Activities;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class DayHistoryAdapter extends FragmentStatePagerAdapter {

    /**
     * Held by reference, so the host's in-place date shifts change what getItem passes to new
     * pages.
     */
    private List<Calendar> mDataList;

    private ActivityFragment mTodayFragment;

    /**
     * Filled by getItem and instantiateItem, and emptied by destroyItem.
     */
    private HashMap<Integer,ActivityFragment> mActivityFragmentHashMap = new HashMap<>();

    /**
     * Copied into each fragment when it is created or instantiated, so setting it later reaches
     * only pages handled after that.
     */
    private OnActivitiesLoadListener mOnActivitiesLoadListener;

    public DayHistoryAdapter(FragmentManager fm, List<Calendar> dataList) {
        super(fm);
        mDataList = dataList;
    }

    @Override
    public ActivityFragment getItem(int i) {

        // The index travels with the fragment and comes back in onActivitiesLoadFinish, where the
        // host compares it with the current item.
        ActivityFragment fragment = ActivityFragment.newInstance(mDataList.get(i),i);

        if(i == 0)
            mTodayFragment = fragment;
        fragment.setOnActivitiesLoadListener(mOnActivitiesLoadListener);
        mActivityFragmentHashMap.put(i,fragment);
        return fragment;
    }

    public ActivityFragment getTodayActivityFragment(){
        return mTodayFragment;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page the pager restored from its saved state skips getItem, so it is cached here too.
        ActivityFragment fragment = (ActivityFragment) super.instantiateItem(container, position);
        if(position == 0)
            mTodayFragment = fragment;
        fragment.setOnActivitiesLoadListener(mOnActivitiesLoadListener);
        mActivityFragmentHashMap.put(position, fragment);
        return fragment;
    }

    public ActivityFragment getActivityFragment(int index){
        // On a miss, getItem builds a new fragment that is not attached to the pager but is stored
        // in the map.
        return mActivityFragmentHashMap.get(index) != null ? mActivityFragmentHashMap.get(index) : getItem(index);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mActivityFragmentHashMap.remove(position);
    }

    public void setOnActivitiesLoadListener(OnActivitiesLoadListener onActivitiesLoadListener) {
        mOnActivitiesLoadListener = onActivitiesLoadListener;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        try {
            // Exceptions from restoring are printed and not rethrown.
            super.restoreState(state, loader);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void updateActivities (Activities activities) {
        for (int i = 0; i < mDataList.size(); i++) {
            // A zero interval means the same day; the loop checks every entry, and days whose page
            // is not cached get nothing.
            if (Utils.dateInterval(mDataList.get(i).getTimeInMillis(), activities.getCollectTime()) == 0) {
                if (mActivityFragmentHashMap.get(i) != null)
                    mActivityFragmentHashMap.get(i).setActivity(activities);
            }
        }
    }
}

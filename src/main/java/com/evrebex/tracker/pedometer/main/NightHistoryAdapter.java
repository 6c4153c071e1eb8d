/*
 * Builds one SleepQualityFragment per Calendar in the list it is given, for the vertical night
 * pager. It keeps a position-to-fragment map so callers can reach live pages, and a
 * position-to-data map that keeps the sleep list of a destroyed page for reuse when that page is
 * built again. The page 0 fragment is made once, kept, and never destroyed.
 */
package com.evrebex.tracker.pedometer.main;

import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.evrebex.tracker.pedometer.database.SleepQualities;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 做垂直轮换
 */
public class NightHistoryAdapter extends FragmentStatePagerAdapter {
    private List<Calendar> dataList;
    /**
     * Holds the pages created or restored so far; getSleepQualityFragment reads it first.
     */
    private HashMap<Integer, SleepQualityFragment> mSleepQualityFragmentHashMap = new HashMap<Integer, SleepQualityFragment>();
    /**
     * Sleep lists saved from destroyed pages; getItem hands them to the new fragment so it does
     * not have to load them again.
     */
    private HashMap<Integer, List<SleepQualities>> mSleepQualityListHashMap = new HashMap<Integer, List<SleepQualities>>();
    private OnSleepQualitiesLoadListener mOnSleepQualitiesLoadListener;
    private SleepQualityFragment mFirstSleepQualityFragment;

    public void setOnSleepQualitiesLoadListener(OnSleepQualitiesLoadListener onSleepQualitiesLoadListener) {
        mOnSleepQualitiesLoadListener = onSleepQualitiesLoadListener;
    }

    public NightHistoryAdapter(FragmentManager fm, List<Calendar> dataList) {
        super(fm);
        this.dataList = dataList;
    }

    /**
     * Page 0 returns the fragment kept from its first creation. Any other position builds a new
     * fragment for that day, wires the listener, caches it, and passes in a saved sleep list if
     * one exists.
     */
    @Override
    public SleepQualityFragment getItem(int position) {
        SleepQualityFragment fragment;
        if (position == 0 && null != mFirstSleepQualityFragment) {
            fragment = mFirstSleepQualityFragment;
        } else {
            fragment = SleepQualityFragment.newInstance(position, dataList.get(position));
            fragment.setOnSleepQualitiesLoadListener(mOnSleepQualitiesLoadListener);
            mSleepQualityFragmentHashMap.put(position, fragment);
            if (null != mSleepQualityListHashMap.get(position)) {
                fragment.setSleepQualitiesList(mSleepQualityListHashMap.get(position));
            }
            if (position == 0 && null == mFirstSleepQualityFragment) {
                mFirstSleepQualityFragment = fragment;
            }
        }
        return fragment;
    }

    public List<Calendar> getDataList() {
        return dataList;
    }

    public void setDataList(List<Calendar> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Page 0 is never destroyed here, which keeps mFirstSleepQualityFragment valid. Other
        // pages leave the map, but their sleep list is kept.
        if (position != 0) {
            super.destroyItem(container, position, object);
            SleepQualityFragment fragment = (SleepQualityFragment) object;
            mSleepQualityFragmentHashMap.remove(position);
            mSleepQualityListHashMap.put(position, fragment.getSleepQualitiesList());
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page the pager restored from its saved state skips getItem, so it is cached here too.
        SleepQualityFragment fragment = (SleepQualityFragment) super.instantiateItem(container, position);
        fragment.setOnSleepQualitiesLoadListener(mOnSleepQualitiesLoadListener);
        mSleepQualityFragmentHashMap.put(position, fragment);
        return fragment;
    }

    /**
     * Falls back to getItem when a position is not cached, which creates a fragment and records it
     * in the map.
     */
    public SleepQualityFragment getSleepQualityFragment(int position) {
        return mSleepQualityFragmentHashMap.get(position) == null ? getItem(position) : mSleepQualityFragmentHashMap.get(position);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // Restore failures are printed and not rethrown.
        try {
            super.restoreState(state, loader);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

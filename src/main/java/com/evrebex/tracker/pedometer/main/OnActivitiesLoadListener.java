package com.evrebex.tracker.pedometer.main;

import com.evrebex.tracker.pedometer.database.Activities;

import java.util.Calendar;

/**
 * 用于完成从数据库中查出数据后，更新相应游标Fragment中的View，
 * 有时候会因为Fragment进行了横向滑动，而该fragment已经滑动出去了之后才从数据库中查询出数据，在这种情况下
 * 让该Fragment去更新对于View是没有意义的。
 */
public interface OnActivitiesLoadListener {
    /**
     * @param position            查询数据对应Fragment位置
     * @param calendar            对应日期
     * @param dayFromLocalDbCount 对应Activities
     */
    void onActivitiesLoadFinish(int position, Calendar calendar,
                                Activities dayFromLocalDbCount);
}

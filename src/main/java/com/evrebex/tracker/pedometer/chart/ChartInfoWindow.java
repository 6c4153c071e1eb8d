/*
 * A popup showing one Activities record's total steps, distance and calories in three text views
 * found in the given layout. The constructor binds the layout, makes the popup focusable, and
 * reads the stored distance-unit row once. setOverViewDate then formats each value into a
 * localized string, so it must be called after construction and before the values are needed on
 * screen.
 */
package com.evrebex.tracker.pedometer.chart;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.DistanceUnit;
import com.evrebex.tracker.pedometer.database.Unit;

import java.math.BigDecimal;

/**
 * 展示历史趋势中的总步数
 */
public class ChartInfoWindow extends PopupWindow {

    protected TextView mTextViewTotalSteps;
    protected TextView mTextViewTotalCalories;
    protected TextView mTextViewTotalMiles;
    private View mRootView;
    private final Context mContext;
    /**
     * Read once in the constructor, so a unit change made after this window is created is not
     * reflected here.
     */
    private Unit mUnit;

    public ChartInfoWindow(final Context context,
            final View rootView, int width, int height) {
        super(rootView, width, height);
        // 绑定布局
        mRootView = rootView;
        mContext = context;
        setContentView(mRootView);
        setFocusable(true);
        setOutsideTouchable(false);
        // 透明背景
        setBackgroundDrawable(new BitmapDrawable());
        // The text views are looked up in the supplied root view, so that layout must contain all
        // three ids.
        mTextViewTotalSteps = (TextView) mRootView.findViewById(R.id.text_view_total_step);
        mTextViewTotalCalories = (TextView) mRootView.findViewById(R.id.text_view_total_calories);
        mTextViewTotalMiles = (TextView) mRootView.findViewById(R.id.text_view_total_miles);
        mUnit = new Select().from(Unit.class).executeSingle();
    }

    @Override
    public void showAtLocation(final View parent, int gravity, int x,
            int y) {
        super.showAtLocation(parent, gravity, x, y);
    }

    public void setOverViewDate(Activities date) {
        mTextViewTotalSteps.setText(String.format(mContext.getString(R.string.text_view_detail_steps),
                String.valueOf(date.getSteps())));
        
        // Distance is divided by 1000, passed through the unit's getDistanceValue and floored to
        // two decimals. The two branches differ only in the km or mile format string.
        if(mUnit.getEnumDistanceUnit()== DistanceUnit.KM){
            mTextViewTotalMiles.setText(String.format(mContext.getString(R.string.text_view_detail_distance_km),
                    String.valueOf(Utils.getDecimalDouble(mUnit.getDistanceValue(date.getDistance()/1000.0), 2, BigDecimal.ROUND_FLOOR))));
        }else{
            mTextViewTotalMiles.setText(String.format(mContext.getString(R.string.text_view_detail_distance_mi),
                    String.valueOf(Utils.getDecimalDouble(mUnit.getDistanceValue(date.getDistance()/1000.0), 2, BigDecimal.ROUND_FLOOR))));
        }
        
        // Calories are divided by 1000 and floored to one decimal, e.g. 12345 shows as 12.3.
        mTextViewTotalCalories.setText(String.format(mContext.getString(R.string.text_view_detail_calories),
                String.valueOf(Utils.getDecimalDouble(date.getCalories()/1000.0, 1, BigDecimal.ROUND_FLOOR))));
    }

}

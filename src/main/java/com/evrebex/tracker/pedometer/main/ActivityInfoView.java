/*
 * Compound view of three value/label pairs for steps, distance and calories. The XML constructor
 * applies text sizes and color from styled attributes and sets the distance label from the stored
 * Unit row. updateActivityInfo formats new values, and updateDistanceUnit reformats the kept step
 * count after the unit setting changes. getCurrentActivities returns the last stored values as a
 * new Activities.
 */
package com.evrebex.tracker.pedometer.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.DistanceUnit;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.Unit;

import java.text.DecimalFormat;

public class ActivityInfoView extends LinearLayout {
    private static final String TAG = LogUtils.makeLogTag(ActivityInfoView.class);

    private TextView mTextViewSteps,
            mTextViewDistance,
            mTextViewCalories;
    private TextView mTextViewStepsKey,
            mTextViewDistanceKey,
            mTextViewCaloriesKey;

    /**
     * Last values are kept so getCurrentActivities and updateDistanceUnit can work without new
     * input.
     */
    private int mSteps = 0;
    private int mDistance = 0;
    private double mCalories = 0;
    /**
     * Pattern gives two decimals and at least one integer digit, e.g. 0.5 becomes "0.50".
     */
    private DecimalFormat df = new DecimalFormat("#0.00");

    /**
     * The code-only constructor inflates the children but applies no sizes, no color and no
     * distance label.
     */
    public ActivityInfoView(Context context) {
        super(context);
        initView(context);
    }

    public ActivityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.activity_info_view);
        // Defaults of 32 and 18 apply when the layout gives no value for these attributes.
        float textViewKeySize = typedArray.getDimension(R.styleable.activity_info_view_textViewKeySize, 32.0f);

        float textViewValueSize = typedArray.getDimension(R.styleable.activity_info_view_textViewValueSize, 18.0f);

        int color = typedArray.getColor(R.styleable.activity_info_view_activityInfoViewColor, Color.parseColor("#797E83"));
        typedArray.recycle();

        mTextViewSteps.setTextColor(color);
        mTextViewDistance.setTextColor(color);
        mTextViewCalories.setTextColor(color);

        mTextViewSteps.setTextSize(textViewValueSize);
        mTextViewDistance.setTextSize(textViewValueSize);
        mTextViewCalories.setTextSize(textViewValueSize);

        mTextViewCaloriesKey.setTextSize(textViewKeySize);
        mTextViewDistanceKey.setTextSize(textViewKeySize);
        mTextViewStepsKey.setTextSize(textViewKeySize);


        // The first Unit row picks the distance label, read once at construction.
        Unit unit = new Select().from(Unit.class).executeSingle();
        DistanceUnit distanceUnit = unit.getEnumDistanceUnit();
        mTextViewDistanceKey.setText(distanceUnit.getResourceId());
    }

    private void initView(Context context) {

        // Inflating with this view as root attaches the children, which lets the following
        // findViewById calls on this view find them.
        inflate(context, R.layout.layout_activity_info_view, this);
        mTextViewSteps = (TextView) findViewById(R.id.text_view_activity_steps);
        mTextViewCalories = (TextView) findViewById(R.id.text_view_activity_calorie);
        mTextViewDistance = (TextView) findViewById(R.id.text_view_activity_distance);
        mTextViewStepsKey = (TextView) findViewById(R.id.text_view_activity_steps_key);
        mTextViewCaloriesKey = (TextView) findViewById(R.id.text_view_activity_calorie_key);
        mTextViewDistanceKey = (TextView) findViewById(R.id.text_view_activity_distance_key);
    }

    public void updateActivityInfo(double calories, int steps, int distance) {

        mSteps = steps;
        mCalories = calories;
        // Distance is taken from steps and the fixed step length, not from the distance argument;
        // integer division truncates it.
        mDistance = steps * Persons.PERSON_STEP_LENGTH / 1000;
        mTextViewCalories.setText(String.valueOf(Utils.getDecimalDouble(calories / 1000, 1, 3)));
        mTextViewSteps.setText(String.valueOf(steps));

        // The Unit row is read again on each update so the label and value follow the current
        // setting.
        Unit unit = new Select().from(Unit.class).executeSingle();
        DistanceUnit distanceUnit = unit.getEnumDistanceUnit();
        mTextViewDistanceKey.setText(distanceUnit.getResourceId());

        // The cast to long makes the multiplication run in long, so large step counts cannot
        // overflow int; the three divisions scale the result down by 1,000,000 in double
        // arithmetic before the unit conversion.
        double rawDistance = (long) steps * Persons.PERSON_STEP_LENGTH / 100.0 / 1000.00 / 10.0;
        double value = unit.getDistanceValue(rawDistance);
        mTextViewDistance.setText(df.format(Utils.getDecimalDouble(value, 2, 3)));
    }

    public Activities getCurrentActivities() {
        Activities activities = new Activities();
        activities.setSteps(mSteps);
        activities.setDistance(mDistance);
        activities.setCalories(mCalories);
        return activities;
    }

    /**
     * Uses the same formula as updateActivityInfo but with the stored step count, so only the unit
     * changes.
     */
    public void updateDistanceUnit() {
        Unit unit = new Select().from(Unit.class).executeSingle();
        DistanceUnit distanceUnit = unit.getEnumDistanceUnit();
        mTextViewDistanceKey.setText(distanceUnit.getResourceId());
        double rawDistance = (long) mSteps * Persons.PERSON_STEP_LENGTH / 100.0 / 1000.00 / 10.00;
        double value = unit.getDistanceValue(rawDistance);
        mTextViewDistance.setText(df.format(Utils.getDecimalDouble(value, 2, 3)));
    }

}

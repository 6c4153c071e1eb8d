package com.evrebex.tracker.pedometer.wheel;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.PopupWindow;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.user.profile.onDatePickListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Popup with year, month and day wheels; reports the chosen date through onDatePickListener.
 */
public class DatePickerWindow extends PopupWindow implements View.OnClickListener {

    private View mRootView;

    private Calendar mCalendarSelected;
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private onDatePickListener onDatePickListener;
    private boolean wheelScrolled = false;

    public DatePickerWindow(Context context, Date date, View view ) {
        super(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mRootView = view;

        mRootView.findViewById(R.id.button_picker_cancel).setOnClickListener(this);
        mRootView.findViewById(R.id.button_picker_ok).setOnClickListener(this);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Wheels must exist before updateStatus reads them, and mCalendarSelected is set here so
        // OK works before any scroll.
        initWheelByType(calendar);
        updateStatus();

        setContentView(mRootView);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background drawable is set so that outside touches can dismiss the popup.
        setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Init wheels by type.
     * @param calendar the Calendar instance that designed to initialize the Date Picker.
     */
    private void initWheelByType(Calendar calendar) {
        // Year wheel shows 1900 to this year, and the index is the offset from 1900, e.g. 1990 is
        // index 90.
        initNumberwheel(R.id.date_picker_year, calendar.get(Calendar.YEAR) - 1900, 1900,
                Calendar.getInstance().get(Calendar.YEAR), false);
        // Month wheel shows 1 to 12, while the index is Calendar's zero-based month, so index 0
        // shows 1 for January.
        initNumberwheel(R.id.date_picker_month, calendar.get(Calendar.MONTH), 1, 12, false);
        // Day wheel length comes from the initial date's month, and the index is day minus 1.
        initNumberwheel(R.id.date_picker_day, calendar.get(Calendar.DAY_OF_MONTH) - 1, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH),
                false);
    }

    /**
     * Init the wheel that filled with the integer number.
     * @param id ID of the wheel.
     * @param index Start index.
     * @param minNum Min number.
     * @param maxNum Max number
     * @param recycle Cycle mode.
     */
    private void initNumberwheel(int id, int index, int minNum, int maxNum, boolean recycle) {
        WheelView view = getWheel(id);

        view.setAdapter(new NumericWheelAdapter(minNum, maxNum));
        view.setCurrentItem(index);
        view.addChangingListener(changedListener);
        view.addScrollingListener(scrolledListener);
        view.setCyclic(recycle);
        view.setInterpolator(new AnticipateOvershootInterpolator());
    }
    /**
     * Init the wheel that filled with a string array.
     * @param id ID of the wheel.
     * @param index Start index.
     * @param recycle Cycle mode.
     */
    private void initArrayWheel(int id, int index, String[] array, boolean recycle) {
        WheelView view = getWheel(id);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);

        view.setAdapter(new ArrayWheelAdapter<String>(array));
        view.setCurrentItem(index);
        view.addChangingListener(changedListener);
        view.addScrollingListener(scrolledListener);
        view.setCyclic(recycle);
        view.setInterpolator(new AnticipateOvershootInterpolator());
    }

    /**
     * Obtain wheel by its id.
     * @param id ID of the wanted wheel.
     * @return the WheelView instance; if not found, return null.
     */
    private WheelView getWheel(int id)
    {
        return (WheelView)mRootView.findViewById(id);
    }

    /**
     * update the parameters of the picker manually.
     */
    private void updateStatus()
    {
            // The month index is used directly as Calendar's zero-based month.
            int month = getWheel(R.id.date_picker_month).getCurrentItem();
            int year = getWheel(R.id.date_picker_year).getCurrentItem() + 1900;
            int day = getWheel(R.id.date_picker_day).getCurrentItem() + 1;
            mCalendarSelected = Calendar.getInstance();
            // Only the date fields are set; the time of day stays at the current time.
            mCalendarSelected.set(year, month, day);
    }

    /**
     * The scrolled listener for wheels.
     */
    OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
        public void onScrollingStarted(WheelView wheel) {
            // While dragging, changed events are ignored, and the state is refreshed once the
            // scroll ends.
            wheelScrolled = true;
        }
        public void onScrollingFinished(WheelView wheel) {
            wheelScrolled = false;
            // When the month or year changes, the day wheel is rebuilt for that month's length, and
            // the selected day is clamped to it. For example, the 31st moved to February 2014
            // becomes the 28th, index 27.
            if(wheel.getId() == R.id.date_picker_month || wheel.getId() == R.id.date_picker_year) {
                Calendar pickedMonth = Calendar.getInstance();
                pickedMonth.set(getWheel(R.id.date_picker_year).getCurrentItem() + 1900,
                        getWheel(R.id.date_picker_month).getCurrentItem(), 1);
                int maxdayOfMonth = pickedMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
                int currentSelectedDay = getWheel(R.id.date_picker_day).getCurrentItem() + 1;

                if (maxdayOfMonth >= currentSelectedDay) {
                    initNumberwheel(R.id.date_picker_day, currentSelectedDay - 1
                            , 1, pickedMonth.getActualMaximum(Calendar.DAY_OF_MONTH), true);
                } else {
                    initNumberwheel(R.id.date_picker_day, maxdayOfMonth - 1
                           ,1, pickedMonth.getActualMaximum(Calendar.DAY_OF_MONTH), true);
                }
            }
            updateStatus();
        }
    };

    /**
     * The changed listener for wheels.
     */
    private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Changes not caused by a drag, such as setCurrentItem, update the selection at once.
            if (!wheelScrolled) {
                updateStatus();
            }
        }
    };

    /**
     * The method that works like the showAtLocation() in PopupWindow
     * @param parent The parent view.
     * @param gravity The gravity policy;
     * @param x offset x
     * @param y offset y
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * Setter method of the listener.
     * @param datePickerListener the implemented DataPickerListener.
     */
    public void setOnDatePickListener(onDatePickListener datePickerListener) {
        this.onDatePickListener = datePickerListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_picker_ok:
                if(onDatePickListener != null){
                    onDatePickListener.onDatePickFinish(mCalendarSelected.getTime(),
                            mSimpleDateFormat.format(mCalendarSelected.getTime()));
                }
                // Dismissed whether or not a listener is set.
                dismiss();
                break;
            case R.id.button_picker_cancel:
                dismiss();
                break;
        }
    }
}

package com.evrebex.tracker.pedometer.wheel;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.user.profile.onUserInfoPickListener;

/**
 * Single-wheel popup picking either a number range or an array entry; OK reports the result
 * through onUserInfoPickListener.
 */
public class UserInfoPickerWindow extends PopupWindow implements View.OnClickListener{
    public static final int PICKER_TYPE_NUMBER = 1;
    public static final int PICKER_TYPE_ARRAY = 2;
    private View mRootView;

    private int mPickerType;
    private int mStart;
    private int mUserInfo;
    private TextView mTextViewTitle;
    private onUserInfoPickListener mUserInfoListener;
    private boolean wheelScrolled = false;

    /**
     * title is a string resource id, and startPosition is the wheel index, not the value.
     */
    public UserInfoPickerWindow(int title, int type, int start, int max, String[] array
            ,int startPosition, View view ) {
        super(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mRootView = view;
        mPickerType = type;
        mStart = start;

        mTextViewTitle = (TextView)mRootView.findViewById(R.id.text_view_picker_title);
        mTextViewTitle.setText(title);
        mRootView.findViewById(R.id.button_picker_cancel).setOnClickListener(this);
        mRootView.findViewById(R.id.button_picker_ok).setOnClickListener(this);

        initWheelByType(start, max, startPosition, array);
        updateStatus();

        setContentView(mRootView);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Init wheels by type.
     * @param start Min value.
     * @param max max value.
     * @param startPosition start position.
     */
    private void initWheelByType(int start, int max, int startPosition, String[] array) {
        // Types other than the two constants leave the wheel unconfigured.
        switch (mPickerType) {
            case PICKER_TYPE_NUMBER:
                // Number wheel runs from start to max, so startPosition 0 selects start.
                initNumberwheel(R.id.wheel_number1, startPosition, start, max, false);
                break;
            case PICKER_TYPE_ARRAY:
                // For the array type the reported value is index + start, so pass start 0 to
                // receive the array index.
                initArrayWheel(R.id.wheel_number1, startPosition, array, false);
                break;

        }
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
        // Turns the index back into a value, e.g. start 30 and index 20 give 50.
        mUserInfo = getWheel(R.id.wheel_number1).getCurrentItem() + mStart;
    }

    /**
     * The scrolled listener for wheels.
     */
    OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
        public void onScrollingStarted(WheelView wheel) {
            wheelScrolled = true;
        }
        public void onScrollingFinished(WheelView wheel) {
            wheelScrolled = false;
            updateStatus();
        }
    };

    /**
     * The changed listener for wheels.
     */
    private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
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
     * @param onUserInfoPickListener the implemented DataPickerListener.
     */
    public void setOnDataPickerListener(onUserInfoPickListener onUserInfoPickListener) {
        this.mUserInfoListener = onUserInfoPickListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_picker_ok:
                if(mUserInfoListener != null){
                    // Falls through to the cancel case so OK also dismisses the popup.
                    mUserInfoListener.onDataPickFinish(mUserInfo, 0);
                }
            case R.id.button_picker_cancel:
                dismiss();
                break;
        }
    }
}

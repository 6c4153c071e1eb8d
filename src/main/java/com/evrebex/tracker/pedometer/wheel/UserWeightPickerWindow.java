/*
 * Shows a bottom-style popup with two numeric wheels, the first for the whole part and the second
 * for one decimal digit, and turns their positions into a weight. Wheel listeners recompute the
 * weight into a field, and the OK button hands that stored value to the registered listener before
 * dismissing. The weight is computed once at construction, so pressing OK without touching a wheel
 * still reports the initial selection.
 */
package com.evrebex.tracker.pedometer.wheel;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.user.profile.onUserInfoPickListener;

import java.math.BigDecimal;

/**
 * The type User weight picker window.
 */
public class UserWeightPickerWindow extends PopupWindow implements View.OnClickListener {

    private View mRootView;

    /**
     * Offset added to the first wheel's item index to get the actual whole number, because the
     * wheel reports a position rather than a value.
     */
    private int minStart = 0;

    /**
     * Last computed weight; only updateStatus writes it, and the OK handler reads it.
     */
    private double mWeight;

    //滚动中标识
    private boolean wheelScrolled = false;

    private onUserInfoPickListener mUserInfoListener;

    /**
     * Instantiates a new Picker window.
     *
     * @param min1     the min 1
     * @param max1     the max 1
     * @param position the position
     * @param spot     the spot
     * @param rootView the root view
     */
    public UserWeightPickerWindow(int min1, int max1, int position, int spot, View rootView) {
        super(rootView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        mRootView = rootView;
        minStart = min1;
        mRootView.findViewById(R.id.button_picker_cancel).setOnClickListener(this);
        mRootView.findViewById(R.id.button_picker_ok).setOnClickListener(this);

        // The second wheel always spans 0 to 9, so its index equals the decimal digit; position
        // and spot are indices, not values.
        initWheelByType(min1, max1, position, 0, 9, spot);
        // Fills mWeight before any user interaction so a direct OK press reports the starting
        // values.
        updateStatus();

        setContentView(mRootView);
        setFocusable(true);
        setOutsideTouchable(true);
        // A non-null background lets outside touches dismiss the popup.
        setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * 根据类型初始化轮子
     * @param min1
     * @param max1
     * @param position
     * @param min2
     * @param max2
     * @param spot
     */
    private void initWheelByType(int min1, int max1, int position, int min2, int max2, int spot) {
        initNumberwheel(R.id.wheel_number1, position, min1, max1, false);
        // Only the decimal wheel is cyclic, so scrolling past 9 wraps to 0 without changing the
        // whole part.
        initNumberwheel(R.id.wheel_number2, spot, min2, max2, true);
    }

    /**
     * 初始化数字的轮子
     * @param id
     * @param position
     * @param min
     * @param max
     * @param recyclable
     */
    private void initNumberwheel(int id, int position, int min, int max, boolean recyclable) {
        WheelView view = getWheel(id);
        view.setAdapter(new NumericWheelAdapter(min, max));
        view.setCurrentItem(position);
        view.addChangingListener(changedListener);
        view.addScrollingListener(scrolledListener);
        view.setCyclic(recyclable);
        view.setInterpolator(new AnticipateOvershootInterpolator());
    }

    /**
     * 初始化字符串内容的轮子
     * @param id
     * @param position
     * @param strings
     * @param recyclable
     */
    private void initArrayWheel(int id, int position, String[] strings, boolean recyclable) {
        WheelView view = getWheel(id);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The width is set to wrap the text before the adapter is attached.
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);
        view.setAdapter(new ArrayWheelAdapter<String>(strings));
        view.setCurrentItem(position);
        view.addChangingListener(changedListener);
        view.addScrollingListener(scrolledListener);
        view.setCyclic(recyclable);
        view.setInterpolator(new AnticipateOvershootInterpolator());
    }

    private WheelView getWheel(int id) {
        return (WheelView) mRootView.findViewById(id);
    }

    /**
     * 检测滚轮状态的监听器
     */
    OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
            wheelScrolled = true;
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            wheelScrolled = false;
            // One recompute at the end of a scroll covers every change skipped while scrolling.
            updateStatus();
        }
    };

    /**
     * 检测滚轮数字变化的监听器
     */
    private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Changes made without a scroll in progress update immediately.
            if (!wheelScrolled) {
                updateStatus();
            }
        }
    };

    private void updateStatus() {
        // For example, with min1 = 30 and the first wheel at index 35, number1 is 65.
        int number1 = getWheel(R.id.wheel_number1).getCurrentItem() + minStart;
        int number2 = getWheel(R.id.wheel_number2).getCurrentItem();

        // Joining the parts as text, e.g. "65" + "." + "7", yields 65.7 without floating-point
        // arithmetic; keepDecimal then rounds half up to one place.
        mWeight = Utils.keepDecimal(Double.parseDouble(number1 + "." +number2), 1, BigDecimal.ROUND_HALF_UP);
    }

    public void setOnDataPickerListener(onUserInfoPickListener listener) {
        mUserInfoListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_picker_cancel:dismiss();
                break;

            case R.id.button_picker_ok: {
                if (mUserInfoListener != null) {
                    // The listener receives a fixed first argument of 0 and the weight; with no
                    // listener the popup just closes.
                    mUserInfoListener.onDataPickFinish(0, mWeight);
                }
                dismiss();
            }
            break;
            default:
                break;
        }
    }

}

/*
 * A title bar made of a left button, a center text and a right button, inflated from a layout into
 * this RelativeLayout. The XML constructor reads the title_bar styleable attributes (visibility,
 * text and icon of each button, plus the center text) and applies them after initView has located
 * the child views, while the one-argument constructor only inflates. The view is its own click
 * listener and forwards a click on each button to the matching optional callback. Setters and
 * getters let callers change visibility or text later, or reach the buttons directly.
 */
package com.evrebex.tracker.pedometer.user;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.Utils;

public class TitleBarView extends RelativeLayout implements View.OnClickListener {

    private TextView mTextViewCenter;

    private Button   mButtonLeft;

    private Button   mButtonRight;

    /**
     * Null until set; onClick checks for null, so clicks on the left button do nothing without a
     * listener.
     */
    private onLeftButtonClickListener mOnLeftButtonClickListener;

    private onRightButtonClickListener mOnRightButtonClickListener;

    private void initView(Context context) {

        // Inflating with this view as the root attaches the layout's children here, which is what
        // lets the findViewById calls below find them.
        inflate(context, R.layout.layout_title_bar_view, this);

        mButtonLeft = (Button) findViewById(R.id.button_left);
        // Both buttons report to this.onClick, which tells them apart by view id.
        mButtonLeft.setOnClickListener(this);

        mButtonRight = (Button) findViewById(R.id.button_right);
        mButtonRight.setOnClickListener(this);

        mTextViewCenter = (TextView) findViewById(R.id.text_view_center);

    }

    public TitleBarView(Context context) {
        super(context);
        initView(context);
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The indices below are positions in R.styleable.title_bar.
        TypedArray titleBarAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.title_bar);

        // The default of true makes a button visible when its attribute is absent.
        boolean left_button_visible = titleBarAttrs.getBoolean(
                R.styleable.title_bar_tb_a_left_visible, true);
        boolean right_button_visible = titleBarAttrs.getBoolean(
                R.styleable.title_bar_tb_b_right_visible, true);
        String left_button_text = Utils.getResourceString(context,
                titleBarAttrs, R.styleable.title_bar_tb_c_left_text);
        String right_button_text = Utils.getResourceString(context,
                titleBarAttrs, R.styleable.title_bar_tb_d_right_text);
        String center_text = Utils.getResourceString(context, titleBarAttrs,
                R.styleable.title_bar_tb_g_center_text);
        // getResourceId returns the given default when no icon is set, so -1 stands for no icon in
        // the checks below.
        int leftButtonResId = titleBarAttrs.getResourceId(
                R.styleable.title_bar_tb_e_left_icon, -1);
        int rightButtonResId = titleBarAttrs.getResourceId(
                R.styleable.title_bar_tb_f_right_icon, -1);

        // All values were copied into locals first, because the TypedArray must not be read after
        // recycle.
        titleBarAttrs.recycle();
        // initView assigns the button and text fields, so it has to run before any of them are
        // configured below.
        initView(context);

        setButtonVisibility(mButtonLeft, left_button_visible);
        mButtonLeft.setText(left_button_text);
        if (leftButtonResId != -1) {
            Drawable drawable = getResources()
                    .getDrawable(leftButtonResId);
            // setCompoundDrawables draws using the drawable's own bounds, so they are set here to
            // its minimum width and height.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            mButtonLeft.setCompoundDrawables(drawable, null, null,
                    null);
        }

        setButtonVisibility(mButtonRight, right_button_visible);
        mButtonRight.setText(right_button_text);
        if (rightButtonResId != -1) {
            Drawable drawable_rightbtn = getResources()
                    .getDrawable(rightButtonResId);
            drawable_rightbtn.setBounds(0, 0,
                    drawable_rightbtn.getMinimumWidth(),
                    drawable_rightbtn.getMinimumHeight());
            // The right icon goes in the right-hand slot, after the text, while the left icon
            // above sits before the text.
            mButtonRight.setCompoundDrawables(null, null,
                    drawable_rightbtn, null);
        }

        mTextViewCenter.setText(center_text);

    }

    public onLeftButtonClickListener getOnLeftButtonClickListener() {
        return mOnLeftButtonClickListener;
    }

    public void setOnLeftButtonClickListener(
            onLeftButtonClickListener onButtonClickListener) {
        this.mOnLeftButtonClickListener = onButtonClickListener;
    }

    public onRightButtonClickListener getOnRightButtonClickListener() {
        return mOnRightButtonClickListener;
    }

    public void setOnRightButtonClickListener(
            onRightButtonClickListener onRightButtonClickListener) {
        this.mOnRightButtonClickListener = onRightButtonClickListener;
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden button's space in the layout, so its siblings
     * stay where they were.
     */
    private void setButtonVisibility(Button button, boolean visible) {

        if (visible)
            button.setVisibility(View.VISIBLE);
        else
            button.setVisibility(View.INVISIBLE);

    }

    /**
     * on ButtonClick
     *
     * @see #setOnLeftButtonClickListener(onLeftButtonClickListener)
     *
     */
    public interface onLeftButtonClickListener {
        /**
         * Implement to handle button click.
         *
         * @param v
         *            view.
         */
        void onLeftButtonClick(View v);
    }

    /**
     * on ButtonClick
     *
     * @see #setOnRightButtonClickListener(onRightButtonClickListener)
     *
     */
    public interface onRightButtonClickListener {
        /**
         * Implement to handle button click.
         *
         * @param v
         *            view.
         */
        void onRightButtonClick(View v);
    }

    @Override
    public void onClick(View v) {

        // Ids other than the two buttons fall through and are ignored.
        switch (v.getId()) {
            case R.id.button_left:
                if (mOnLeftButtonClickListener != null)
                    mOnLeftButtonClickListener.onLeftButtonClick(v);
                break;

            case R.id.button_right:
                if (mOnRightButtonClickListener != null)
                    mOnRightButtonClickListener.onRightButtonClick(v);
                break;
        }
    }

    /**
     * Takes a View visibility constant such as GONE directly, unlike setButtonVisibility, which
     * only picks between VISIBLE and INVISIBLE.
     */
    public void setLeftButtonVisible(int visible)
    {
        mButtonLeft.setVisibility(visible);
    }

    public void setRightButtonVisible(int visible)
    {
        mButtonRight.setVisibility(visible);
    }

    /**
     * Returns the live child button; giving it a new OnClickListener replaces this view, so the
     * left-button callback would no longer fire.
     */
    public Button getLeftButton()
    {
        return mButtonLeft;
    }

    public Button getRightButton()
    {
        return mButtonRight;
    }

    public void setCenterText(String text)
    {
        mTextViewCenter.setText(text);
    }
}

/*
 * A compound view that shows a title and, below it, either a detail text or a male/female radio
 * group, chosen by the is_gender XML attribute. The two-argument constructor inflates the layout
 * and then applies the title, detail text, text sizes and colour from the person_info attributes.
 * The one-argument constructor only inflates, so the layout's own values remain. mGender follows
 * the radio group through onCheckedChanged, and setGender checks the matching button, which
 * updates mGender through that listener.
 */
package com.evrebex.tracker.pedometer.user.profile;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.Utils;

/**
 * 用户信息View
 */
public class PersonInfoView extends RelativeLayout implements RadioGroup.OnCheckedChangeListener {

    /**
     * 具体数值设定
     */
    private TextView mTextViewDetail;
    /**
     * 显示的标题
     */
    private TextView mTextViewTitle;
    /**
     * 性别选择的Radio Group
     */
    private RadioGroup mRadioGroupGender;
    /**
     * 性别选择的二个Radio Button
     */
    private RadioButton mRadioButtonMale, mRadioButtonFemale;
    /**
     * 性别
     */
    private int mGender = 1;

    public PersonInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout must be inflated first so the views exist before the attributes are applied
        // to them.
        initView(context);

        TypedArray typeArray = context.obtainStyledAttributes(attrs,
                R.styleable.person_info);
        // Sizes are read in pixels; the defaults are in sp.
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // The defaults are 20 sp and 25 sp converted to pixels; with scaledDensity 2.0 they become
        // 40 px and 50 px.
        float titleTextDimen = typeArray.getDimension(R.styleable.person_info_title_text_size, 20 * scaledDensity);
        float detailTextDimen = typeArray.getDimension(R.styleable.person_info_detail_text_size, 25 * scaledDensity);
        String titleText = Utils.getResourceString(context, typeArray, R.styleable.person_info_title);
        String detailText = Utils.getResourceString(context, typeArray, R.styleable.person_info_detail);
        int detailTextColor = typeArray.getColor(R.styleable.person_info_detail_color, Color.WHITE);
        // Without the attribute the view shows the detail text and hides the radio group.
        boolean isSetGender = typeArray.getBoolean(R.styleable.person_info_is_gender, false);
        if (isSetGender) {
            mRadioGroupGender.setVisibility(View.VISIBLE);
            mTextViewDetail.setVisibility(View.GONE);
        } else {
            mRadioGroupGender.setVisibility(View.GONE);
            mTextViewDetail.setVisibility(View.VISIBLE);
        }
        // COMPLEX_UNIT_PX is used because the sizes are already in pixels; passing them as sp
        // would scale them a second time.
        mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextDimen);
        mTextViewTitle.setText(titleText);
        mTextViewDetail.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailTextDimen);
        mTextViewDetail.setText(detailText);
        mTextViewDetail.setTextColor(detailTextColor);
        // The attribute array is recycled only after its last read.
        typeArray.recycle();
    }

    public PersonInfoView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * 初始化View
     */
    private void initView(Context context) {
        inflate(context, R.layout.layout_person_info, this);
        mTextViewTitle = (TextView) findViewById(R.id.text_view_person_info_title);
        mTextViewDetail = (TextView) findViewById(R.id.text_view_person_info_detail);

        mRadioGroupGender = (RadioGroup) findViewById(R.id.radio_group_gender);
        mRadioGroupGender.setOnCheckedChangeListener(this);
        mRadioButtonMale = (RadioButton) findViewById(R.id.radio_button_male);
        mRadioButtonFemale = (RadioButton) findViewById(R.id.radio_button_female);
    }

    /**
     * 获取title
     *
     * @return 显示标题
     */
    public TextView getTextViewTitle() {
        return mTextViewTitle;
    }

    /**
     * 获取显示具体信息的Text
     *
     * @return 显示细节
     */
    public TextView getTextViewDetail() {
        return mTextViewDetail;
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The id is read from the group, not from checkedId. Ids other than the two buttons, such
        // as -1 when the selection is cleared, leave mGender as it was.
        switch (group.getCheckedRadioButtonId()) {
            case R.id.radio_button_male:
                mGender = 1;
                break;
            case R.id.radio_button_female:
                mGender = 0;
                break;
        }
    }

    public int getGender() {
        return mGender;
    }

    /**
     * 设置性别
     *
     * @param gender 性别，1 为男，0 为女
     */
    public void setGender(int gender) {
        // Only 1 and 0 are handled; any other value leaves the buttons and mGender unchanged.
        switch (gender) {
            case 1:
                mRadioButtonMale.setChecked(true);
                mRadioButtonFemale.setChecked(false);
                break;
            case 0:
                mRadioButtonMale.setChecked(false);
                mRadioButtonFemale.setChecked(true);
                break;
        }
    }
}

package com.evrebex.tracker.pedometer.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.Utils;

/**********************************************************************
 * 文 件 名: SettingTextView .java
 * 描    述: 设置界面单个TextView显示的类，用于显示设置信息
 **********************************************************************/
public class SettingTextView extends RelativeLayout {
    //文字显示内容
    private TextView mTextViewContent;
    //上下的分割线
    private View mViewDriverLineUp;
    private View mViewDriverLineDown;
    //显示箭头详细信息的TextView
    private TextView mTextViewDetailRight;
    //右边的箭头
    private ImageView mImageViewArrowRight;

    /***********************************************************************
     * 名     称: SettingTextView
     * 功     能: SettingTextView的构造方法
     * 参     数:  Context context
     * 返     回:  null
     ***********************************************************************/
    public SettingTextView(Context context) {
        super(context);
        // Instances built in code get no attributes, so the label, dividers and arrow keep their
        // layout defaults.
        initView(context);
    }//end of SettingTextView()构造方法

    /***********************************************************************
     * 名     称: SettingTextView
     * 功     能: SettingTextView有参数的构造方法
     * 参     数: Context context, AttributeSet attrs
     * 返     回: null
     ***********************************************************************/
    public SettingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 holds the label, 1 the upper divider, 2 the lower divider and 3 the right arrow.
        // A missing flag defaults to visible.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.setting_text_view);
        // initView must run before any attribute is applied, because it creates the child views
        // those attributes target.
        initView(context);
        mTextViewContent.setText(Utils.getResourceString(context, typedArray, R.styleable.setting_text_view_stv_a_text));
        //显示上面的下面的分割线：
        setViewVisible(mViewDriverLineDown, typedArray.getBoolean(R.styleable.setting_text_view_stv_c_line_down_visible, true));
        setViewVisible(mViewDriverLineUp, typedArray.getBoolean(R.styleable.setting_text_view_stv_b_line_up_visible, true));
        //设置右边的箭头是否可见
        setViewVisible(mImageViewArrowRight, typedArray.getBoolean(R.styleable.setting_text_view_stv_d_arrow_visible, true));
        // The array is recycled only after all four attributes have been read.
        typedArray.recycle();
    }

    /**********************************************************************
     * 名    称: setViewVisible
     * 功    能: 设置view是否可见
     * 参    数: View view, boolean isVisible
     * 返    回: null
     **********************************************************************/
    private void setViewVisible(View view, boolean isVisible) {
        if (isVisible) {
            view.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the space of a hidden divider or arrow. Rows then
            // keep the same height and alignment whether or not the part is shown.
            view.setVisibility(View.INVISIBLE);
        }
    }//end of setViewVisible()方法

    /***********************************************************************
     * 名     称: SettingTextView
     * 功     能: SettingTextView有参数的构造方法
     * 参     数: Context context, AttributeSet attrs, int defStyle
     * 返     回: null
     ***********************************************************************/
    public SettingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**********************************************************************
     * 名    称: initView
     * 功    能: 初始化View的方法
     * 参    数: 　Context context
     * 返    回: 　null
     **********************************************************************/
    private void initView(Context context) {
        // Inflating with this view as root adds the layout's children directly into this
        // RelativeLayout. The lookups below must come after this call.
        inflate(context, R.layout.layout_setting_text_view, this);
        mTextViewContent = (TextView) findViewById(R.id.text_view_setting_text);
        mViewDriverLineUp = findViewById(R.id.driver_line_up);
        mViewDriverLineDown = findViewById(R.id.driver_line_down);
        mTextViewDetailRight = (TextView) findViewById(R.id.text_view_detail_right);
        mImageViewArrowRight = (ImageView) findViewById(R.id.image_view_right_arrow);
    }//end of initView()方法

    /**********************************************************************
     * 名    称: setTextViewDetailRight
     * 功    能: 设置右边详细文字的信息
     * 参    数: String text
     * 返    回: null
     **********************************************************************/
    public void setTextViewDetailRight(String text) {
        mTextViewDetailRight.setText(text);
    }//end of setTextViewDetailRight()方法

    /**********************************************************************
     * 名    称: setContentText
     * 功    能: 设置TextView显示的内容
     * 参    数: String text
     * 返    回: null
     **********************************************************************/
    public void setContentText(String text) {
        mTextViewContent.setText(text);
    }//end of setContentText()
}

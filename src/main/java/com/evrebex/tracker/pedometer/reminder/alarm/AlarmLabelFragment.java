/*
 * Lets the user edit an alarm's label in a text field. The opening page sets the alarm and an
 * optional OnAlarmEditFinish listener before the view is created, since onCreateView reads the
 * label right away. The keyboard's done action writes the text into the alarm, reports it as an
 * edit and pops the page; leaving through the back key or the title bar hides the keyboard and
 * pops without changing the label.
 */
package com.evrebex.tracker.pedometer.reminder.alarm;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.database.Alarm;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

/**
 * 闹钟标签界面
 */
public class AlarmLabelFragment extends BaseStackFragment
        implements TitleBarView.onLeftButtonClickListener {
    // 标题栏
    private TitleBarView mTitleBarAlarmLabel;
    // 文本编辑器
    private EditText mEditText;
    // 当前编辑闹钟
    private Alarm mAlarm;
    // 输入管理器
    private InputMethodManager mInputMethodManager;
    // 闹钟编辑监听器
    private OnAlarmEditFinish mAlarmEditListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm_label, null);
        // 标题栏
        mTitleBarAlarmLabel = (TitleBarView) view.findViewById(R.id.title_bar_alarm_label);
        // 设置左边监听器
        mTitleBarAlarmLabel.setOnLeftButtonClickListener(this);
        // 标签文本编辑器
        mEditText = (EditText) view.findViewById(R.id.edit_text_label);
        mEditText.setText(mAlarm.getLabel());
        // 文本编辑器
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions pass through untouched. The listener is always told
                // EDIT_TYPE_EDIT, even when the parent page is adding a new alarm.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // 激活Activity，隐藏输入法
                    if (mActivity != null && mActivity.getCurrentFocus() != null) {
                        // 隐藏输入键盘
                        mInputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    // 修改闹钟标签
                    mAlarm.setLabel(mEditText.getText().toString());
                    if (mAlarmEditListener != null) {
                        mAlarmEditListener.onEditFinish(AddOrEditAlarmFragment.EDIT_TYPE_EDIT, mAlarm);
                    }
                    // 返回上一层
                    mActivity.popFragments();
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // for it still runs.
                return false;
            }
        });
        // 获取输入管理器
        mInputMethodManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return view;
    }

    @Override
    public void onLeftButtonClick(View view) {
        goBack();
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        // Returning true reports the back key as handled by this page.
        return true;
    }
    //返回上一层
    private void goBack() {
        // 激活Activity，隐藏输入法
        if (mActivity != null && mActivity.getCurrentFocus() != null) {
            // 隐藏输入键盘
            mInputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        mActivity.popFragments();
    }

    public void setAlarms(Alarm alarm) {
        mAlarm = alarm;
    }

    public void setAlarmEditListener(OnAlarmEditFinish alarmEditListener) {
        this.mAlarmEditListener = alarmEditListener;
    }
}

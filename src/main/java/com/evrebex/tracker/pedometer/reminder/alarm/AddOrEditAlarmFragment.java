/*
 * Edits one alarm's time, repeat days and label, then sends it to the connected pedometer and
 * saves it once the device answers. The caller picks the alarm and the add or edit mode through
 * newInstance before the page is shown, and onCreateView copies that alarm into the wheel and the
 * two setting rows. Repeat and label editing happen on child pages that get the same Alarm and
 * report back through onEditFinish. Saving takes two steps: onRightButtonClick writes a command,
 * and the listener registered between onResume and onPause finishes the job when the device's
 * SET_ALARM event arrives.
 */
package com.evrebex.tracker.pedometer.reminder.alarm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.DataHandleCompleteListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerCommandFactory;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEvent;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEventType;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.database.Alarm;
import com.evrebex.tracker.pedometer.reminder.reminder.WeekRepeatItem;
import com.evrebex.tracker.pedometer.settings.SettingTextView;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;
import com.evrebex.tracker.pedometer.wheel.HourMinuteWheelView;

import java.util.List;

public class AddOrEditAlarmFragment extends BaseStackFragment implements
        TitleBarView.onLeftButtonClickListener, TitleBarView.onRightButtonClickListener,
        View.OnClickListener, OnAlarmEditFinish {
    /**
     * Mode values for newInstance; any value other than EDIT_TYPE_ADD is treated as an edit by
     * onResume and onRightButtonClick.
     */
    public static final int EDIT_TYPE_ADD = 1;
    public static final int EDIT_TYPE_EDIT = 2;

    // 单例实例
    private static AddOrEditAlarmFragment sInstance = null;
    // 标题栏
    private TitleBarView mVibrateTitleBarView;
    // 时钟视图
    private HourMinuteWheelView mHourMinuteWheelView;
    // 标签设置项
    private SettingTextView mSettingTextViewLabel;
    // 重复设置项
    private SettingTextView mSettingTextViewRepeat;
    // 当前编辑闹钟
    private Alarm mAlarm;
    //当前编辑类型
    private int mEditType;
    // 闹钟编辑监听器
    private OnAlarmEditFinish mAlarmEditListener;

    /**
     * 获取单例并设置编辑类型与待编辑闹钟
     * @param editType 编辑类型
     * @param alarm 待编辑闹钟
     * @return
     */
    public static AddOrEditAlarmFragment newInstance(int editType, Alarm alarm) {
        // Reuses the one live instance while it exists, but the alarm and mode are overwritten on
        // every call, so the latest caller's values win.
        if (sInstance == null) {
            sInstance = new AddOrEditAlarmFragment();

        }
        sInstance.setAlarmToEdit(alarm);
        sInstance.setEditType(editType);
        return sInstance;
    }

    public void setAlarmToEdit(Alarm alarmToEdit) {
        this.mAlarm = alarmToEdit;
    }

    public int getEditType() {
        return mEditType;
    }

    public void setEditType(int editType) {
        this.mEditType = editType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared instance goes with its page, so it keeps no destroyed activity alive.
        sInstance = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fillAlarmView reads mAlarm right after inflation, so a non-null alarm must be supplied
        // through newInstance or setAlarmToEdit before the view is created.
        View view = inflater.inflate(R.layout.fragment_add_or_edit_vibrate, null, false);

        // 获取时钟视图
        mHourMinuteWheelView = (HourMinuteWheelView) view.findViewById(R.id.hour_minute_wheel_view);

        // 目标编辑标题栏
        mVibrateTitleBarView = (TitleBarView) view.findViewById(R.id.title_bar_vibrate_edit);
        mVibrateTitleBarView.setOnLeftButtonClickListener(this);
        mVibrateTitleBarView.setOnRightButtonClickListener(this);

        // 初始化重复的文本框
        mSettingTextViewRepeat = (SettingTextView) view.findViewById(R.id.setting_text_view_repeat);
        // 标签的文本框
        mSettingTextViewLabel = (SettingTextView) view.findViewById(R.id.setting_text_view_label);
        // 标签设置项
        mSettingTextViewLabel.setOnClickListener(this);
        // 重复设置项
        mSettingTextViewRepeat.setOnClickListener(this);

        // 填充UI视图
        fillAlarmView();

        return view;
    }
    /**
     * 填充当前编辑的闹钟信息到界面上
     */
    private void fillAlarmView() {
        // 设置编辑时间
        mHourMinuteWheelView.setCurrentCalendar(mAlarm.getCalendarTime());
        // 获取重复星期
        String repeatDay = getRepeatDayString(mAlarm);
        mSettingTextViewRepeat.setTextViewDetailRight(repeatDay);
        // 设置标签
        mSettingTextViewLabel.setTextViewDetailRight(getShortLabel(mAlarm));
    }

    /**
     * Each checked day adds its resource name plus a trailing space, so two checked days give
     * "name1 name2 ". When all seven are checked the count reaches weekTotal and the single
     * every-day string replaces the list; with none checked the result is empty.
     */
    private String getRepeatDayString(Alarm alarm) {
        List<WeekRepeatItem> weekRepeatItems = alarm.getWeekRepeatList();
        int repeat_week_all_count = 0;
        // 一周大小
        int weekTotal = 7;
        // 设置字符串形式的时间
        StringBuilder repeatDay = new StringBuilder();
        for (WeekRepeatItem weekRepeatItem : weekRepeatItems) {
            if (weekRepeatItem.isCheck()) {
                // 查询天数
                repeat_week_all_count++;
                repeatDay.append(mActivity.getString(weekRepeatItem.getRepeatItem().getResourceIdOfName())+" ");
            }
        }
        // 当天数等于一周所有天数，则显示每天重复
        return (repeat_week_all_count == weekTotal) ? mActivity.getString(R.string.toast_repeat_all_week) : repeatDay.toString();
    }

    /**
     * 标题栏左部点击事件
     * @param view
     */
    @Override
    public void onLeftButtonClick(View view) {
        mActivity.popFragments();
    }

    /**
     * 标题栏右测点击事件
     */
    @Override
    public void onRightButtonClick(View view) {
        // 判断网关是否连接设备
        if (GatewayProxy.getInstance().getCurrentState() == GatewayState.CONNECTED) {
            // 获取当前小时分钟
            mAlarm.setCalendarTime(mHourMinuteWheelView.getCurrentCalendar());
            // 判断当前是添加动作还是修改动作
            if (mEditType == EDIT_TYPE_ADD) {
                // 设置开启
                mAlarm.setOpen(true);
                // 添加闹钟
                GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceAddAlarmCommand(mAlarm));
            } else {
                // Edit mode leaves the open flag as it is, while add mode switches the alarm on.
                // Nothing is stored locally here: save runs only in the data listener after a
                // successful SET_ALARM reply, and a disconnected gateway just shows a toast.
                GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceEditAlarmCommand(mAlarm));
            }
        } else {
            // 提示
            PromptUtil.showToast(mActivity,R.string.toast_device_no_connect);
        }
    }

    /**
     * 设置标题并注册数据监听
     */
    @Override
    public void onResume() {
        // Title and registration are redone on every resume, so the title follows the mode from
        // the latest newInstance call and device replies are heard only while this page is in the
        // foreground.
        super.onResume();
        // 判断是编辑还是添加
        int title = (mEditType == EDIT_TYPE_ADD ? R.string.title_bar_add_alarm : R.string.title_bar_edit_alarm);
        // 设置标题栏文字
        mVibrateTitleBarView.setCenterText(getResources().getString(title));
        // 注册数据传输
        GatewayProxy.getInstance().registerOnDataHandleCompleteListener(mDataHandleCompleteListener);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so replies arriving while another page covers
        // this one are not handled by this fragment.
        super.onPause();
        // 解除数据传输
        GatewayProxy.getInstance().unRegisterOnDataHandleCompleteListener(mDataHandleCompleteListener);
    }

    private DataHandleCompleteListener mDataHandleCompleteListener = new DataHandleCompleteListener() {
        @Override
        public void onDataHandleComplete(Object data) {
            // Data that is not a PedometerEvent, and event types other than SET_ALARM, are
            // ignored.
            if (data != null && data instanceof PedometerEvent) {
                PedometerEvent event = (PedometerEvent) data;
                //接收设置闹钟返回的数据
                if (event.getType() == PedometerEventType.SET_ALARM) {
                    // 判断事件成功
                    if (event.isSuccess()) {
                        // A successful event's content is cast to Integer as the alarm's serial
                        // number; it is stored before save so the local record carries it, then
                        // the listener is told and this page is popped. A failure only shows a
                        // toast and keeps the page open.
                        int serialNum = (Integer) event.getContent();
                        // 设置关联的序列号
                        mAlarm.setSerialNumber(serialNum);
                        // 保存数据
                        mAlarm.save();
                        // 监听不为空，则通知编辑完成
                        if (mAlarmEditListener != null) {
                            mAlarmEditListener.onEditFinish(mEditType, mAlarm);
                        }
                        // 返回上一层
                        mActivity.popFragments();
                    } else {
                        // 设置失败
                        PromptUtil.showToast(mActivity, R.string.toast_set_alarm_fail);
                    }
                }
            }
        }
    };

    /**
     * The listener is optional; when unset, a successful save still pops the page but notifies no
     * one.
     */
    public void setVibrateAlarmEditFinishListener(OnAlarmEditFinish onAlarmEditFinish) {
        mAlarmEditListener = onAlarmEditFinish;
    }

    @Override
    public void onClick(View v) {
        // Before a child page opens, the wheel's time is copied into mAlarm, so a time picked but
        // not yet sent is kept while the child edits the same alarm. Each child gets this fragment
        // as its listener, and its result returns through onEditFinish.
        switch (v.getId()) {
            case R.id.setting_text_view_repeat:
                // 星期
                AlarmRepeatFragment alarmRepeatFragment = new AlarmRepeatFragment();
                alarmRepeatFragment.setAlarmEditListener(this);
                // 重复获取小时分钟
                mAlarm.setCalendarTime(mHourMinuteWheelView.getCurrentCalendar());
                alarmRepeatFragment.setAlarms(mAlarm);
                mActivity.pushFragments(alarmRepeatFragment, true);
                break;
            case R.id.setting_text_view_label:
                //标签
                AlarmLabelFragment alarmLabelFragment = new AlarmLabelFragment();
                alarmLabelFragment.setAlarmEditListener(this);
                mAlarm.setCalendarTime(mHourMinuteWheelView.getCurrentCalendar());
                alarmLabelFragment.setAlarms(mAlarm);
                mActivity.pushFragments(alarmLabelFragment, true);
                break;
            default:
                break;
        }
    }

    /**
     * 获取带省略的标签
     * @param alarm 获取短标签
     * @return
     */
    private String getShortLabel(Alarm alarm) {
        // Labels longer than 15 characters are cut to their first 15 plus "...": a 20-character
        // label shows 15 characters and the dots, a 15-character label shows whole, and a null
        // label shows as empty.
        final int MAX_LENTH = 15;
        String shortLabel;
        // 判断标签是否为空
        if (alarm.getLabel() == null) {
            shortLabel = "";
        } else if (alarm.getLabel().length() > MAX_LENTH) {
            // 获取短标签
            shortLabel = alarm.getLabel().substring(0, MAX_LENTH ) + "...";
        } else {
            shortLabel = alarm.getLabel();
        }
        return shortLabel;
    }

    @Override
    public void onEditFinish(int alarmEditType, Alarm alarm) {
        // Takes the alarm handed back by a child page; the rows show it the next time onCreateView
        // runs fillAlarmView.
        this.mAlarm = alarm;
    }
}

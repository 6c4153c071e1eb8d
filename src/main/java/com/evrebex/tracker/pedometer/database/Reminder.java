/*
 * Reminder is a stored alarm in table t_reminder, with a start and end time of day, an interval, a
 * minimum step count, an on/off flag and a set of weekdays to repeat on. Times are stored as
 * "HH:mm" strings and handed out as Calendars. Weekdays are packed into the repeat int, with bit i
 * for the i-th entry of mRepeatItem, Sunday first. The settings screen's WeekRepeatItem list is
 * turned into those bits by setWeekRepeatList and rebuilt from them by getWeekRepeatList and
 * getRepeatDayByteArray.
 */
package com.evrebex.tracker.pedometer.database;

import com.evrebex.portal.data.activeandroid.Model;
import com.evrebex.portal.data.activeandroid.annotation.Column;
import com.evrebex.portal.data.activeandroid.annotation.Table;
import com.evrebex.tracker.pedometer.reminder.reminder.WeekRepeatItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 闹铃提醒
 */
@Table(name = "t_reminder")
public class Reminder extends Model{

    @Column(name = "device_name")
    private String deviceName;      //设备名称

    @Column(name = "start_time")
    private String startTime;       //开始时间

    @Column(name = "end_time")
    private String endTime;         //结束时间

    /**
     * Bitmask of RepeatItem values. For example, 3 means Sunday and Monday.
     */
    @Column(name = "repeat")
    private int repeat;            //重复时间(周)
    @Column(name = "period")
    private int period;            //间隔时间
    @Column(name = "min_steps")
    private int minSteps = 100;       //闹铃触发最少步数
    @Column(name = "open")
    private boolean open;

    private RepeatItem[] mRepeatItem = new RepeatItem[] {RepeatItem.Sun, RepeatItem.Mon,
                                      RepeatItem.Tue,  RepeatItem.Wed, RepeatItem.Thu,
                                      RepeatItem.Fri, RepeatItem.Sat};

    public Reminder() {
    }

    /**
     * The stored "HH:mm" parses to that time on the epoch day, so only hour and minute are
     * meaningful. If it was never set or parsing fails, the current time is returned instead.
     */
    public Calendar getStartTime() {
        Calendar calendar = Calendar.getInstance();
        if (startTime == null) {
            return calendar;
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        try {
            Date date = format.parse(startTime);
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * Only the hour and minute survive. Seconds and the date are dropped when the value is
     * written.
     */
    public void setStartTime(Calendar startTime) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        this.startTime = format.format(startTime.getTimeInMillis());
    }

    /**
     * Mirrors getStartTime: the time lands on the epoch day, and the current time is returned when
     * the value is unset or does not parse.
     */
    public Calendar getEndTime() {
        Calendar calendar = Calendar.getInstance();
        if (endTime == null) {
            return calendar;
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        try {
            Date date = format.parse(endTime);
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    public void setEndTime(Calendar endTime) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        this.endTime = format.format(endTime.getTimeInMillis());
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public int getMinSteps() {
        return minSteps;
    }

    public void setMinSteps(int minSteps) {
        this.minSteps = minSteps;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Stored as given. Only a value in "HH:mm" form can be read back by getStartTime; anything
     * else falls back to the current time.
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * Only the days in the list are changed. Days not in the list keep whatever bit they already
     * had.
     */
    public void setWeekRepeatList(List<WeekRepeatItem> weekRepeatItemList){
        for(WeekRepeatItem weekRepeatItem : weekRepeatItemList){
            setRepeat(weekRepeatItem);
        }
    }

    /**
     * Always returns seven items, Sunday to Saturday. Each item is checked when its bit in repeat
     * is set.
     */
    public List<WeekRepeatItem> getWeekRepeatList(){
        List<WeekRepeatItem> weekRepeatItemList = new ArrayList<>();
        byte[] repeatDayArray = getRepeatDayByteArray();
        for(int i =0; i<7; i++){
            WeekRepeatItem weekRepeatItem = new WeekRepeatItem();
            weekRepeatItem.setRepeatItem(mRepeatItem[i]);
            if(repeatDayArray[i] == 1){
                weekRepeatItem.setCheck(true);
            } else{
                weekRepeatItem.setCheck(false);
            }
            weekRepeatItemList.add(weekRepeatItem);
        }
        return weekRepeatItemList;
    }

    private void setRepeat(WeekRepeatItem weekRepeatItem){
        if(weekRepeatItem.isCheck()){
            enableRepeat(weekRepeatItem.getRepeatItem());
        } else {
            disableRepeat(weekRepeatItem.getRepeatItem());
        }
    }


    /**
     * OR sets the day's bit. With repeat 3 (Sunday and Monday), enabling Wednesday (8) gives 11.
     */
    private void enableRepeat(RepeatItem day){
        setRepeat(getRepeat() | day.getValue());
    }

    /**
     * AND with the inverted bit clears only that day. With repeat 11, disabling Sunday (1) gives
     * 10.
     */
    private void disableRepeat(RepeatItem day){
        setRepeat(getRepeat() & (~day.getValue()));
    }

    /**
     * bytes[i] is bit i of repeat, so repeat 5 gives 1,0,1,0,0,0,0, which is Sunday and Tuesday.
     * Bits above 6 are ignored.
     */
    public byte[] getRepeatDayByteArray() {
        byte[] bytes = new byte[7];
        for( int i = 0; i<7; i++) {
            bytes[i] = (byte) ((repeat >> i) & 1);
        }
        return bytes;
    }

    @Override
    public String toString() {
        return "Reminders{" +
                "deviceName='" + deviceName + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", repeat=" + repeat +
                ", period=" + period +
                ", minSteps=" + minSteps +
                '}';

    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}

/*
 * Persists one alarm row in t_alarm and converts its weekday repeat set between an int bitmask, a
 * seven-entry 0/1 array and a list of WeekRepeatItem objects. When reading, bit i of repeat is
 * paired with mRepeatItem[i], so bit 0 is Sunday and bit 6 is Saturday. Writes go through
 * setWeekRepeatList, which ORs in or masks out each item's RepeatItem value. The alarm time is
 * kept as an "HH:mm" string and converted to and from Calendar by getCalendarTime and
 * setCalendarTime.
 */
package com.evrebex.tracker.pedometer.database;

import com.evrebex.portal.data.activeandroid.Model;
import com.evrebex.portal.data.activeandroid.annotation.Column;
import com.evrebex.portal.data.activeandroid.annotation.Table;
import com.evrebex.tracker.pedometer.reminder.reminder.WeekRepeatItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressWarnings("serial")
@Table(name = "t_alarm")
public class Alarm extends Model implements Cloneable {
    @Column(name = "serial_number")
    private int serialNumber;

    @Column(name = "device_name")
    private String deviceName;

    @Column(name = "open")
    private boolean open;

    @Column(name = "label")
    private String label;

    @Column(name = "time")
    private String time;

    @Column(name = "repeat")
    private int repeat = 0;

    @Column(name = "type")
    private int type;

    private int totalCount;

    /**
     * Order matters: getWeekRepeatList pairs index i of this array with bit i of repeat.
     */
    private RepeatItem[] mRepeatItem = new RepeatItem[] {RepeatItem.Sun, RepeatItem.Mon, RepeatItem.Tue,
            RepeatItem.Wed, RepeatItem.Thu, RepeatItem.Fri, RepeatItem.Sat};

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    /**
     * Calendar.SATURDAY is 7 and Calendar.SUNDAY - 1 is 0, so the loop copies bits 0 to 6 of
     * repeat into ret[0..6]. For example, repeat = 5 (binary 101) gives [1,0,1,0,0,0,0]. Bits
     * above 6 are ignored.
     */
    public byte[] getRepeatDayByteArray() {
        byte[] ret = new byte[Calendar.SATURDAY];
        for (int index = Calendar.SUNDAY - 1; index < ret.length; index++) {
            ret[index] = (byte) ((repeat >> index) & 1);
        }
        return ret;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Sets or clears only this item's value in repeat, leaving every other day's bits as they
     * were.
     */
    private void setRepeat(WeekRepeatItem weekRepeatItem) {
        if (weekRepeatItem.isCheck()) {
            enableRepeat(weekRepeatItem.getRepeatItem());
        } else {
            disableRepeat(weekRepeatItem.getRepeatItem());
        }
    }

    private void enableRepeat(RepeatItem repeatItem) {
        setRepeat(repeatItem.getValue() | getRepeat());
    }

    private void disableRepeat(RepeatItem repeatItem) {
        setRepeat(getRepeat() & ~repeatItem.getValue());
    }

    /**
     * Only the days in the list are changed; days absent from it keep their current bits, and for
     * a day listed twice the last entry wins.
     */
    public void setWeekRepeatList(List<WeekRepeatItem> weekRepeatList) {
        for (WeekRepeatItem weekRepeatItem : weekRepeatList) {
            setRepeat(weekRepeatItem);
        }
    }

    /**
     * Builds seven items, Sunday to Saturday, each checked when its bit is 1; with repeat = 5,
     * Sunday and Tuesday are checked.
     */
    public List<WeekRepeatItem> getWeekRepeatList() {
        List<WeekRepeatItem> weekRepeatList = new ArrayList<WeekRepeatItem>();
        byte[] repeatDayArray = getRepeatDayByteArray();
        for (int index = 0; index < Calendar.SATURDAY; index++) {
            WeekRepeatItem weekRepeatItem = new WeekRepeatItem();
            weekRepeatItem.setRepeatItem(mRepeatItem[index]);
            if (repeatDayArray[index] == 1) {
                weekRepeatItem.setCheck(true);
            } else {
                weekRepeatItem.setCheck(false);
            }
            weekRepeatList.add(weekRepeatItem);
        }
        return weekRepeatList;
    }

    /**
     * Parsing only hours and minutes yields a date on 1 January 1970 in the default time zone, so
     * the returned calendar carries that date, not today. If the stored string does not parse, the
     * stack trace is printed and the current time is returned instead.
     */
    public Calendar getCalendarTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        try {
            Date date = simpleDateFormat.parse(getTime());
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * Keeps only hour and minute, each as two digits, such as "07:05"; the date part of
     * calendarTime is dropped.
     */
    public void setCalendarTime(Calendar calendarTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        setTime(simpleDateFormat.format(calendarTime.getTimeInMillis()));
    }

    @Override
    public String toString() {
        return "Alarms{" +
                "deviceName='" + deviceName + '\'' +
                ", serialNumber=" + serialNumber +
                ", label='" + label + '\'' +
                ", open=" + open +
                ", time='" + time + '\'' +
                ", repeat=" + repeat +
                ", type=" + type +
                ", totalCount=" + totalCount +
                ", mRepeatItem=" + Arrays.toString(mRepeatItem) +
                '}';
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int count) {
        totalCount = count;
    }

    /**
     * Shallow copy from super.clone, so the copy shares the mRepeatItem array. Returns null if
     * super.clone throws CloneNotSupportedException.
     */
    public Alarm clone() {
        Alarm alarm = null;
        try {
            alarm = (Alarm) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return alarm;
    }
}

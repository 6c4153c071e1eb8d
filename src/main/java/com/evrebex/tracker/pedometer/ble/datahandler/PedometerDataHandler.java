/*
 * Turns raw reply and notification packets from a Bluetooth pedometer into PedometerEvent objects,
 * choosing a decoder by the first byte and wrapping the decoded entity, or a fixed text, with a
 * success flag. Several replies arrive as multi-packet sequences, so the handler keeps running
 * counters and a detail-data buffer between calls, and packets must arrive in the device's order
 * for the combined records to be right. Dates and times come as packed BCD bytes, which the
 * decoders turn into numbers by printing each byte in hex and reading that text back as decimal.
 * Multi-byte counts are read big-endian, except some fields of the per-quarter-hour activity
 * packets.
 */
package com.evrebex.tracker.pedometer.ble.datahandler;

import com.evrebex.tracker.pedometer.ble.common.DataHandler;
import com.evrebex.tracker.pedometer.ble.entity.PedometerDetailData;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEvent;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEventType;
import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.Alarm;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.Reminder;
import com.evrebex.tracker.pedometer.database.SleepQualities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One instance holds state across calls, so a single handler must see all packets of one device
 * sequence in order.
 */
public class PedometerDataHandler extends DataHandler {

    /**
     * Counters shared between packets: the overview reply fills step, runningStep and calorie from
     * its first packet and uses them in its second, and the detail packets add into them before a
     * record is built and the counters are reset.
     */
    private int step = 0, calorie = 0, distance = 0, runningStep = 0, sleepQuality = 0, sleepDataCount = 0;
    /**
     * Collects activity and sleep records from successive detail packets until the day's last
     * packet arrives, then is copied out and cleared.
     */
    private PedometerDetailData detailData = new PedometerDetailData();

    @Override
    public Object handleData(byte[] bytes) {
        Object event = null;
        // Masking makes the command unsigned (0 to 255); each failure code is its success code
        // plus 128 (high bit set), e.g. 1 and 129, 67 and 195. An unlisted code leaves event null.
        int command = bytes[0] & 0xff;
        switch (command) {
            case 1:    /*设置计步器当前时间命令的应答*/
                event = getPedometerSetTimeEvent(true);
                break;
            case 2:    /*设置计步器身体信息命令的应答*/
                event = getPedometerSetPersonEvent(true);
                break;
            case 4:    /*删除跑步模式下的运动记录应答*/
                event = getPedometerDeleteRecordEvent(true);
                break;
            case 7:    /*获取概要运动记录应答*/
                Activities sportDayOverView = null;
                // The overview arrives as two packets: sub-index 0 stores step, running step and
                // calorie in the fields and is reported as a goal-rate event from byte 5; any
                // other sub-index reads distance and date and builds the day record from the
                // stored fields, so packet 0 must come first.
                if (bytes[1] == 0x00) {
                    sportDayOverView = addOverviewActivityRecord(bytes, 0);
                    event = getPedometerGoalRateEvent(getGoalRate(bytes), true);
                    break;
                }
                sportDayOverView = addOverviewActivityRecord(bytes, 1);
                // The content may be null when the date bytes are all zero, as decided by
                // activityDataNoExist.
                event = getPedometerOverViewActivityEvent(sportDayOverView, true);
                break;
            case 8:    /*获取计步器运动达标率应答*/
                event = getPedometerGoalRateEvent(getGoalRate(bytes), true);
                break;
            case 9:    /*获取跑步模式下实时运动数据*/
                event = getPedometerRealTimeActivityEvent(getRealTimeActivity(bytes), true);
                break;
            case 10:    /*结束运动后停止计步器实时检测模式应答*/
                event = getPedometerStopRealTimeModeEvent(true);
                break;
            case 11:    /*设置运动目标步数应答*/
                event = getPedometerSetGoalEvent(true);
                break;
            case 16:    /*电池电量低通知*/
                event = getPedometerBatteryEvent(true);
                break;
            case 17:    /*电池电量不低通知*/
                event = getPedometerBatteryEvent(false);
                break;
            case 32:    /*绑定手机成功*/
                event = getPedometerBindSuccessEvent(true);
                break;
            case 37:    /*初始化久坐模式的字节应答*/
                event = getPedometerSetReminderSitEvent(true);
                break;
            case 38:    /*获取久坐模式参数应答*/
                event = getPedometerGetReminderEvent(getPedometerReminder(bytes), true);
                break;
            case 46:    /*重启计步器应答*/
                event = getPedometerRebootEvent(true);
                break;
            case 54:    /*震动电机应答*/
                event = getPedometerMotorVibrateEvent(true);
                break;
            case 65:    /*获取计步器当前时间应答*/
                Calendar calendar = getTimeFromByte(bytes);
                event = getPedometerGetTimeEvent(calendar, true);
                break;
            case 66:    /*获取计步器身体参数应答*/
                Persons persons = getPedometerPerson(bytes);
                event = getPedometerGetPersonEvent(persons, true);
                break;
            case 67:    /*获取每天的睡眠、运动详细数据应答*/
                // 0xf0 marks a data packet; 0xff means the device has no detail data and yields a
                // successful event with null content; any other value returns no event.
                int dataCount = bytes[1] & 0xff;
                if (dataCount == 0xf0) {
                    // Byte 6 selects the packet kind: 0 is an activity quarter-hour, anything else
                    // is eight sleep samples.
                    int type = bytes[6] & 0xff;
                    Activities activity;
                    if (type == 0) {
                        activity = getActivityRecord(bytes);
                        detailData.addActivity(activity);
                    } else {
                        List<SleepQualities> sleepQualities = getSleepRecord(bytes);
                        detailData.addSleepQualityList(sleepQualities);
                    }
                    // Byte 5 is the quarter-hour index of the day; 95 is the last one (95 * 15 =
                    // 1425 minutes, 23:45), so the day is complete and the buffer is handed out
                    // and then cleared for the next day.
                    if ((bytes[5] & 0xff) == 95) {
                        PedometerDetailData tempDetailData = copyPedometerDetailData(detailData);
                        event = getOneDayDetailEvent(tempDetailData, true);
                        detailData.clear();
                    }
                } else if (dataCount == 0xff) {
                    event = getOneDayDetailEvent(null, true);
                }
                break;
            case 72:    /*获取计步器当前运动数据应答*/
                // Reads the totals from fixed offsets in this one packet and does not touch the
                // shared counters.
                Activities realTimeActivity = getCurrentActivity(bytes);
                event = getPedometerGetCurrentActivity(realTimeActivity, true);
                break;
            case 75:    /*获取计步器目标步数应答*/
                int goal = getGoal(bytes);
                event = getPedometerGetGoalEvent(goal, true);
                break;
            case 84:    /*设置闹钟*/
                // The raw packet is passed so the event can carry byte 1 as its content.
                event = getPedometerSetAlarmEvent(bytes, true);
                break;
            case 85:    /*获取闹钟应答*/
                Alarm alarm = getPedometerAlarm(bytes);
                event = getPedometerGetAlarmEvent(alarm, true);
                break;
            case 86:    /*删除闹钟*/
                event = getPedometerDeleteAlarmEvent(true);
                break;
            case 129:    /*设置计步器当前时间命令的应答*/
                event = getPedometerSetTimeEvent(false);
                break;
            case 130:    /*设置计步器身体信息命令的应答*/
                event = getPedometerSetPersonEvent(false);
                break;
            case 132:    /*删除跑步模式下的运动记录应答*/
                event = getPedometerDeleteRecordEvent(false);
                break;
            case 136:    /*获取计步器运动达标率应答*/
                // The failed goal-rate reply reports success = false; -1 marks that there is no
                // rate.
                event = getPedometerGoalRateEvent(-1, false);
                break;
            case 137:    /*获取跑步模式下实时运动数据*/
                event = getPedometerRealTimeActivityEvent(null, false);
                break;
            case 138:    /*结束运动后停止计步器实时检测模式应答*/
                event = getPedometerStopRealTimeModeEvent(false);
                break;
            case 139:    /*设置运动目标步数应答*/
                event = getPedometerSetGoalEvent(false);
                break;
            case 160:    /*绑定手机成功*/
                event = getPedometerBindSuccessEvent(false);
                break;
            case 165:    /*初始化久坐模式的字节应答*/
                event = getPedometerSetReminderSitEvent(false);
                break;
            case 166:    /*获取久坐模式参数应答*/
                event = getPedometerGetReminderEvent(null, false);
                break;
            case 174:    /*重启计步器应答*/
                event = getPedometerRebootEvent(false);
                break;
            case 182:    /*震动电机应答*/
                event = getPedometerMotorVibrateEvent(false);
                break;
            case 193:    /*获取计步器当前时间应答*/
                event = getPedometerGetTimeEvent(null, false);
                break;
            case 194:    /*获取计步器身体参数应答*/
                event = getPedometerGetPersonEvent(null, false);
                break;
            case 195:    /*获取每天的睡眠、运动详细数据应答*/
                event = getOneDayDetailEvent(null, false);
                break;
            case 200:    /*获取计步器当前运动数据应答*/
                event = getPedometerGetCurrentActivity(null, false);
                break;
            case 203:    /*获取计步器目标步数应答*/
                event = getPedometerGetGoalEvent(-1, false);
                break;
            case 212:    /*设置闹钟*/
                event = getPedometerSetAlarmEvent(null, false);
                break;
            case 213:    /*获取闹钟应答*/
                event = getPedometerGetAlarmEvent(null, false);
                break;
            case 214:    /*删除闹钟*/
                event = getPedometerDeleteAlarmEvent(false);
                break;
        }
        return event;
    }

    private Object getPedometerMotorVibrateEvent(boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.MOTOR_VIBRATE);
        event.setContent("motor vibrate");
        event.setSuccess(success);
        return event;
    }

    private Object getPedometerGetCurrentActivity(Activities activities, boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.GET_CURRENT_ACTIVITY);
        event.setContent(activities);
        event.setSuccess(success);
        return event;
    }

    private Activities getCurrentActivity(byte[] bytes) {
        Activities activities = new Activities();
        // Each value is a 24-bit big-endian number, e.g. bytes 0x00 0x03 0xE8 give 1000 steps;
        // bytes 4 to 6 are not read here.
        int step = ((bytes[1] & 0xff) << 16) + ((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff);
        int calorie = ((bytes[7] & 0xff) << 16) + ((bytes[8] & 0xff) << 8) + (bytes[9] & 0xff);
        int distance = ((bytes[10] & 0xff) << 16) + ((bytes[11] & 0xff) << 8) + (bytes[12] & 0xff);
        // The device value is scaled by 10 before storing, the same scaling used by every
        // Activities builder in this class.
        activities.setCalories(calorie * 10); //设置卡路里，硬件卡路里*10
        activities.setDistance(distance); //设置距离
        activities.setSteps(step); //设置步数
        return activities;
    }

    private Object getPedometerDeleteAlarmEvent(boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.DELETE_ALARM);
        event.setContent("delete alarm success");
        event.setSuccess(success);
        return event;
    }

    private Object getPedometerBindSuccessEvent(boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.BIND_SUCCESS);
        event.setContent("bind pedometer success");
        event.setSuccess(success);
        // Prints the bind result to standard output as well as returning it.
        System.out.println("bind pedometer event " + success);
        return event;
    }

    private Object getPedometerGetReminderEvent(Reminder reminder, boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.GET_REMINDER);
        event.setContent(reminder);
        event.setSuccess(success);
        return event;
    }

    /**
     * The start and end times are BCD: byte 0x21 prints as "21" and parses to 21. A byte with a
     * hex digit above 9 makes Integer.parseInt throw NumberFormatException.
     */
    private Reminder getPedometerReminder(byte[] bytes) {
        Reminder reminder = new Reminder();
        // Calendar.getInstance supplies today's date and the current seconds and milliseconds;
        // only hour and minute come from the packet.
        Calendar begin = Calendar.getInstance();
        begin.set(Calendar.HOUR_OF_DAY, Integer.parseInt(String.format("%x", bytes[1] & 0xff)));
        begin.set(Calendar.MINUTE, Integer.parseInt(String.format("%x", bytes[2] & 0xff)));
        reminder.setStartTime(begin);

        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(String.format("%x", bytes[3] & 0xff)));
        end.set(Calendar.MINUTE, Integer.parseInt(String.format("%x", bytes[4] & 0xff)));
        reminder.setEndTime(end);

        // Byte 5 serves twice: zero means the reminder is off, and the same byte is stored as the
        // repeat value.
        if ((bytes[5] & 0xff) == 0) {
            reminder.setOpen(false);
        } else {
            reminder.setOpen(true);
        }

        reminder.setRepeat(bytes[5] & 0xff);
        reminder.setPeriod(bytes[6] & 0xff);
        // A 16-bit big-endian step threshold, e.g. 0x01 0x2C gives 300.
        reminder.setMinSteps(((bytes[7] & 0xff) << 8) + (bytes[8] & 0xff));
        return reminder;
    }

    private Object getPedometerSetReminderSitEvent(boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.SET_REMINDER);
        event.setContent("set long sit");
        event.setSuccess(success);
        return event;
    }

    private Object getPedometerGetAlarmEvent(Alarm alarm, boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.GET_ALARM);
        event.setSuccess(success);
        event.setContent(alarm);
        return event;
    }

    private Alarm getPedometerAlarm(byte[] bytes) {
        Alarm alarm = new Alarm();
        alarm.setTotalCount(bytes[1] & 0xff);
        alarm.setSerialNumber(bytes[2] & 0xff);
        // 0xff in byte 3 marks the alarm as off; any other value counts as on.
        if ((bytes[3] & 0xff) == 0xff) {
            alarm.setOpen(false);
        } else {
            alarm.setOpen(true);
        }
        Calendar calendar = Calendar.getInstance();
        // Hour and minute are BCD like the other time fields, then formatted as an HH:mm string,
        // so only those two parts reach the Alarm.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(String.format("%x", bytes[4] & 0xff)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(String.format("%x", bytes[5] & 0xff)));
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        alarm.setTime(format.format(calendar.getTimeInMillis()));
        int repeat = 0;
        // Builds a weekday bitmask from bytes 6 to 12, weighting byte i+6 by 2 to the power i;
        // days 0 and 2 set to 1 give 1 + 4 = 5.
        for (int i = 0; i < 7; i++) {
            repeat = repeat + bytes[i + 6] * (1 << i);
        }
        alarm.setRepeat(repeat);
        return alarm;
    }

    private Object getPedometerSetAlarmEvent(byte[] bytes, boolean success) {
        // A failure reply passes null, so the content becomes -1; otherwise it is byte 1 read as a
        // signed byte.
        int num = bytes == null ? -1 : bytes[1];
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.SET_ALARM);
        event.setSuccess(success);
        event.setContent(num);
        return event;
    }


    /**
     * Used for both the low and not-low notifications with the same type; here the success flag
     * carries whether the battery is low (true for code 16, false for 17).
     */
    private Object getPedometerBatteryEvent(boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.BATTERY_LOW);
        event.setSuccess(success);
        event.setContent("battery low");
        return event;
    }

    private Object getPedometerGetGoalEvent(int goal, boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setContent(goal);
        event.setType(PedometerEventType.GET_GOAL);
        event.setSuccess(success);
        return event;
    }

    private Object getPedometerRealTimeActivityEvent(Activities activities, boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setContent(activities);
        event.setType(PedometerEventType.GET_REALTIME_ACTIVITY);
        event.setSuccess(success);
        // Resets the shared counters after every real-time reply, success or failure; the
        // Activities was already built from them, so the returned content keeps its values.
        clearCachedData();
        return event;
    }

    private Object getPedometerGoalRateEvent(int goalRate, boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setContent(goalRate);
        event.setType(PedometerEventType.GET_GOAL_RATE);
        event.setSuccess(success);
        return event;
    }

    private Object getPedometerOverViewActivityEvent(Activities activities, boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.GET_OVERVIEW_ACTIVITY);
        event.setContent(activities);
        event.setSuccess(success);
        return event;
    }

    private Object getOneDayDetailEvent(PedometerDetailData detailData, boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.ONE_DAY_DETAIL);
        event.setContent(detailData);
        event.setSuccess(success);
        return event;
    }

    private Object getPedometerGetPersonEvent(Persons persons, boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.GET_PERSON);
        event.setContent(persons);
        event.setSuccess(success);
        return event;
    }

    private Object getPedometerSetGoalEvent(boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.SET_GOAL);
        event.setContent("set goal");
        event.setSuccess(success);
        return event;
    }

    private Object getPedometerStopRealTimeModeEvent(boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.STOP_REALTIME);
        event.setContent("stop real time mode");
        event.setSuccess(success);
        return event;
    }

    private Object getPedometerDeleteRecordEvent(boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.DELETE_RECORD);
        event.setContent("delete record");
        event.setSuccess(success);
        return event;
    }

    private Object getPedometerRebootEvent(boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.REBOOT);
        event.setContent("reboot pedometer");
        event.setSuccess(success);
        return event;
    }

    private Object getPedometerSetPersonEvent(boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.SET_PERSON);
        event.setContent("set person information");
        event.setSuccess(success);
        return event;
    }

    private Object getPedometerGetTimeEvent(Calendar calendar, boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.GET_TIME);
        event.setContent(calendar);
        event.setSuccess(success);
        return event;
    }

    private PedometerEvent getPedometerSetTimeEvent(boolean success) {
        PedometerEvent event = new PedometerEvent();
        event.setType(PedometerEventType.SET_TIME);
        event.setContent("set pedometer time");
        event.setSuccess(success);
        return event;
    }


    /**
     * Reads a BCD timestamp from bytes 1 to 6: year byte 0x19 gives 19 + 2000, and month byte 0x12
     * gives 12, stored as 11 because Calendar months start at 0. Milliseconds stay those of the
     * current time.
     */
    public Calendar getTimeFromByte(byte[] bytes) {
        int year = Integer.parseInt(String.format("%x", bytes[1] & 0xff)) + 2000;
        int month = Integer.parseInt(String.format("%x", bytes[2] & 0xff)) - 1;
        int day = Integer.parseInt(String.format("%x", bytes[3] & 0xff));
        int hour = Integer.parseInt(String.format("%x", bytes[4] & 0xff));
        int minute = Integer.parseInt(String.format("%x", bytes[5] & 0xff));
        int seconds = Integer.parseInt(String.format("%x", bytes[6] & 0xff));
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);
        return calendar;
    }

    public Persons getPedometerPerson(byte[] bytes) {
        Persons persons = new Persons();
        // Zero stays 0 and any other byte becomes 1.
        persons.setGender((bytes[1] & 0xff) == 0 ? 0 : 1);
        // Byte 2 is an age, turned into a birth-date timestamp by Persons and then stored as a
        // yyyy-MM-dd string.
        long time = persons.getUserBirthdayFromAge(bytes[2] & 0xff);
        Date date = new Date(time);
        persons.setBirthDate(new SimpleDateFormat("yyyy-MM-dd").format(date));
        // Byte 4 is weight and byte 3 is height; weight is scaled by 1000 and height and step
        // length by 10 before storing.
        persons.setWeight((bytes[4] & 0xff) * 1000); /*体重*1000*/
        persons.setHeight((bytes[3] & 0xff) * 10);
        persons.setStepLength((bytes[5] & 0xff) * 10); /*这里把BLE发过来的步长*10*/
        return persons;
    }

    /**
     * Adds this packet into the shared counters, copies them into a new record and zeroes them, so
     * when the counters start at zero the record holds just this packet's values. The time is the
     * packet's day plus its quarter-hour index.
     */
    public Activities getActivityRecord(byte[] bytes) {
        addActivityOrSleepRecord(bytes);
        Activities activities = new Activities();
        activities.setCalories(calorie * 10); //设置卡路里，硬件卡路里*10
        activities.setDistance(distance); //设置距离
        activities.setSteps(step); //设置步数
        calorie = 0;
        distance = 0;
        step = 0;
        runningStep = 0;
        sleepDataCount = 0;

        // Starts from now and clears hour, minute, second and millisecond so only the date and
        // time set below remain.
        Calendar calendar = (Calendar) Calendar.getInstance().clone();
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.HOUR_OF_DAY);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        int year = Integer.parseInt(String.format("%x", bytes[2] & 0xff)) + 2000;
        int month = Integer.parseInt(String.format("%x", bytes[3] & 0xff)) - 1;
        int day = Integer.parseInt(String.format("%x", bytes[4] & 0xff));

        // Byte 5 counts 15-minute slots from midnight: index 37 gives 555 minutes, so hour 9 and
        // minute 15.
        int unit = bytes[5] & 0xff;
        int hour = (unit * 15) / 60;
        int minute = (unit * 15) % 60;
        calendar.set(year, month, day, hour, minute);

        activities.setCollectTime(calendar.getTimeInMillis());
        return activities;
    }

    /**
     * Returns eight samples from bytes 7 to 14, all sharing the packet's date and quarter-hour
     * start, spaced 2 minutes apart.
     */
    public List<SleepQualities> getSleepRecord(byte[] bytes) {
        List<SleepQualities> qualities = new ArrayList<>();
        for (int i = 7; i <= 14; i++) {
            SleepQualities sleepQualities = new SleepQualities();
            sleepQualities.setQuality((bytes[i] & 0xff));

            Calendar calendar = (Calendar) Calendar.getInstance().clone();
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.HOUR_OF_DAY);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);

            int year = Integer.parseInt(String.format("%x", bytes[2] & 0xff)) + 2000;
            int month = Integer.parseInt(String.format("%x", bytes[3] & 0xff)) - 1;
            int day = Integer.parseInt(String.format("%x", bytes[4] & 0xff));

            int unit = bytes[5] & 0xff;
            int hour = (unit * 15) / 60;
            // Adds 2 minutes per sample: slot index 5 (01:15) puts byte 14 at 01:29. Calendar is
            // lenient by default, so a minute past 59 rolls into the next hour.
            int minute = ((unit * 15) % 60) + (i-7) * 2;
            calendar.set(year, month, day, hour, minute);
            sleepQualities.setCollectTime(calendar.getTimeInMillis());
            qualities.add(sleepQualities);
        }
        return qualities;
    }

    public void addActivityOrSleepRecord(byte[] bytes) {

        // Activity packets add four 16-bit values into the counters; calorie, step and running
        // step are low byte first, while distance is high byte first. Bytes 7 and 8 of 0x10 and
        // 0x01 add 0x0110 = 272 calories.
        if (bytes[6] == 0) {
            calorie = calorie + ((bytes[8] & 0xff) << 8) + (bytes[7] & 0xff);
            step = step + ((bytes[10] & 0xff) << 8) + (bytes[9] & 0xff);
            distance = distance + ((bytes[11] & 0xff) << 8) + (bytes[12] & 0xff);
            runningStep = runningStep + ((bytes[14] & 0xff) << 8) + (bytes[13] & 0xff);
        } else {
            // For sleep packets each non-zero byte from 7 to 14 adds 128 minus its signed value to
            // sleepQuality and counts one sample; byte 0x20 adds 96, and byte 0x90 (signed -112)
            // adds 240.
            for (int i = 7; i < 15; i++) {
                if (bytes[i] != 0) {
                    sleepQuality = sleepQuality + (128 - bytes[i]);
                    sleepDataCount++;
                }
            }
        }
    }

    /**
     * Order 0 stores the first overview packet's step, running step and calorie in the fields and
     * returns null. Any other order reads distance and date, builds the record from the stored
     * fields, resets them, and returns null if the date is all zero.
     */
    public Activities addOverviewActivityRecord(byte[] bytes, int order) {
        Activities record = null;
        if (order == 0) {
            // All three values are 24-bit big-endian and overwrite, not add to, the counters.
            step = ((bytes[6] & 0xff) << 16) + ((bytes[7] & 0xff) << 8) + (bytes[8] & 0xff);
            runningStep = ((bytes[9] & 0xff) << 16) + ((bytes[10] & 0xff) << 8) + (bytes[11] & 0xff);
            calorie = ((bytes[12] & 0xff) << 16) + ((bytes[13] & 0xff) << 8) + (bytes[14] & 0xff);
        } else {
            distance = ((bytes[6] & 0xff) << 16) + ((bytes[7] & 0xff) << 8) + (bytes[8] & 0xff);
            int sleepQuality = ((bytes[9] & 0xff) << 8) + (bytes[10] & 0xff);
            record = new Activities();
            record.setCalories(calorie * 10); //设置卡路里，硬件卡路里*10
            record.setDistance(distance); //设置距离
            record.setSteps(step); //设置步数
            // The counters are zeroed after copying so the next overview or detail sequence starts
            // fresh.
            calorie = 0;
            distance = 0;
            step = 0;
            runningStep = 0;

            Calendar calendar = (Calendar) Calendar.getInstance().clone();
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.HOUR_OF_DAY);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);

            // The day's date is BCD in bytes 3 to 5, one byte later than in the detail packets.
            int year = Integer.parseInt(String.format("%x", bytes[3] & 0xff)) + 2000;
            int month = Integer.parseInt(String.format("%x", bytes[4] & 0xff)) - 1;
            int day = Integer.parseInt(String.format("%x", bytes[5] & 0xff));

            if (activityDataNoExist(year, month, day)) {
                record = null;
            } else {
                // The record is stamped at midnight of the reported day.
                calendar.set(year, month, day, 0, 0);
                record.setCollectTime(calendar.getTimeInMillis());
            }
        }
        return record;
    }

    public int getGoalRate(byte[] bytes) {
        // Byte 5 read unsigned, so the rate ranges from 0 to 255.
        return bytes[5] & 0xff;
    }

    /**
     * Overwrites the shared counters with the 24-bit big-endian totals from bytes 1 to 12 and
     * stamps the record with the current time. getPedometerRealTimeActivityEvent zeroes the
     * counters right after, so they do not carry into later sequences.
     */
    public Activities getRealTimeActivity(byte[] bytes) {
        step = ((bytes[1] & 0xff) << 16) + ((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff);
        runningStep = ((bytes[4] & 0xff) << 16) + ((bytes[5] & 0xff) << 8) + (bytes[6] & 0xff);
        calorie = ((bytes[7] & 0xff) << 16) + ((bytes[8] & 0xff) << 8) + (bytes[9] & 0xff);
        distance = ((bytes[10] & 0xff) << 16) + ((bytes[11] & 0xff) << 8) + (bytes[12] & 0xff);
        int sleepQuality = ((bytes[13] & 0xff) << 8) + (bytes[14] & 0xff);
        Activities activities = new Activities();
        activities.setCalories(calorie * 10); //设置卡路里，硬件卡路里*10
        activities.setDistance(distance); //设置距离
        activities.setSteps(step); //设置步数
        activities.setCollectTime(Calendar.getInstance().getTimeInMillis());
        return activities;
    }

    public int getGoal(byte[] bytes) {
        // A 24-bit big-endian goal: 0x00 0x27 0x10 gives 10000.
        return ((bytes[1] & 0xff) << 16) + ((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff);
    }

    /**
     * Zeroes the four activity counters; sleepQuality and sleepDataCount are left as they are.
     */
    public void clearCachedData() {
        calorie = 0;
        distance = 0;
        step = 0;
        runningStep = 0;
    }

    /**
     * Builds a new container and adds the source's lists to it, so the event content is a separate
     * object from the detailData buffer that gets cleared.
     */
    public PedometerDetailData copyPedometerDetailData(PedometerDetailData detailData) {
        PedometerDetailData data = new PedometerDetailData();
        data.addActivityList(detailData.getActivityList());
        data.addSleepQualityList(detailData.getSleepQualityList());
        return data;
    }

    public boolean activityDataNoExist(int year, int month, int day) {
        // An all-zero BCD date decodes to year 0 + 2000, month 0 - 1 and day 0, which is treated
        // as no data for that day.
        if (year == 2000 && month == -1 && day == 0) {
            return true;
        }
        return false;
    }
}

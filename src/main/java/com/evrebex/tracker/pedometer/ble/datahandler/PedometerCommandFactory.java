/*
 * Builds 16-byte command frames for the pedometer through one shared, stateless instance. Each
 * method allocates a zeroed array, puts the opcode in byte 0 and its parameters in the following
 * bytes, then calls addCRC to write the checksum into byte 15. Bytes not set stay zero. Clock
 * fields use BCD, and multi-byte counts are big-endian. Alarm and reminder frames read their
 * fields from the Alarm, Persons and Reminder database objects.
 */
package com.evrebex.tracker.pedometer.ble.datahandler;

import com.evrebex.tracker.pedometer.database.Alarm;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.Reminder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 发送命令的command接口
 */
public class PedometerCommandFactory {

    /**
     * Created eagerly at class load. The class holds no fields besides this one, so every caller
     * shares the same instance.
     */
    private static PedometerCommandFactory sPedometerCommandFactory = new PedometerCommandFactory();

    private PedometerCommandFactory() {}

    public static PedometerCommandFactory getInstance() {
        return sPedometerCommandFactory;
    }

    /********************************* base command ***************************************************/
    /**
     * 16个字节的命令，第一个字节为命令位，
     * 最后一个字节为校验码；
     * 时间字段以BCD形式写入
     */
    public byte[] produceSetTimeCommand(Calendar calendar) {
        byte[] data = new byte[16];
        data[0] = 0x01;
        // Parsing the decimal string with radix 16 gives BCD. For example, a year offset of 23
        // becomes "23", which parses to 0x23. The same trick is used for every clock field below.
        data[1] = Byte.valueOf(calendar.get(Calendar.YEAR) - 2000 + "", 16);
        // Calendar.MONTH counts from 0, so 1 is added before encoding. For example, 0 becomes 1,
        // which is 0x01.
        data[2] = Byte.valueOf(calendar.get(Calendar.MONTH) + 1 + "", 16);
        data[3] = Byte.valueOf(calendar.get(Calendar.DAY_OF_MONTH) + "", 16);
        data[4] = Byte.valueOf(calendar.get(Calendar.HOUR_OF_DAY) + "", 16);
        data[5] = Byte.valueOf(calendar.get(Calendar.MINUTE) + "", 16);
        data[6] = Byte.valueOf(calendar.get(Calendar.SECOND) + "", 16);
        // addCRC must run last, after all payload bytes are set, because it sums the whole frame.
        addCRC(data);
        return data;
    }

    public byte[] produceGetTimeCommand() {
        byte[] data = new byte[16];
        data[0] = 0x41;
        addCRC(data);
        return data;
    }

    public byte[] produceSetGoalCommand(int goal) {
        byte[] data = new byte[16];
        data[0] = 0x0B;
        // The goal is sent as a 24-bit big-endian value. For example, 10000 is 0x002710, giving
        // bytes 0x00, 0x27, 0x10. Bits above 24 are dropped.
        data[1] = (byte) ((goal >> 16) & 0xFF);
        data[2] = (byte) ((goal >> 8) & 0xFF);
        data[3] = (byte) (goal & 0xFF);
        addCRC(data);
        return data;
    }

    public byte[] produceGetGoalCommand() {
        byte[] data = new byte[16];
        data[0] = 0x4B;
        addCRC(data);
        return data;
    }

    public byte[] produceGetCurrentActivityCommand() {
        byte[] data = new byte[16];
        data[0] = 0x48;
        addCRC(data);
        return data;
    }

    /**
     * 0x07: 查询总趋势
     */
    public byte[] produceGetOverviewCommand(int order) {
        byte[] data = new byte[16];
        data[0] = 0x07;
        // The int is cast to a byte, so only its low 8 bits are sent. For example, 257 is sent as
        // 0x01. The detail, goal-rate, delete-record and vibrate commands do the same.
        data[1] = (byte) order;
        addCRC(data);
        return data;
    }

    /**
     * 0x43: 查询详细
     */
    public byte[] produceGetDetailCommand(int order) {
        byte[] data = new byte[16];
        data[0] = 0x43;
        data[1] = (byte) order;
        addCRC(data);
        return data;
    }

    /**
     * 0x08: 查询达标率
     */
    public byte[] produceGetGoalRateCommand(int order) {
        byte[] data = new byte[16];
        data[0] = 0x08;
        data[1] = (byte) order;
        addCRC(data);
        return data;
    }

    public byte[] produceRebootCommand() {
        byte[] data = new byte[16];
        data[0] = 0x2E;
        addCRC(data);
        return data;
    }

    public byte[] produceSetPersonCommand(Persons persons) {
        byte[] data = new byte[16];
        data[0] = 0x02;
        // Only a gender value of 1 maps to 0x01. Every other value is sent as 0x00.
        data[1] = (byte) (persons.getGender() == 1 ? 0x01 : 0x00);
        data[2] = (byte) persons.getUserAgeFromBirthday();
        // Integer division truncates before the byte cast. For example, a height of 1755 becomes
        // 175. Weight is divided by 1000 and step length by 10 in the same way.
        data[3] = (byte) (persons.getHeight() / 10);
        data[4] = (byte) (persons.getWeight() / 1000);
        data[5] = (byte) (persons.getStepLength() / 10);
        addCRC(data);
        return data;
    }

    public byte[] produceGetPersonCommand() {
        byte[] data = new byte[16];
        data[0] = 0x42;
        addCRC(data);
        return data;
    }

    public byte[] produceRealTimeModeCommand(boolean isOpen) {
        byte[] data = new byte[16];
        // The same frame shape serves both switches: 0x09 turns real-time mode on and 0x0A turns
        // it off.
        if (isOpen) {
            data[0] = 0x09;
        } else {
            data[0] = 0x0A;
        }
        addCRC(data);
        return data;
    }

    // 校验码：最后一个字节为所有字节之和的低8位
    private void addCRC(byte[] data) {
        if (data.length == 16) {
            // Byte 15 is still 0 when this runs, so the loop sums only the payload. Summing signed
            // bytes gives the same low 8 bits as an unsigned sum. For example, a lone opcode 0x41
            // gives a checksum of 0x41.
            int crc = 0;
            for (int i = 0; i < 16; i++) {
                crc += data[i];
            }
            data[15] = (byte) (crc & 0xFF);
        } else {
            // When the length is wrong, the frame is returned unchanged and byte 15 holds no
            // checksum.
            System.err.println("length error.");
        }
    }

    /********************************* alarm command ***************************************************/
    /**
     * 0x54 byte1: ID  byte2: off/on byte3: hour byte4: minute
     * byte5~11：每天，每周一到周日是否使能
     */
    public byte[] produceAddAlarmCommand(Alarm alarm) {
        byte[] data = new byte[16];
        data[0] = 0x54;
        // An add uses ID 0xFF. An edit sends the alarm's serial number in this byte instead.
        data[1] = (byte) 0xFF;
        // State byte: a closed alarm sends 0xFF, an open alarm with repeat 0 sends 0x02, and any
        // other repeat value sends 0x01.
        if (alarm.isOpen()) {
            if (alarm.getRepeat() == 0) {
                data[2] = 0x02;
            } else {
                data[2] = 0x01;
            }
        } else {
            data[2] = (byte) 0xFF;
        }
        // The alarm time is parsed as "HH:mm". The formatter and the Calendar share the default
        // time zone, so hour and minute come back unchanged. For example, "07:45" gives 0x07 and
        // 0x45. If parsing fails, the Calendar keeps the current time and that hour and minute are
        // encoded.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        Calendar cld = Calendar.getInstance();
        Date date;
        try {
            date = formatter.parse(alarm.getTime());
            cld.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        data[3] = Byte.valueOf(cld.get(Calendar.HOUR_OF_DAY) + "", 16);
        data[4] = Byte.valueOf(cld.get(Calendar.MINUTE) + "", 16);
        // The first 7 repeat-day bytes go into frame bytes 5 to 11. The array must hold at least 7
        // entries.
        byte[] bytes = alarm.getRepeatDayByteArray();
        for (int i = 0; i < 7; i++) {
            data[i + 5] = bytes[i];
        }
        addCRC(data);
        return data;
    }

    public byte[] produceEditAlarmCommand(Alarm alarm) {
        byte[] data = new byte[16];
        data[0] = 0x54;
        // Only the low 8 bits of the serial number are sent.
        data[1] = (byte) alarm.getSerialNumber();
        if (alarm.isOpen()) {
            if (alarm.getRepeat() == 0) {
                data[2] = 0x02;
            } else {
                data[2] = 0x01;
            }
        } else {
            data[2] = (byte) 0xFF;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        Calendar cld = Calendar.getInstance();
        Date date;
        try {
            date = formatter.parse(alarm.getTime());
            cld.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        data[3] = Byte.valueOf(cld.get(Calendar.HOUR_OF_DAY) + "", 16);
        data[4] = Byte.valueOf(cld.get(Calendar.MINUTE) + "", 16);
        byte[] bytes = alarm.getRepeatDayByteArray();
        for (int i = 0; i < 7; i++) {
            data[i + 5] = bytes[i];
        }
        addCRC(data);
        return data;
    }

    /**
     * 0x55: 遍历所有闹钟
     */
    public byte[] produceGetAlarmCommand() {
        byte[] data = new byte[16];
        data[0] = 0x55;
        addCRC(data);
        return data;
    }

    public byte[] produceDeleteAlarmCommand(int id) {
        byte[] data = new byte[16];
        data[0] = 0x56;
        data[1] = (byte) id;
        addCRC(data);
        return data;
    }

    /************************************* reminder *******************************************************/
    /**
     * 0x25: 设置提醒
     */
    public byte[] produceSetReminderCommand(Reminder reminder) {
        byte[] data = new byte[16];
        data[0] = 0x25;
        // Reminder start and end times are encoded as BCD hours and minutes, like the clock
        // command.
        data[1] = Byte.valueOf(reminder.getStartTime().get(Calendar.HOUR_OF_DAY) + "", 16);
        data[2] = Byte.valueOf(reminder.getStartTime().get(Calendar.MINUTE) + "", 16);
        data[3] = Byte.valueOf(reminder.getEndTime().get(Calendar.HOUR_OF_DAY) + "", 16);
        data[4] = Byte.valueOf(reminder.getEndTime().get(Calendar.MINUTE) + "", 16);
        // A closed reminder sends 0 in the repeat byte whatever repeat value is stored.
        if (!reminder.isOpen()) {
            data[5] = 0x00;
        } else {
            data[5] = (byte) reminder.getRepeat();
        }
        data[6] = (byte) reminder.getPeriod();
        // The minimum step count is 16-bit big-endian. For example, 300 is 0x012C, giving bytes
        // 0x01 and 0x2C.
        data[7] = (byte)((reminder.getMinSteps() >> 8) & 0xFF);
        data[8] = (byte)(reminder.getMinSteps() & 0xFF);
        addCRC(data);
        return data;
    }

    // 查询当前提醒设置
    public byte[] produceGetReminderCommand() {
        byte[] data = new byte[16];
        data[0] = 0x26;
        addCRC(data);
        return data;
    }

    public byte[] produceBindSuccessCommand() {
        byte[] data = new byte[16];
        // This frame carries only its opcode, so its checksum equals 0x20.
        data[0] = 0x20;
        addCRC(data);
        return data;
    }

    public byte[] produceDeleteRecordCommand(int flag) {
        byte[] data = new byte[16];
        data[0] = 0x04;
        // The flag's meaning is decided by the device. Only its low byte is sent.
        data[1] = (byte) flag;
        addCRC(data);
        return data;
    }

    // 振动命令
    public byte[] produceMotorVibrateCommand(int option) {
        byte[] data = new byte[16];
        data[0] = 0x36;
        // The vibrate option is passed through as a single byte after opcode 0x36.
        data[1] = (byte) option;
        addCRC(data);
        return data;
    }

}

// Stand-in for the step band (a device, not rebuilt): advertises and answers the app's command frames behind Robolectric's Bluetooth shadows.
package com.evrebex.stub.band;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * A band named {@code <12-character code>6786841}. While Bluetooth is on and it is not connected,
 * it advertises its name to every LE scan twice a second. It accepts a GATT connection with service
 * FFF0 (write FFF6, notify FFF7) and answers each 16-byte command with reply frames computed from
 * its own state: clock, person, goal, quarter-hour records per day, alarms and sit reminder.
 */
public class StandInBand {
    public static final String SUFFIX = "6786841";
    private static final long ADVERTISING_INTERVAL = 500;
    /** a connection request takes this long to come up; the band advertises until then */
    private static final long CONNECTION_DELAY = 1000;
    private static final List<StandInBand> sBands = new ArrayList<>();

    private final String mCode;
    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mAdvertising = this::advertise;
    private BluetoothGatt mGatt;

    private Duration mClockOffset = Duration.ZERO;
    /** gender (1 = male), age, height cm, weight kg, step length cm */
    private int[] mPerson = {1, 30, 170, 60, 70};
    private int mGoal = 10000;
    private boolean mBound;
    /** per day, per quarter-hour slot: reply bytes 6..14 (type 0 activity, else sleep) */
    private final Map<LocalDate, TreeMap<Integer, int[]>> mRecords = new HashMap<>();
    /** per alarm: serial, on/off byte, BCD hour, BCD minute, 7 repeat days */
    private final List<int[]> mAlarms = new ArrayList<>();
    /** BCD start hour, start minute, end hour, end minute, repeat (0 = off), period, minimum steps (2 bytes) */
    private int[] mReminder = {0x09, 0x00, 0x18, 0x00, 0, 60, 0, 100};

    private StandInBand(String code, String address) {
        mCode = code.toUpperCase();
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(getName());
        shadowOf(mDevice).setGattConnectionInterceptor(this::accept);
    }

    /** Switches a band on; it advertises until stopAll(). */
    public static StandInBand start(String code) {
        StandInBand band = new StandInBand(code, String.format("C0:FF:EE:00:00:%02X", sBands.size() + 1));
        sBands.add(band);
        band.mHandler.post(band.mAdvertising);
        return band;
    }

    public static void stopAll() {
        for (StandInBand band : sBands) {
            band.mHandler.removeCallbacks(band.mAdvertising);
        }
        sBands.clear();
        StandInCamera.show(null);
    }

    public String getName() {
        return mCode + SUFFIX;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public boolean isBound() {
        return mBound;
    }

    /** Holds this band's barcode before the phone's camera. */
    public void showToCamera() {
        StandInCamera.show(mCode);
    }

    /** Counts steps in the current quarter-hour of the band's day. */
    public void walk(int steps) {
        LocalDateTime now = now();
        addSteps(now.toLocalDate(), (now.getHour() * 60 + now.getMinute()) / 15, steps);
    }

    public void record(int daysAgo, int slot, int steps) {
        addSteps(now().toLocalDate().minusDays(daysAgo), slot, steps);
    }

    public void sleep(int daysAgo, int slot, int quality) {
        int[] record = new int[9];
        Arrays.fill(record, quality);
        record[0] = 1;
        day(now().toLocalDate().minusDays(daysAgo)).put(slot, record);
    }

    /** The link drops (out of range); the band advertises again. */
    public void dropConnection() {
        if (mGatt != null) {
            shadowOf(mGatt).notifyDisconnection(mDevice.getAddress());
            mGatt = null;
        }
    }

    private void advertise() {
        if (mGatt != null && shadowOf(mGatt).isClosed()) {
            mGatt = null;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (mGatt == null && adapter.isEnabled()) {
            byte[] record = new byte[62];
            byte[] name = getName().getBytes();
            System.arraycopy(new byte[]{2, 1, 6, (byte) (name.length + 1), 9}, 0, record, 0, 5);
            System.arraycopy(name, 0, record, 5, name.length);
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                // Every scan sees the same signal strength, -60 dBm, whatever the band does; a
                // real band's signal strength changes with distance.
                callback.onLeScan(mDevice, -60, record);
            }
        }
        mHandler.postDelayed(mAdvertising, ADVERTISING_INTERVAL);
    }

    private void accept(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(uuid("FFF0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("FFF7"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("FFF6"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        final BluetoothGattCallback app = shadow.getGattCallback();
        // The app's own callback only hears about connection changes, service discovery and the
        // reply notifications. Its onCharacteristicWrite is never called here, whereas Android
        // reports each characteristic write to it. Any other event the shadow raises, such as
        // onDescriptorWrite, lands in this wrapper's empty defaults and does not reach the app.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                for (byte[] frame : answer(written.getValue())) {
                    notify.setValue(frame);
                    app.onCharacteristicChanged(gatt, notify);
                }
            }
        });
        mHandler.postDelayed(() -> {
            if (!shadow.isClosed()) {
                mGatt = gatt;
                shadow.notifyConnection(mDevice.getAddress());
            }
        }, CONNECTION_DELAY);
    }

    /** The reply frames to one command frame. */
    List<byte[]> answer(byte[] command) {
        List<byte[]> replies = new ArrayList<>();
        int op = command[0] & 0xFF;
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            sum += command[i];
        }
        if ((sum & 0xFF) != (command[15] & 0xFF)) {
            replies.add(frame(op | 0x80));
            return replies;
        }
        int[] c = new int[16];
        for (int i = 0; i < 16; i++) {
            c[i] = command[i] & 0xFF;
        }
        LocalDateTime now = now();
        switch (op) {
            case 0x01:
                mClockOffset = Duration.between(LocalDateTime.now(), LocalDateTime.of(2000 + bcd(c[1]),
                        bcd(c[2]), bcd(c[3]), bcd(c[4]), bcd(c[5]), bcd(c[6])));
                replies.add(frame(op));
                break;
            case 0x41:
                replies.add(frame(op, toBcd(now.getYear() - 2000), toBcd(now.getMonthValue()), toBcd(now.getDayOfMonth()),
                        toBcd(now.getHour()), toBcd(now.getMinute()), toBcd(now.getSecond())));
                break;
            case 0x02:
                mPerson = Arrays.copyOfRange(c, 1, 6);
                replies.add(frame(op));
                break;
            case 0x42:
                replies.add(frame(op, mPerson));
                break;
            case 0x0B:
                mGoal = (c[1] << 16) + (c[2] << 8) + c[3];
                replies.add(frame(op));
                break;
            case 0x4B:
                replies.add(frame(op, mGoal >> 16, mGoal >> 8, mGoal));
                break;
            case 0x08:
                replies.add(frame(op, 0, 0, 0, 0, goalRate(totals(now.toLocalDate().minusDays(c[1])))));
                break;
            case 0x07: {
                LocalDate date = now.toLocalDate().minusDays(c[1]);
                int[] t = totals(date);
                replies.add(frame(op, 0, 0, 0, 0, goalRate(t), t[0] >> 16, t[0] >> 8, t[0], 0, 0, 0, t[1] >> 16, t[1] >> 8, t[1]));
                boolean none = !mRecords.containsKey(date);
                replies.add(frame(op, 1, 0, none ? 0 : toBcd(date.getYear() - 2000), none ? 0 : toBcd(date.getMonthValue()),
                        none ? 0 : toBcd(date.getDayOfMonth()), t[2] >> 16, t[2] >> 8, t[2]));
                break;
            }
            case 0x09:
            case 0x48: {
                int[] t = totals(now.toLocalDate());
                replies.add(frame(op, t[0] >> 16, t[0] >> 8, t[0], 0, 0, 0, t[1] >> 16, t[1] >> 8, t[1], t[2] >> 16, t[2] >> 8, t[2]));
                break;
            }
            case 0x43: {
                LocalDate date = now.toLocalDate().minusDays(c[1]);
                TreeMap<Integer, int[]> day = mRecords.get(date);
                if (day == null || day.isEmpty()) {
                    replies.add(frame(op, 0xFF));
                    break;
                }
                TreeMap<Integer, int[]> slots = new TreeMap<>(day);
                slots.putIfAbsent(95, activity(0));
                for (Map.Entry<Integer, int[]> slot : slots.entrySet()) {
                    int[] head = {0xF0, toBcd(date.getYear() - 2000), toBcd(date.getMonthValue()), toBcd(date.getDayOfMonth()), slot.getKey()};
                    int[] values = Arrays.copyOf(head, 14);
                    System.arraycopy(slot.getValue(), 0, values, 5, 9);
                    replies.add(frame(op, values));
                }
                break;
            }
            case 0x04:
                mRecords.remove(now.toLocalDate().minusDays(c[1]));
                replies.add(frame(op));
                break;
            case 0x20:
                mBound = true;
                replies.add(frame(op));
                break;
            case 0x0A:
            case 0x2E:
            case 0x36:
                replies.add(frame(op));
                break;
            case 0x54: {
                int serial = c[1];
                if (serial == 0xFF) {
                    serial = 1;
                    while (alarm(serial) != null) {
                        serial++;
                    }
                } else if (alarm(serial) == null) {
                    replies.add(frame(op | 0x80));
                    break;
                }
                mAlarms.remove(alarm(serial));
                int[] alarm = Arrays.copyOfRange(c, 1, 12);
                alarm[0] = serial;
                mAlarms.add(alarm);
                replies.add(frame(op, serial));
                break;
            }
            case 0x55:
                if (mAlarms.isEmpty()) {
                    replies.add(frame(op, 0));
                }
                for (int[] alarm : mAlarms) {
                    int[] values = new int[12];
                    values[0] = mAlarms.size();
                    System.arraycopy(alarm, 0, values, 1, 11);
                    replies.add(frame(op, values));
                }
                break;
            case 0x56:
                replies.add(frame(mAlarms.remove(alarm(c[1])) ? op : op | 0x80));
                break;
            case 0x25:
                mReminder = Arrays.copyOfRange(c, 1, 9);
                replies.add(frame(op));
                break;
            case 0x26:
                replies.add(frame(op, mReminder));
                break;
            default:
                break;
        }
        return replies;
    }

    private LocalDateTime now() {
        return LocalDateTime.now().plus(mClockOffset);
    }

    private TreeMap<Integer, int[]> day(LocalDate date) {
        return mRecords.computeIfAbsent(date, d -> new TreeMap<>());
    }

    private void addSteps(LocalDate date, int slot, int steps) {
        int[] old = day(date).get(slot);
        day(date).put(slot, activity(steps + (old != null && old[0] == 0 ? old[3] + (old[4] << 8) : 0)));
    }

    /** An activity record: calories (0.01 kcal, low byte first), steps (low byte first), distance in m. */
    private int[] activity(int steps) {
        int distance = steps * mPerson[4] / 100;
        int calories = distance * mPerson[3] / 10;
        return new int[]{0, calories & 0xFF, calories >> 8, steps & 0xFF, steps >> 8, distance >> 8, distance & 0xFF, 0, 0};
    }

    /** steps, calories, distance of a day's activity records */
    private int[] totals(LocalDate date) {
        int[] totals = new int[3];
        TreeMap<Integer, int[]> day = mRecords.get(date);
        for (int[] r : day == null ? new ArrayList<int[]>() : day.values()) {
            if (r[0] == 0) {
                totals[0] += r[3] + (r[4] << 8);
                totals[1] += r[1] + (r[2] << 8);
                totals[2] += (r[5] << 8) + r[6];
            }
        }
        return totals;
    }

    private int goalRate(int[] totals) {
        return Math.min(255, totals[0] * 100 / Math.max(1, mGoal));
    }

    private int[] alarm(int serial) {
        for (int[] alarm : mAlarms) {
            if (alarm[0] == serial) {
                return alarm;
            }
        }
        return null;
    }

    private static byte[] frame(int op, int... values) {
        byte[] frame = new byte[16];
        frame[0] = (byte) op;
        for (int i = 0; i < values.length; i++) {
            frame[i + 1] = (byte) values[i];
        }
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            sum += frame[i];
        }
        frame[15] = (byte) sum;
        return frame;
    }

    private static int bcd(int value) {
        return (value >> 4) * 10 + (value & 0x0F);
    }

    private static int toBcd(int value) {
        return (value / 10 << 4) + value % 10;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805F9B34FB");
    }
}

package com.evrebex.tracker.pedometer.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: text checks, rounding, day arithmetic and device facts.
 */
public class Utils {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /** AD types of a complete and a shortened local name in BLE advertisement data */
    private static final int AD_COMPLETE_LOCAL_NAME = 0x09;
    private static final int AD_SHORT_LOCAL_NAME = 0x08;

    /**
     * True for null, "" and text of blanks only.
     */
    public static boolean isEmptyString(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    public static double keep1Decimal(double value) {
        return keepDecimal(value, 1, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Rounds to scale decimals with the given BigDecimal rounding mode (3 = floor, 4 = half up).
     */
    public static double keepDecimal(double value, int scale, int roundingMode) {
        return BigDecimal.valueOf(value).setScale(scale, roundingMode).doubleValue();
    }

    public static double getDecimalDouble(double value, int scale, int roundingMode) {
        return keepDecimal(value, scale, roundingMode);
    }

    /**
     * Calendar days from the local day of time2 to the local day of time1: 0 on the same day,
     * positive when time1 is later.
     */
    public static int dateInterval(long time1, long time2) {
        return (int) Math.round((startOfDay(time1) - startOfDay(time2)) / (double) DAY_MILLIS);
    }

    private static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The local name in BLE advertisement data (length, type, data structures), "" when it has
     * none.
     */
    public static String getDeviceNameFromBroadCastData(byte[] advData) {
        int index = 0;
        while (advData != null && index < advData.length) {
            int length = advData[index] & 0xff;
            if (length == 0 || index + length >= advData.length) {
                break;
            }
            int type = advData[index + 1] & 0xff;
            if (type == AD_COMPLETE_LOCAL_NAME || type == AD_SHORT_LOCAL_NAME) {
                return new String(advData, index + 2, length - 1, Charset.forName("UTF-8"));
            }
            index += length + 1;
        }
        return "";
    }

    /**
     * A string attribute given as text or as a string resource.
     */
    public static String getResourceString(Context context, TypedArray typedArray, int index) {
        int resId = typedArray.getResourceId(index, 0);
        return resId != 0 ? context.getString(resId) : typedArray.getString(index);
    }

    /**
     * A nickname for display: "" for none.
     */
    public static String formatString(String text) {
        return text == null ? "" : text;
    }

    public static boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static int getDeviceScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Where the camera and the crop write the new avatar before it is uploaded.
     */
    public static File getAvatarTempFile() {
        return new File(Environment.getExternalStorageDirectory(), "avatar_temp.png");
    }

    /**
     * Whether there is an adapter that is on, so turning it off on exit has an effect.
     */
    public static boolean shouldDisableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}

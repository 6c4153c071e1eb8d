/*
 * Maps a device to one of six band colours by taking the last decimal digit of its product type
 * and choosing the constant whose index matches. Black is the fallback whenever that fails.
 */
package com.evrebex.tracker.pedometer.user.band;

import com.evrebex.tracker.pedometer.database.Device;

public enum BandColorType {
    black(0),
    white(1),
    blue(2),
    yellow(3),
    orange(4),
    red(5);

    private int mIndex;

    BandColorType(int index) {
        mIndex = index;
    }

    public int getType() {
        return mIndex;
    }

    public static BandColorType getBandTypeFromIndex(Device device) {
        int index = getIndexOfBand(device);
        switch (index) {
            case 0:
                return BandColorType.black;
            case 1:
                return white;
            case 2:
                return blue;
            case 3:
                return yellow;
            case 4:
                return orange;
            case 5:
                return red;
        }
        // Indices outside 0 to 5 fall through to black. This covers digits 6 to 9 and also the
        // negative remainder a negative product type gives: "-13" yields -3.
        return BandColorType.black;
    }

    public static int getIndexOfBand(Device device) {
        int index = 0;
        try {
            // The last digit of the product type encodes the band colour.
            String productType = device.getProductType();
            // For example, product type "1003" gives 1003 % 10 = 3, which is yellow. A non-numeric
            // type or any other exception is swallowed and leaves index 0, which is black.
            index = Integer.valueOf(productType) % 10;
        } catch (Exception e) {
        }
        return index;
    }
}

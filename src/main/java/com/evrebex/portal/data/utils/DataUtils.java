package com.evrebex.portal.data.utils;

import com.evrebex.portal.data.DataChannel;

/**
 * The one data channel of the process and its settings.
 */
public class DataUtils {
    private static final DataChannel sDataChannel = new DataChannel();

    public static DataChannel getDataChannel() {
        return sDataChannel;
    }

    public static DataChannel.Config getConfig() {
        return sDataChannel.config();
    }
}

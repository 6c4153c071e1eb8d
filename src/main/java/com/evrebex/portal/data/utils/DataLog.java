/*
 * Sends log messages according to flags read from DataUtils.getConfig() on every call. On Android
 * each message gets a "portal" prefix; on other platforms it does not. Debug output appears only
 * when the config's debug flag is on, while errors are always written.
 */
package com.evrebex.portal.data.utils;

import com.evrebex.portal.Log;

/**
 * 定义log相关的操作
 *
 */

public class DataLog
{

    private static Boolean isAndroid()
    {
        return DataUtils.getConfig().getAndroid();
    }

    public static void debug(String s)
    {
        if (DataUtils.getConfig().getDebug())
        {
            if (isAndroid())
            {
                Log.d("portal" + "[debug]" + s);
            }
            else
            {
                Log.d("[debug]" + s);
            }
        }
    }

    public static void error(String s)
    {
        if (isAndroid())
        {
            Log.e("portal" + "[error]" + s);
        }
        else
        {
            System.err.println("[error]" + s);
        }
    }

    /**
     * On Android the message contains only the exception's string form. On other platforms an
     * "[error]" marker goes to Log.d and the full stack trace goes to System.err.
     */
    public static void error(Exception e)
    {
        if (isAndroid())
        {
            Log.e("portal" + "[error]" + e);
        }
        else
        {
            Log.d("[error]");
            e.printStackTrace(System.err);
        }
    }
}

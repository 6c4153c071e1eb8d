/*
 * A single shared instance passes Retrofit's RestAdapter log lines to the app's Log.i. Each line
 * is prefixed with the calling source file's base name, line number and method name, all read from
 * the current stack.
 */
package com.evrebex.portal.data.utils;

import com.evrebex.portal.Log;

import retrofit.RestAdapter;

public class RetrofitLog implements RestAdapter.Log
{
    private static RetrofitLog sInstance = new RetrofitLog();

    private RetrofitLog()
    {
    }

    public static RetrofitLog getInstance()
    {
        return sInstance;
    }

    @Override
    public void log(String s)
    {
        Log.i(getClassName() + "Retrofit\t@line:" + getLineNumber() + "\t" + getMethodName() + "\t" + s);
    }

    private static String getMethodName()
    {
        // In the new stack, index 0 is this helper, index 1 is log() and index 2 is the code that
        // called log(). The other two helpers use the same depth.
        StackTraceElement stackTrack = (new Throwable()).getStackTrace()[2];
        return stackTrack.getMethodName();
    }

    private static String getLineNumber()
    {
        StackTraceElement stackTrack = (new Throwable()).getStackTrace()[2];
        return String.valueOf(stackTrack.getLineNumber());
    }

    private static String getClassName()
    {
        StackTraceElement stackTrack = (new Throwable()).getStackTrace()[2];
        String classname = stackTrack.getFileName();
        // Cuts the name at its first dot, so "RestAdapter.java" becomes "RestAdapter".
        return classname.substring(0, classname.indexOf('.'));
    }
}

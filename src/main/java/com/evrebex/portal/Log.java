/*
 * Logging switch and caller-tagged logcat wrapper for the portal layer. closeLog and openLog flip
 * the local flag and also turn the retrofit LogUtils logging and ActiveAndroidLog off or on.
 * getLogLevel lets REST code map the same flag to a RestAdapter level. Each level method writes
 * only when the flag is clear, tagging the entry with the caller's file name and line taken from
 * the stack.
 */
package com.evrebex.portal;

import com.evrebex.portal.data.activeandroid.util.ActiveAndroidLog;

import retrofit.LogUtils;
import retrofit.RestAdapter;

public class Log {
	private static boolean sCloseLog = false;

	public static void closeLog() {
		sCloseLog = true;
		LogUtils.closeLog();
		ActiveAndroidLog.setEnabled(false);
	}
	
	public static void openLog() {
		sCloseLog = false;
		LogUtils.openLog();
		ActiveAndroidLog.setEnabled(true);
	}
	
	/**
	 * Read on each call, so it returns NONE after closeLog and FULL otherwise, matching the flag
	 * at that moment.
	 */
	public static RestAdapter.LogLevel getLogLevel() {
		return sCloseLog ? RestAdapter.LogLevel.NONE : RestAdapter.LogLevel.FULL;
	}

	public static void d(Object msg) {
		if (!sCloseLog) {
			android.util.Log.d(
					getClassName(),
					"@line:" + getLineNumber() + "\t"
							+ msg);
		}
	}

	/**
	 * The no-argument form logs the calling method's name in place of a message, as a trace
	 * marker.
	 */
	public static void d() {
		if (!sCloseLog) {
			android.util.Log.d(
					getClassName(),
					"@line:" + getLineNumber() + "\t"
							+ getMethodName());
		}
	}

	public static void e(Object msg) {
		if (!sCloseLog) {
			android.util.Log.e(
					getClassName(),
					"@line:" + getLineNumber() + "\t"
							+ msg);
		}
	}

	public static void e() {
		if (!sCloseLog) {
			android.util.Log.e(
					getClassName(),
					"@line:" + getLineNumber() + "\t"
							+ getMethodName());
		}
	}

	public static void i(Object msg) {
		if (!sCloseLog) {
			android.util.Log.i(
					getClassName(),
					"@line:" + getLineNumber() + "\t"
							+ msg);
		}
	}

	public static void i() {
		if (!sCloseLog) {
			android.util.Log.i(
					getClassName(),
					"@line:" + getLineNumber() + "\t"
							+ getMethodName());
		}
	}

	public static void w(Object msg) {
		if (!sCloseLog) {
			android.util.Log.w(
					getClassName(),
					"@line:" + getLineNumber() + "\t"
							+ msg);
		}
	}

	public static void w() {
		if (!sCloseLog) {
			android.util.Log.w(
					getClassName(),
					"@line:" + getLineNumber() + "\t"
							+ getMethodName());
		}
	}

	public static void v(Object msg) {
		if (!sCloseLog) {
			android.util.Log.v(
					getClassName(),
					"@line:" + getLineNumber() + "\t"
							+ msg);
		}
	}

	public static void v() {
		if (!sCloseLog) {
			android.util.Log.v(
					getClassName(),
					"@line:" + getLineNumber() + "\t"
							+ getMethodName());
		}
	}

	/**
	 * Index 2 skips this helper and the level method, so it names the real caller only while
	 * called directly from d, e, i, w or v.
	 */
	private static String getMethodName() {
		StackTraceElement[] sts = new Throwable().getStackTrace();
		return sts[2].getMethodName();
	}

	private static String getLineNumber() {
		StackTraceElement[] sts = new Throwable().getStackTrace();
		return String.valueOf(sts[2].getLineNumber());
	}

	private static String getClassName() {
		StackTraceElement[] sts = new Throwable().getStackTrace();
		String fileName = sts[2].getFileName();
		return fileName.substring(0, fileName.indexOf('.'));
	}
}

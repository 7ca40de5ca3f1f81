package com.fennoria.BibleReader.Common.Tools;

import android.util.Log;

/**
 * Logging wrapper over android.util.Log. d1 and d2 are the debug channels of the data engines and
 * of the schedulers and widgets; t is the timing log of StopWatch.
 */
public class Cat {
	// PurchaseManager turns the billing logs on when this reads "DEBUG_ENABLE".
	public static String INAPP_DEBUG = "DEBUG_DISABLE";
	private static final String TIMER_TAG = "StopWatch";

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d1(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d2(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	public static void t(String msg) {
		Log.d(TIMER_TAG, msg);
	}
}

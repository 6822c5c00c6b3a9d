/*
 * Static helpers that send debug and error lines to logcat under the tag Touch.
 */
package com.bravatro.thanks.touch.log;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log under one tag.
 */
public class Debug {
	private static final String TAG = "Touch";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}

	public static void exception(String msg) {
		Log.e(TAG, msg);
	}

	public static void exception(Exception e) {
		// Passing the exception as the third argument makes logcat include its stack trace; the
		// String overload logs only the text.
		Log.e(TAG, e.toString(), e);
	}
}

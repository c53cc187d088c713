package com.welvilin.stopmotionstudio.util;

import android.util.Log;

public class Logger {

	private static final String TAG = "StopMotion";

	public static void log(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void log(String format, Object... args) {
		Log.d(TAG, String.format(format, args));
	}

	public static void log(String message, Throwable t) {
		Log.e(TAG, message, t);
	}
}

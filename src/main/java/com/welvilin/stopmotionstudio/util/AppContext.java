package com.welvilin.stopmotionstudio.util;

import android.content.Context;

/**
 * The application context, set first thing by MainActivity.onCreate, for code that has no context
 * of its own.
 */
public class AppContext {

	public static Context context;

	public static String getString(int resId) {
		return context.getString(resId);
	}
}

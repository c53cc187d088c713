package com.welvilin.stopmotionstudio.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in the app's shared preferences, so that they last across starts. Until context is
 * set, AppContext.context is used.
 */
public class AppSettings {

	private static AppSettings instance;

	public Context context;

	public static synchronized AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	private SharedPreferences getPreferences() {
		Context c = (context != null) ? context : AppContext.context;
		return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public void setValue(String key, String value) {
		getPreferences().edit().putString(key, value).apply();
	}

	public String getString(String key, String defaultValue) {
		return getPreferences().getString(key, defaultValue);
	}
}

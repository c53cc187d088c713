package com.welvilin.stopmotionstudio.util;

import android.app.Activity;

public class Utils {

	private static float density = 1.0f;

	/** Reads the display's density, which dpToPx uses. */
	public static void init(Activity activity) {
		density = activity.getResources().getDisplayMetrics().density;
	}

	public static int dpToPx(int dp) {
		return Math.round(dp * density);
	}
}

package com.welvilin.stopmotionstudio.util;

import android.content.Context;
import android.content.DialogInterface;

import com.welvilin.stopmotionstudio.ui.AlertView;
import com.welvilin.stopmotiontv.R;

public class DialogUtils {

	/** Shows the message with an OK button that calls the listener, which may be null. */
	public static void showAlert(Context context, String message,
			DialogInterface.OnClickListener listener) {
		AlertView alertView = new AlertView(context);
		alertView.setMessage(message);
		alertView.setPositiveButton(R.string.ok, listener);
		alertView.show();
	}
}

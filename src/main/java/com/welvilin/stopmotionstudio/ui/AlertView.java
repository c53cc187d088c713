/*
 * Builds and shows a one-off alert dialog from values gathered through setters. Each call to
 * show() inflates a new layout, fills in the icon, title, message, buttons and an optional custom
 * view, and hides each part whose value is left at zero or null. Both buttons dismiss the dialog
 * before calling their listener, which gets 0 for the positive button and 1 for the negative one.
 * Cancelling the dialog reports through those same listeners and codes.
 */
package com.welvilin.stopmotionstudio.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.stopmotiontv.R;

public class AlertView {
	
	/**
	 * Chooses the built-in icon used when no explicit icon resource is set. The regular type shows
	 * no icon at all.
	 */
	public static enum AlertViewType {
		CAAlertViewTypeRegular(0),
		CAAlertViewTypeSuccess(1),
		CAAlertViewTypeCaution(2),
		CAAlertViewTypWarning(3),
		CAAlertViewTypeError(4),
		CAAlertViewTypInfo(5);
		
		private final int value;
		
		private AlertViewType(int value) {
			this.value = value;
		}
	}
	
	private Context context;
	private int titleResId;
	private int messageResId;
	private String message;
	private int positiveBtnResId;
	private int negativeBtnResId;
	private int iconResId;
	private View customView;
	private OnClickListener positiveListener;
	private OnClickListener negativeListener;
	/**
	 * Defaults to the regular type, so a dialog built without setType has no icon unless iconResId
	 * is non-zero.
	 */
	private AlertViewType type = AlertViewType.CAAlertViewTypeRegular;
	
	public AlertView(Context context) {
		this.context = context;
	}
	
	public void show() {
		final Dialog dialog = new Dialog(this.context);
		// Removes the platform title bar so only the layout's own title view can show a title.
		// This must run before the setContentView call at the end of show().
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        // Get layout view.
        LayoutInflater li = LayoutInflater.from(this.context);
        LinearLayout alertLayout = (LinearLayout) li.inflate(R.layout.caalertview, null);
		
        // Set icon
        ImageView iconImageView = alertLayout.findViewById(R.id.image);
        
        // An explicit icon resource takes priority, and the type picks one only when that resource
        // is zero. For example, CAAlertViewTypeCaution with iconResId 0 shows ic_error_outline.
        int iResId = this.iconResId;
        if (iResId == 0) {
	        switch (this.type) {
				case CAAlertViewTypInfo:
					iResId = R.drawable.ic_info_outline;
					iconImageView.setImageResource(iResId);
					break;
				case CAAlertViewTypWarning:
					iResId = R.drawable.ic_close;
					iconImageView.setImageResource(iResId);
					break;
				case CAAlertViewTypeCaution:
					iResId = R.drawable.ic_error_outline;
					iconImageView.setImageResource(iResId);
					break;
				case CAAlertViewTypeError:
					iResId = R.drawable.alertview_error;
					iconImageView.setImageResource(iResId);
					break;
				case CAAlertViewTypeSuccess:
					iResId = R.drawable.ic_check;
					iconImageView.setImageResource(iResId);
					break;
				// The regular type has no icon, so the image view is removed from the layout
				// instead of being left empty.
				default:
					iconImageView.setVisibility(View.GONE);
	        }
        } else {
        	iconImageView.setImageResource(iResId);
        }
		
		
        // Set title
        TextView titleView = alertLayout.findViewById(R.id.title);
        if (this.titleResId != 0) {
        	titleView.setText(this.titleResId);
        } else {
        	titleView.setVisibility(View.GONE);
        }

        // Set message
        TextView messageView = alertLayout.findViewById(R.id.message);
        // A message resource takes priority over the message string. When neither is set, the
        // message view is hidden.
        if (this.messageResId != 0) {
        	messageView.setText(this.messageResId);
        } else if (this.message != null) {
        	messageView.setText(this.message);
        } else {
        	messageView.setVisibility(View.GONE);
        }
        
        // Set positive Button
		TextView positiveButton = alertLayout.findViewById(R.id.positiveBtn);
		// The positive button is never hidden and its text always comes from a resource id.
		// setPositiveButton therefore has to supply a real string resource before show() is
		// called.
		positiveButton.setText(this.positiveBtnResId);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the listener runs, so a button with a null
				// listener still closes the dialog.
				dialog.dismiss();
				if (positiveListener != null)
					positiveListener.onClick(dialog, 0);
			}
		});
		
        // Set negative Button
		TextView negativeButton = alertLayout.findViewById(R.id.negativeBtn);
		// A zero id hides the negative button, which leaves the positive button alone.
		if (this.negativeBtnResId == 0) {
			negativeButton.setVisibility(View.GONE);
		} else {
			negativeButton.setText(this.negativeBtnResId);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (negativeListener != null)
						negativeListener.onClick(dialog, 1);
				}
			});
		}
		
		// Add custom view
		FrameLayout customContentView = alertLayout.findViewById(R.id.view);
		// The custom view container is made visible only when a view was supplied. Otherwise it
		// keeps the visibility set in the layout.
		if (this.customView != null) {
			customContentView.setVisibility(View.VISIBLE);
			customContentView.addView(this.customView);
		}
		
		// Cancel listener
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			// Cancelling, for example with Back, is not a button click. It reports to the negative
			// listener with code 1 if one is set, and otherwise to the positive listener with code
			// 0, so a one-button alert still learns it was closed.
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (negativeListener != null)
					negativeListener.onClick(dialogInterface, 1);
				else if (positiveListener != null)
					positiveListener.onClick(dialogInterface, 0);
			}
		});
		
        // Configure and show
        dialog.setContentView(alertLayout);
        dialog.show();
	}

	public void setTitleResId(int titleResId) {
		this.titleResId = titleResId;
	}

	/**
	 * Stores the label and the listener together. A null listener still gives a working button
	 * that only dismisses the dialog.
	 */
	public void setPositiveButton(int positiveBtnResId,
			OnClickListener positiveListener) {
		this.positiveBtnResId = positiveBtnResId;
		this.positiveListener = positiveListener;
	}
	
	public void setType(AlertViewType type) {
		this.type = type;
	}

	
	
	
	public void setMessage(String message) {
		this.message = message;
	}

}

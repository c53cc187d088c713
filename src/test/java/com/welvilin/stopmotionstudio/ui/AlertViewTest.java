package com.welvilin.stopmotionstudio.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ImageView;

import com.welvilin.stopmotiontv.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlertViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private Dialog show(AlertView alertView) {
		alertView.show();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void iconFollowsTheTypeAndRegularHidesIt() {
		AlertView alertView = new AlertView(activity);
		alertView.setPositiveButton(R.string.ok, null);
		alertView.setType(AlertView.AlertViewType.CAAlertViewTypeSuccess);
		ImageView icon = show(alertView).findViewById(R.id.image);
		assertEquals(R.drawable.ic_check, shadowOf(icon.getDrawable()).getCreatedFromResId());

		alertView.setType(AlertView.AlertViewType.CAAlertViewTypeRegular);
		assertEquals(ImageView.GONE, show(alertView).findViewById(R.id.image).getVisibility());
	}

	@Test
	public void unsetPartsAreHiddenAndCancelGoesToThePositiveListener() {
		List<Integer> which = new ArrayList<>();
		AlertView alertView = new AlertView(activity);
		alertView.setPositiveButton(R.string.ok, (dialog, w) -> which.add(w));
		Dialog dialog = show(alertView);
		assertEquals(ImageView.GONE, dialog.findViewById(R.id.title).getVisibility());
		assertEquals(ImageView.GONE, dialog.findViewById(R.id.message).getVisibility());
		assertEquals(ImageView.GONE, dialog.findViewById(R.id.negativeBtn).getVisibility());
		dialog.cancel();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(0), which);
	}
}

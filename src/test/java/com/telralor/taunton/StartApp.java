package com.telralor.taunton;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telralor.taunton.activities.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: starts the stub server, launches Home as Android starts a
 * launcher on a phone with storage, a position and WiFi, waits for the start-up work and
 * prints what the screen shows. (Not one of the tests: its name is left out of their run.)
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Home home = Device.startHome();
		// Start-up work is allowed to finish before the screen is read.
		Device.settle(500);
		StringBuilder screen = new StringBuilder("\n=== " + home.getClass().getName() + " ===\n");
		describe(home, home.getWindow().getDecorView(), "", screen);
		// getShownDialogs also keeps dismissed dialogs; only those still showing are printed.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) {
				screen.append("=== dialog ===\n");
				describe(home, dialog.getWindow().getDecorView(), "", screen);
			}
		System.out.println(screen);
	}

	/** Each shown view: its class, its id, its tag and its text. */
	static void describe(Activity activity, View view, String indent, StringBuilder out) {
		// A hidden view is skipped together with its children.
		if (!view.isShown())
			return;
		out.append(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			String id = String.valueOf(view.getId());
			// An id set in code has no resource entry and throws here, so the number is printed
			// instead.
			try {
				id = activity.getResources().getResourceEntryName(view.getId());
			} catch (Exception notAResource) {
			}
			out.append(" #").append(id);
		}
		// Only String and Integer tags are printed; tags of other types are left out.
		if (view.getTag() instanceof String || view.getTag() instanceof Integer)
			out.append(" [").append(view.getTag()).append(']');
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(" \"").append(((TextView) view).getText().toString().replace("\n", " ")).append('"');
		out.append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(activity, ((ViewGroup) view).getChildAt(i), indent + "  ", out);
	}
}

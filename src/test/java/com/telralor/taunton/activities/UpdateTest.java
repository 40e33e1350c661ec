/*
 * Robolectric tests of the update check, which compares the stored items in clsShared.TGA_DBase
 * with the changes served for the app's town. Updates are started from the Update button, from
 * Home's autoUpdate run directly, or through wsAdapter.checkForUpdates, and are followed through
 * the "Updates Available" and "Update Complete" dialogs. The date of the last check lives under
 * "lastUpdateCheck" in the "TauntonTG" preferences: it sets which changes count, and it is moved
 * only after a clean update. clsShared.AppID selects the town whose changes apply.
 */
package com.telralor.taunton.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telralor.taunton.Device;
import com.telralor.tga.shared.adapters.wsAdapter;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsTownItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The condition needs the latest alert dialog to be showing with exactly this title;
	 * String.valueOf makes a missing title "null" instead of throwing.
	 */
	static AlertDialog waitForDialog(final String title) throws Exception {
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * A linear search of all stored items; null means no item has that guid, which is how removals
	 * are checked.
	 */
	static clsTownItem find(String guid) {
		for (clsTownItem t : clsShared.TGA_DBase.allItems)
			if (t.get_guid().equals(guid))
				return t;
		return null;
	}

	/**
	 * Returns null when no check date has ever been stored.
	 */
	static String lastCheck(Home home) {
		return home.getSharedPreferences("TauntonTG", 0).getString("lastUpdateCheck", null);
	}

	@Test
	public void updateButtonAppliesTheChangesAndTheirImages() throws Exception {
		Home home = Device.startHome();
		home.findViewById(clsShared.getResourceID(home, "cmdUpdate", "id")).performClick();
		AlertDialog ask = waitForDialog("Updates Available");
		assertTrue(shadowOf(ask).getMessage().toString().startsWith("There are 5 items"));
		// The positive button accepts; the five changes are then applied, images included.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog done = waitForDialog("Update Complete");
		assertTrue(shadowOf(done).getMessage().toString().startsWith("Please note"));

		// added, with its new category and the images
		assertEquals("Odeon Cinema", find("tga-7-0019").get_name());
		assertEquals("Cinemas", find("tga-7-0019").get_categoryName());
		assertTrue(Device.dataFile("odeon_taunton.jpg").length() > 0);
		assertTrue(Device.dataFile("cat_cinema.png").length() > 0);
		// changed, removed, and the other town's item left out
		assertEquals("01823 259111", find("tga-7-0005").get_phone());
		assertEquals("9 High Street", find("tga-7-0014").get_address1());
		assertNull(find("tga-7-0015"));
		assertNull(find("tga-8-0501"));
		// The stored check date follows the pattern dd/dd/dddd dd:dd once an update succeeds.
		assertTrue(lastCheck(home).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));

		done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// A second check straight after finds nothing, since the date has moved past every change.
		home.findViewById(clsShared.getResourceID(home, "cmdUpdate", "id")).performClick();
		waitForDialog("No Updates");
	}

	@Test
	public void automaticCheckPromptsOnlyForFiveOrMoreChanges() throws Exception {
		Home home = Device.startHome();
		// Counting from this date gives fewer than five changes, so the automatic check must not
		// open its prompt.
		home.getSharedPreferences("TauntonTG", 0).edit().putString("lastUpdateCheck", "04/09/2013 10:00").commit();
		// autoUpdate is an inner class of Home and is run here on the test thread, not scheduled.
		home.new autoUpdate().run();
		Device.settle(3500);
		assertFalse(clsShared.isAutoUpdateOpen);

		// With no date stored, every change counts and the prompt appears.
		home.getSharedPreferences("TauntonTG", 0).edit().remove("lastUpdateCheck").commit();
		home.new autoUpdate().run();
		AlertDialog ask = waitForDialog("Updates Available");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog("Update Complete");
		assertEquals("The Brewhouse Theatre", find("tga-7-0020").get_name());
	}

	@Test
	public void aMissingImageIsReportedAndTheDateNotMoved() throws Exception {
		// the neighbouring town's build: its new item's image is not on the image host
		Home home = Device.startHome();
		// AppID is set after startHome and switches the update to town 8's changes.
		clsShared.AppID = 8;
		home.findViewById(clsShared.getResourceID(home, "cmdUpdate", "id")).performClick();
		waitForDialog("Updates Available").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog done = waitForDialog("Update Complete");
		assertTrue(shadowOf(done).getMessage().toString().contains("there appears to have been a problem"));
		assertEquals("Wellington Museum", find("tga-8-0501").get_name());
		// The date is not stored, so the next check will offer the same changes again.
		assertNull(lastCheck(home));
	}

	@Test
	public void changesAreCountedFromTheDateTheAppSends() throws Exception {
		Device.startHome();
		wsAdapter ws = new wsAdapter();
		// kk hours: 24:00 is the first minute of the day
		assertEquals(2, ws.checkForUpdates(null, "05/09/2013 24:00"));
		assertEquals(1, ws.checkForUpdates(null, "05/09/2013 23:59"));
		// An unparseable date yields 0 changes rather than an exception.
		assertEquals(0, ws.checkForUpdates(null, "not a date"));
	}
}

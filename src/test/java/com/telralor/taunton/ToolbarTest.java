/*
 * Robolectric tests of Home's toolbar screens: the web buttons, the tides screen and a PDF link on
 * an item page. Each test starts Home through Device, clicks a view found by resource name through
 * clsShared.getResourceID, and checks the activity that opens. The web test checks each button's
 * page against a string resource, the tides test reads the day tables and then the failure path,
 * and the PDF test checks the file handed to the viewer intent.
 */
package com.telralor.taunton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telralor.taunton.activities.Home;
import com.telralor.tga.shared.activities.AlternateItemView;
import com.telralor.tga.shared.activities.Tides;
import com.telralor.tga.shared.activities.Web;
import com.telralor.tga.shared.classes.clsShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
	/**
	 * Reads the TextView at a child index of a row; throws ClassCastException if that child is not
	 * a TextView.
	 */
	static String text(View row, int child) {
		return ((TextView) ((ViewGroup) row).getChildAt(child)).getText().toString();
	}

	@Test
	public void webButtonsOpenTheirPagesInTheWebScreen() throws Exception {
		Home home = Device.startHome();
		// Pairs of a button's id name and the name of the string resource holding the URL that
		// button is expected to load.
		String[][] buttons = { { "cmdTwitter", "twitter" }, { "cmdFacebook", "facebook" }, { "cmdLocal", "localNews" }, { "cmdWeather", "weather" } };
		for (String[] b : buttons) {
			home.findViewById(clsShared.getResourceID(home, b[0], "id")).performClick();
			Web web = Device.next(home, Web.class);
			WebView page = (WebView) web.findViewById(clsShared.getResourceID(web, "webMain", "id"));
			// The URL last loaded into the WebView must equal that string, e.g. cmdWeather against
			// the "weather" string.
			assertEquals(home.getString(clsShared.getResourceID(home, b[1], "string")), shadowOf(page).getLastLoadedUrl());
		}
	}

	@Test
	public void tidesShowEachDaysHighAndLowWatersAndTheGraph() throws Exception {
		Home home = Device.startHome();
		home.findViewById(clsShared.getResourceID(home, "cmdTides", "id")).performClick();
		final Tides tides = Device.next(home, Tides.class);
		Device.waitForProgress();
		assertEquals("BURNHAM-ON-SEA", tides.txtTitle.getText().toString());
		LinearLayout days = tides.llTideTimes;
		// Eight children: index 0 is today's table, and index 7 must be the graph image.
		assertEquals(8, days.getChildCount());
		TableLayout today = (TableLayout) days.getChildAt(0);
		// a date row, then a row and a separator for each high or low water
		assertTrue(today.getChildCount() >= 7);
		TableRow first = (TableRow) today.getChildAt(1);
		assertTrue(text(first, 0).equals("High Tide:") || text(first, 0).equals("Low Tide:"));
		// The time must be HH:MM and the height look like "(5.2 m)"; the text itself is the
		// failure message.
		assertTrue(text(first, 1), text(first, 1).matches("\\d\\d:\\d\\d"));
		assertTrue(text(first, 2), text(first, 2).matches("\\(\\d+\\.\\d m\\)"));
		assertTrue(days.getChildAt(7) instanceof ImageView);

		// for a town whose tide times can't be had, the user is told, and OK leaves the screen
		ShadowAlertDialog.reset();
		// The town is passed as an extra with action "town", not taken from the app's default.
		final Tides none = Robolectric.buildActivity(Tides.class, new Intent(home, Tides.class).setAction("town").putExtra("town", "wellington")).setup().get();
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Could Not Connect", shadowOf(told).getTitle().toString());
		// The neutral button is the dialog's OK; pressing it must finish the screen.
		told.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Device.settle(50);
		assertTrue(none.isFinishing());
	}

	@Test
	public void aPdfLinkIsDownloadedAndOpened() throws Exception {
		Home home = Device.startHome();
		clsShared.CurrentTownItem = ItemInfoTest.item("Vivary Park");
		final AlternateItemView aiv = org.robolectric.Robolectric.buildActivity(AlternateItemView.class, new Intent(home, AlternateItemView.class)).setup().get();
		aiv.findViewById(clsShared.getResourceID(aiv, "lblWebsite", "id")).performClick();
		// peek leaves the intent queued, so getNextStartedActivity below still returns it.
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(aiv).peekNextStartedActivity() != null;
			}
		});
		Intent view = shadowOf(aiv).getNextStartedActivity();
		assertEquals("application/pdf", view.getType());
		File pdf = new File(view.getData().getPath());
		// The file must sit in a directory ending with the package name, carry the map's name and
		// be over 300 bytes; its path is the failure message.
		assertTrue(pdf.getPath(), pdf.getParent().endsWith("com.telralor.taunton") && pdf.getName().equals("vivary-park-map.pdf") && pdf.length() > 300);
	}
}

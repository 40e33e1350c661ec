/*
 * Checks the feed screens: InfoRoot and FootballRoot each start Info for a tapped row, and Info
 * fills llMain with one row per feed item once its progress dialog closes. The helper feed opens a
 * feed and the helper row reads one field of a row. Both tests begin with Device.startHome.
 */
package com.telralor.taunton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.taunton.activities.FootballRoot;
import com.telralor.taunton.activities.Home;
import com.telralor.taunton.activities.Info;
import com.telralor.taunton.activities.InfoRoot;
import com.telralor.tga.shared.activities.Web;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class InformationTest {
	/**
	 * Clicks the row, builds the Info activity it started and waits for the load to finish;
	 * Device.next fails if some other screen started.
	 */
	static Info feed(InfoRoot root, int item) throws Exception {
		root.findViewById(item).performClick();
		final Info info = Device.next(root, Info.class);
		Device.waitForProgress();
		return info;
	}

	/**
	 * Reads the TextView with the given id inside row i of llMain.
	 */
	static String row(Info info, int i, int id) {
		LinearLayout rows = (LinearLayout) info.findViewById(R.id.llMain);
		return ((TextView) rows.getChildAt(i).findViewById(id)).getText().toString();
	}

	@Test
	public void whatsOnFeedListsItsEventsAndOpensThem() throws Exception {
		Home home = Device.startHome();
		InfoRoot root = Robolectric.buildActivity(InfoRoot.class, new Intent(home, InfoRoot.class)).setup().get();
		Info info = feed(root, R.id.llItemCouncil);
		LinearLayout rows = (LinearLayout) info.findViewById(R.id.llMain);
		assertEquals(3, rows.getChildCount());
		assertEquals("Taunton Flower Show", row(info, 0, R.id.txtTitle));
		// markup and entities are cleaned from the description, the midnight time from the date
		assertEquals("The Flower Show returns to Vivary Park & brings two days of gardens.", row(info, 0, R.id.txtDescription));
		assertEquals("Fri, 02 Aug 2013", row(info, 0, R.id.txtRssTime));
		// The second item's description keeps a newline between its two sentences.
		assertEquals("An evening of music on the bandstand.\nBring a picnic.", row(info, 1, R.id.txtDescription));

		// Tapping a row opens its link in the Web screen, with the address in the extra named by
		// the action.
		rows.getChildAt(1).performClick();
		Intent web = shadowOf(info).getNextStartedActivity();
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www1.tauntondeane.gov.uk/events/proms", web.getStringExtra(web.getAction()));

		info.findViewById(R.id.cmdRefresh).performClick();
		Device.waitForProgress();
		// Still three rows after a refresh, so reloading replaces the rows rather than adding to
		// them.
		assertEquals(3, rows.getChildCount());

		// the twitter feeds open as timelines in the web screen
		root.findViewById(R.id.llItemCricket).performClick();
		Intent timeline = shadowOf(root).getNextStartedActivity();
		// For the timeline only the intent's action is checked.
		assertEquals("com.telralor.taunton.html", timeline.getAction());
	}

	@Test
	public void footballFeedsOpenTheClubsNewsAndFixtures() throws Exception {
		Home home = Device.startHome();
		FootballRoot root = Robolectric.buildActivity(FootballRoot.class, new Intent(home, FootballRoot.class)).setup().get();
		root.findViewById(R.id.llItemFFixtures).performClick();
		final Info info = Device.next(root, Info.class);
		Device.waitForProgress();
		// The fixtures feed gives a single row.
		assertEquals(1, ((LinearLayout) info.findViewById(R.id.llMain)).getChildCount());
		assertEquals("Taunton Town v Bideford", row(info, 0, R.id.txtTitle));
	}
}

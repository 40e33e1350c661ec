/*
 * Opens an item's info screen, AlternateItemView, from its row in the Transport list and checks
 * what the screen shows and starts. The open helper chains Device.startHome, SectionListTest.open
 * and Device.next. The item helper looks up a loaded item by name and is also used by other tests.
 * The contact test registers the nested Contacts provider, which records every insert so the test
 * can read back the rows the screen wrote.
 */
package com.telralor.taunton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.taunton.activities.Home;
import com.telralor.tga.shared.activities.AlternateItemView;
import com.telralor.tga.shared.activities.MapMainv2;
import com.telralor.tga.shared.activities.Transport;
import com.telralor.tga.shared.activities.Web;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsTownItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemInfoTest {
	/**
	 * Exact name match over every loaded item; it needs the database loaded, as after
	 * Device.startHome, and fails with the name when nothing matches.
	 */
	static clsTownItem item(String name) {
		for (clsTownItem t : clsShared.TGA_DBase.allItems)
			if (t.get_name().equals(name))
				return t;
		throw new AssertionError(name);
	}

	static View view(AlternateItemView aiv, String id) {
		// Ids are looked up by name at run time through clsShared.getResourceID.
		return aiv.findViewById(clsShared.getResourceID(aiv, id, "id"));
	}

	/** The item's info screen, opened from its row in the Travel list. */
	static AlternateItemView open(String name) throws Exception {
		Home home = Device.startHome();
		Transport list = SectionListTest.open(home, Transport.class);
		// Each transport item keeps its list row, and clicking that row starts the info screen; if
		// no name matches, nothing is clicked and Device.next fails.
		for (clsTownItem t : clsShared.TGA_DBase.allTransports)
			if (t.get_name().equals(name))
				t.get_tableParent().performClick();
		return Device.next(list, AlternateItemView.class);
	}

	@Test
	public void infoShowsTheItemAndItsLinksWork() throws Exception {
		AlternateItemView aiv = open("The Castle Hotel");
		assertEquals("The Castle Hotel", ((TextView) view(aiv, "lblAItemName")).getText().toString());
		assertTrue(((TextView) view(aiv, "lblAIAddress")).getText().toString().contains("Castle Green"));
		assertNotNull(((ImageView) view(aiv, "imgItem")).getDrawable());

		view(aiv, "ContactInfo").performClick();
		// The contact details are hidden until ContactInfo is tapped.
		assertEquals(View.VISIBLE, view(aiv, "llAIContactInfo").getVisibility());
		view(aiv, "lblPhone").performClick();
		// The phone number goes out as tel: data with its space kept.
		assertEquals("tel:01823 272671", shadowOf(aiv).getNextStartedActivity().getDataString());
		view(aiv, "lblEmail").performClick();
		Intent chooser = shadowOf(aiv).getNextStartedActivity();
		// The mail intent is wrapped in a chooser, and the real intent is the chooser's
		// EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("reception@the-castle-hotel.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		view(aiv, "lblWebsite").performClick();
		Intent web = shadowOf(aiv).getNextStartedActivity();
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.the-castle-hotel.com", web.getStringExtra(web.getAction()));

		view(aiv, "llAIMap").performClick();
		Intent map = shadowOf(aiv).getNextStartedActivity();
		assertEquals(MapMainv2.class.getName(), map.getComponent().getClassName());
		// The map is opened in its "info" mode, the mode MapTest uses for a single item.
		assertEquals("info", map.getStringExtra("type"));
	}

	@Test
	public void favouriteAndContactAreSaved() throws Exception {
		AlternateItemView aiv = open("Taunton Railway Station");
		view(aiv, "cmd_Favorites").performClick();
		String favs = aiv.getSharedPreferences("TauntonTG", 0).getString("favourites", "");
		// The favourite is stored as a #-separated entry inside the "favourites" preference
		// string.
		assertTrue(favs, favs.contains("16#6#15#7"));

		// Registered under the contacts authority before the click, so the screen's inserts reach
		// this provider.
		Contacts contacts = Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY).get();
		view(aiv, "AddContact").performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		// The insert runs only after the confirm dialog's positive button is pressed.
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets any work posted by the insert finish before the rows are read.
		Device.settle(100);
		// The first insert returns a URI ending in 1, so the organization row carries
		// raw_contact_id=1.
		assertTrue(contacts.rows.toString(), contacts.rows.toString().contains("organization raw_contact_id=1 data1=Taunton Railway Station"));
		assertEquals("Success", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** The phone's contacts store: keeps what is inserted. */
	public static class Contacts extends ContentProvider {
		/**
		 * Every inserted row, in insert order.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Returns the passed URI plus the new row count: the first insert gives ".../1" and
			// the second ".../2".
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Queries, types, deletes and updates are not recorded, and the test reads rows
			// directly.
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}

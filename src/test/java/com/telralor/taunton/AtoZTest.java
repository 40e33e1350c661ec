/*
 * Drives the A to Z screen through Robolectric. It starts the home screen via Device, opens AtoZ
 * on top of it and waits for the gallery adapter and the progress dialog. It then checks letter
 * jumps, text search, the back button and a card's two buttons. The two static helpers read the
 * name of the gallery's selected clsTownItem and find a Button on a card by its visible text;
 * MapTest reuses the second helper. The steps run in order, since jumps, searches and the back
 * button all move the same gallery selection.
 */
package com.telralor.taunton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.taunton.activities.Home;
import com.telralor.tga.shared.activities.AlternateItemView;
import com.telralor.tga.shared.activities.AtoZ;
import com.telralor.tga.shared.activities.MapMainv2;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsTownItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AtoZTest {
	/**
	 * Casts the selected item to clsTownItem, so this only works on a gallery whose adapter holds
	 * town items.
	 */
	static String selected(Gallery gallery) {
		return ((clsTownItem) gallery.getSelectedItem()).get_name();
	}

	/** A button on a card, found by its text as the user sees it. */
	static android.view.View button(android.view.View card, String text) {
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<android.view.View>();
		// A view matches when its text contains the given text, ignoring case, so labels and other
		// views can match too; the loop keeps the first Button among them.
		card.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
		for (android.view.View v : found)
			if (v instanceof Button)
				return v;
		// The message is the searched text, so a failing test names the button it could not find.
		throw new AssertionError(text);
	}

	@Test
	public void galleryOfEveryItemWithLetterJumpSearchAndButtons() throws Exception {
		Home home = Device.startHome();
		final AtoZ atoz = Robolectric.buildActivity(AtoZ.class, new Intent(home, AtoZ.class)).setup().get();
		final Gallery gallery = (Gallery) atoz.findViewById(clsShared.getResourceID(atoz, "galAtoZ", "id"));
		// Polls the main looper until the adapter is set and the latest dialog, the loading one,
		// has closed.
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return gallery.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Device.settle(100);
		// every item once, though some are in two categories
		assertEquals(18, gallery.getCount());
		assertEquals("A Short History of Taunton", selected(gallery));

		LinearLayout letters = (LinearLayout) atoz.findViewById(clsShared.getResourceID(atoz, "llAZChars", "id"));
		assertEquals(27, letters.getChildCount());
		// The child index is the letter's offset from 'A': 'V' - 'A' = 21, and below 'Z' - 'A' =
		// 25.
		letters.getChildAt('V' - 'A').performClick();
		Device.settle(100);
		assertEquals("Vivary Park", selected(gallery));
		letters.getChildAt('Z' - 'A').performClick();
		// The toast is read straight after the click with no settle, so the screen shows it during
		// the click itself.
		assertEquals("Sorry, no items found beginning with the letter 'Z'.", ShadowToast.getTextOfLatestToast());

		EditText search = (EditText) atoz.findViewById(clsShared.getResourceID(atoz, "txtSearch", "id"));
		search.setText("wisteria");
		atoz.findViewById(clsShared.getResourceID(atoz, "cmdSearch", "id")).performClick();
		Device.settle(100);
		assertEquals("The Castle Hotel", selected(gallery));

		Button back = (Button) atoz.findViewById(clsShared.getResourceID(atoz, "cmdAZBack", "id"));
		assertTrue(back.isEnabled());
		// The back step runs as a gallery animation, so it needs frames of simulated time rather
		// than a short settle.
		back.performClick();
		Device.animate(3000);
		assertFalse("The Castle Hotel".equals(selected(gallery)));

		// the card's buttons open the item's info and its place on the map
		gallery.setSelection(gallery.getCount() - 1);
		Device.settle(100);
		TextView name = (TextView) gallery.getSelectedView().findViewWithTag("lblName");
		assertEquals("Waterstones", name.getText().toString());
		button(gallery.getSelectedView(), "Info").performClick();
		// getNextStartedActivity removes the intent it returns, so the next check sees only the
		// map's start.
		assertEquals(AlternateItemView.class.getName(), shadowOf(atoz).getNextStartedActivity().getComponent().getClassName());
		button(gallery.getSelectedView(), "Show on Map").performClick();
		assertEquals(MapMainv2.class.getName(), shadowOf(atoz).getNextStartedActivity().getComponent().getClassName());
		// The map button also sets the shared current item, which the map screen reads.
		assertEquals("Waterstones", clsShared.CurrentTownItem.get_name());
	}
}

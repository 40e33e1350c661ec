/*
 * Checks two screens reached from home. The first is Feedback, whose buttons and in-text link
 * start the Web screen and whose disclaimer button adds a panel. The second is Favourites, built
 * from favourites saved to the "TauntonTG" preferences. Both tests begin with Device.startHome,
 * which loads the database the favourites come from. The favourites test shares state through
 * clsShared: it adds entries to myFavourites, saves them, then reads back what the Favourites
 * screen writes after a deletion.
 */
package com.telralor.taunton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.taunton.activities.Home;
import com.telralor.tga.shared.activities.AlternateItemView;
import com.telralor.tga.shared.activities.Favourites;
import com.telralor.tga.shared.activities.Feedback;
import com.telralor.tga.shared.activities.Web;
import com.telralor.tga.shared.classes.clsShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackFavouritesTest {
	@Test
	public void feedbackLinksAndDisclaimer() throws Exception {
		Home home = Device.startHome();
		Feedback feedback = Robolectric.buildActivity(Feedback.class, new Intent(home, Feedback.class)).setup().get();
		feedback.findViewById(clsShared.getResourceID(feedback, "cmdLinkedIn", "id")).performClick();
		Intent web = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		// The Web screen takes its address from the extra keyed by the intent's own action string.
		assertEquals("http://www.linkedin.com/company/sample-company", web.getStringExtra(web.getAction()));
		// the web address in the page's text is a link to the web screen
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		// Searches the whole window for a view whose text contains the address and takes the first
		// match.
		feedback.getWindow().getDecorView().findViewsWithText(found, "www.townguide.example", View.FIND_VIEWS_WITH_TEXT);
		TextView address = (TextView) found.get(0);
		((Spanned) address.getText()).getSpans(0, address.length(), URLSpan.class)[0].onClick(address);
		// The span's click is routed to the Web screen, not to a browser.
		web = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.townguide.example", web.getStringExtra(web.getAction()));

		FrameLayout container = (FrameLayout) feedback.findViewById(clsShared.getResourceID(feedback, "container", "id"));
		feedback.findViewById(clsShared.getResourceID(feedback, "cmdDisclaimer", "id")).performClick();
		// The disclaimer is added on top of the existing content, giving the container a second
		// child.
		assertEquals(2, container.getChildCount());
		assertNotNull(container.findViewById(clsShared.getResourceID(feedback, "cmdContinue", "id")));
	}

	@Test
	public void favouritesListOpenAndRemove() throws Exception {
		Home home = Device.startHome();
		home.findViewById(clsShared.getResourceID(home, "cmdFavorites", "id")).performClick();
		// With nothing saved, the button shows an alert instead of opening the list.
		assertEquals("No Favourites", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// two favourites, saved as the info screen saves them
		clsShared.myFavourites.add(ItemInfoTest.item("Brazz").getFavItem());
		clsShared.myFavourites.add(ItemInfoTest.item("The Castle Hotel").getFavItem());
		// Saves the two entries so that the second click finds favourites and starts the
		// Favourites screen.
		clsShared.saveFavourites(home);
		home.findViewById(clsShared.getResourceID(home, "cmdFavorites", "id")).performClick();
		Favourites favs = Device.next(home, Favourites.class);
		LinearLayout list = (LinearLayout) favs.findViewById(clsShared.getResourceID(favs, "llMain", "id"));
		// a heading for each category, then its items
		assertEquals(4, list.getChildCount());
		// Child 0 is the first category's heading, and child 1 is its item row.
		assertEquals("Restaurants", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("01823 252000", ((TextView) list.getChildAt(1).findViewById(clsShared.getResourceID(favs, "txtPhone", "id"))).getText().toString());

		// Child 3 is the second category's item row; its click sets the shared current item and
		// opens the info screen.
		list.getChildAt(3).performClick();
		assertEquals(AlternateItemView.class.getName(), shadowOf(favs).getNextStartedActivity().getComponent().getClassName());
		assertEquals("The Castle Hotel", clsShared.CurrentTownItem.get_name());

		// Edit mode shows a delete icon on each item row.
		favs.findViewById(clsShared.getResourceID(favs, "cmdEdit", "id")).performClick();
		list.getChildAt(1).findViewById(clsShared.getResourceID(favs, "imgDelete", "id")).performClick();
		// Deleting the only item of the first category also removes its heading, so four children
		// drop to two.
		assertEquals(2, list.getChildCount());
		String saved = home.getSharedPreferences("TauntonTG", 0).getString("favourites", "");
		// Only the kept item's entry is left; the deleted item's entry is gone from the stored
		// string.
		assertTrue(saved, saved.startsWith("17#6#16#7") && !saved.contains("7#2#5#7"));
		// Edit mode stays on after a delete: the remaining row, now child 1, still shows its
		// delete icon.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(clsShared.getResourceID(favs, "imgDelete", "id")).getVisibility());
	}
}

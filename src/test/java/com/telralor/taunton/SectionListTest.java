/*
 * Robolectric tests of the section screens About, Shopping, Services, Food and Transport. Each
 * lists category rows and item rows as exTableLayout children of one LinearLayout. open builds a
 * screen and waits out its loading, rows collects its rows, and titles joins the category or item
 * names into one string, so an assertion can fix both content and order. The tests also cover
 * expanding and collapsing categories, searching by tag, opening a web link, and the nearest-me
 * order with its category filter.
 */
package com.telralor.taunton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.telralor.taunton.activities.Home;
import com.telralor.tga.shared.activities.About;
import com.telralor.tga.shared.activities.AlternateItemView;
import com.telralor.tga.shared.activities.Food;
import com.telralor.tga.shared.activities.Services;
import com.telralor.tga.shared.activities.Shopping;
import com.telralor.tga.shared.activities.Transport;
import com.telralor.tga.shared.activities.Web;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsTownItem;
import com.telralor.tga.shared.extenders.exTableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SectionListTest {
	/**
	 * Waits for the progress indicator and then 200 ms more, so the rows exist before callers read
	 * them; MenuTest uses this too.
	 */
	static <T extends Activity> T open(Home home, Class<T> screen) throws Exception {
		final T list = Robolectric.buildActivity(screen, new Intent(home, screen)).setup().get();
		Device.waitForProgress();
		Device.settle(200);
		return list;
	}

	/**
	 * Every child of the list is cast to exTableLayout, so the list must hold only rows.
	 */
	static List<exTableLayout> rows(Activity list, String listId) {
		LinearLayout ll = (LinearLayout) list.findViewById(clsShared.getResourceID(list, listId, "id"));
		List<exTableLayout> rows = new ArrayList<exTableLayout>();
		for (int i = 0; i < ll.getChildCount(); i++)
			rows.add((exTableLayout) ll.getChildAt(i));
		return rows;
	}

	/**
	 * With categories true it collects the category names of category rows; with false it collects
	 * the item names of all other rows, in screen order. Each name ends with "|", so a result ends
	 * in "|" and is "" when nothing matches.
	 */
	static String titles(List<exTableLayout> rows, boolean categories) {
		StringBuilder out = new StringBuilder();
		for (exTableLayout row : rows)
			if ((row.get_level() == exTableLayout.enumType.CATEGORY) == categories)
				out.append(categories ? row.get_business().get_categoryName() : row.get_business().get_name()).append('|');
		return out.toString();
	}

	@Test
	public void eachSectionListsItsItemsUnderTheirCategories() throws Exception {
		Home home = Device.startHome();
		// Each assertion fixes the full set of categories for a section and their order.
		assertEquals("History|Museums|Places of Interest|", titles(rows(open(home, About.class), "llAboutList"), true));
		assertEquals("Books|Markets|Shopping Centres|", titles(rows(open(home, Shopping.class), "llShoppingList"), true));
		assertEquals("Banks|Car Parks|Libraries|Pharmacists|Police|", titles(rows(open(home, Services.class), "llServicesList"), true));
		assertEquals("Pubs|Restaurants|", titles(rows(open(home, Food.class), "llFoodList"), true));
		assertEquals("Hotels|Railway|", titles(rows(open(home, Transport.class), "llTransportList"), true));
	}

	@Test
	public void aWebLinkOpensInTheWebScreenAsWritten() throws Exception {
		Home home = Device.startHome();
		Food food = open(home, Food.class);
		// The link is started from the Food screen and reaches the Web screen, which must load the
		// URL unchanged, query string included.
		food.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.somerset.example/WhatsOn/Event.aspx?ID=Ab12")));
		Web web = Device.next(food, Web.class);
		WebView page = (WebView) web.findViewById(clsShared.getResourceID(web, "webMain", "id"));
		assertEquals("http://www.somerset.example/WhatsOn/Event.aspx?ID=Ab12", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void aboutExpandsSearchesAndOpensAnItem() throws Exception {
		Home home = Device.startHome();
		About about = open(home, About.class);
		List<exTableLayout> rows = rows(about, "llAboutList");
		exTableLayout museums = null;
		for (exTableLayout row : rows)
			if (row.get_level() == exTableLayout.enumType.CATEGORY && row.get_business().get_categoryName().equals("Museums"))
				museums = row;
		// A category's children start hidden, and each click on the category toggles them.
		assertEquals(View.GONE, museums.get_children().get(0).getVisibility());
		museums.performClick();
		assertEquals(View.VISIBLE, museums.get_children().get(0).getVisibility());
		museums.performClick();
		assertEquals(View.GONE, museums.get_children().get(0).getVisibility());

		// search finds the item by its tags and opens its category
		EditText search = (EditText) about.findViewById(clsShared.getResourceID(about, "txtSearch", "id"));
		// "bandstand" appears nowhere in the item names, so the search has to match Vivary Park
		// through its tags.
		search.setText("bandstand");
		about.findViewById(clsShared.getResourceID(about, "cmdSearch", "id")).performClick();
		clsTownItem park = null;
		for (clsTownItem t : clsShared.TGA_DBase.allAbouts)
			if (t.get_name().equals("Vivary Park"))
				park = t;
		// The found item's row is made visible and marked as the selected location, which means
		// its category has been opened.
		assertEquals(View.VISIBLE, park.get_tableParent().getVisibility());
		assertTrue(park.get_tableParent().get_isSelectedLoc());

		park.get_tableParent().performClick();
		// Opening the row starts AlternateItemView, and CurrentTownItem must then be the park.
		assertEquals("Vivary Park", Device.next(about, AlternateItemView.class).getIntent() != null ? clsShared.CurrentTownItem.get_name() : "");
	}

	@Test
	public void nearestMeListsByDistanceAndFiltersByCategory() throws Exception {
		// NearestMe is stored in the TauntonTG preferences before Home starts, so the lists are
		// ordered by distance from the start.
		Device.prepare().getSharedPreferences("TauntonTG", 0).edit().putBoolean("NearestMe", true).commit();
		Home home = Device.startHome();
		About about = open(home, About.class);
		List<exTableLayout> rows = rows(about, "llAboutList");
		// Museum of Somerset is 0.1 miles away, the history text has no position and comes last
		assertEquals("Museum of Somerset|Somerset Cricket Museum|Vivary Park|A Short History of Taunton|", titles(rows, false));
		assertEquals("0.1 miles", ((TextView) rows.get(0).findViewById(clsShared.getResourceID(about, "txtDistance", "id"))).getText().toString());
		// Row 3 is the history text, which has no position, so its distance is blank.
		assertEquals("", ((TextView) rows.get(3).findViewById(clsShared.getResourceID(about, "txtDistance", "id"))).getText().toString());

		about.findViewById(clsShared.getResourceID(about, "cmdFilter", "id")).performClick();
		Dialog filter = ShadowDialog.getLatestDialog();
		TableLayout cats = (TableLayout) filter.findViewById(R.id.rlCategories);
		for (int i = 0; i < cats.getChildCount(); i++) {
			CheckBox box = (CheckBox) cats.getChildAt(i).findViewById(R.id.CatBox);
			// Each box's tag is its category name, so only Museums stays ticked.
			box.setChecked(box.getTag().equals("Museums"));
		}
		filter.findViewById(R.id.btnOK).performClick();
		Device.waitForProgress();
		Device.settle(200);
		// After filtering, only the Museums items remain, still in distance order.
		assertEquals("Museum of Somerset|Somerset Cricket Museum|", titles(rows(about, "llAboutList"), false));
	}
}

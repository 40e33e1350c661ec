/*
 * Robolectric tests for the map, the A to Z pager, special offers, the gallery, the home-screen
 * fragments and registration. Each test starts Home, builds its screen from an explicit intent,
 * and then waits with Device.settle or Device.waitForProgress for background loading before it
 * reads any views. Many checks read shared static state in clsShared and clsGeoStuff, such as
 * CurrentTownItem, mapView and consumer. The order of steps inside a test therefore matters.
 * FragmentHost gives the fragment test a bare container with id 1, into which each fragment is
 * swapped before it is clicked.
 */
package com.telralor.taunton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telralor.taunton.activities.Home;
import com.telralor.taunton.activities.InfoRoot;
import com.telralor.tga.shared.activities.About;
import com.telralor.tga.shared.activities.AlternateItemView;
import com.telralor.tga.shared.activities.AtoZv2;
import com.telralor.tga.shared.activities.Food;
import com.telralor.tga.shared.activities.GalleryImageView;
import com.telralor.tga.shared.activities.GalleryView;
import com.telralor.tga.shared.activities.MapMain;
import com.telralor.tga.shared.activities.Register;
import com.telralor.tga.shared.activities.Specials;
import com.telralor.tga.shared.activities.Transport;
import com.telralor.tga.shared.classes.clsGeoStuff;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.extenders.exViewPager;
import com.telralor.tga.shared.fragments.AtoZFrag;
import com.telralor.tga.shared.homeview.FAttractions;
import com.telralor.tga.shared.homeview.FItem;
import com.telralor.tga.shared.homeview.FWhatsOn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	@Test
	public void mapV1PlotsTheDefaultLayersAndSearchesThem() throws Exception {
		Home home = Device.startHome();
		// Type "main" opens the general map; the "info" variant further down centres instead on
		// clsShared.CurrentTownItem.
		Intent intent = new Intent(home, MapMain.class).putExtra("type", "main").putExtra("town", -1);
		MapMain map = Robolectric.buildActivity(MapMain.class, intent).setup().get();
		Device.settle(1500);
		// the renderer draws the map, and with it the layers
		clsGeoStuff.mapView.layout(0, 0, 320, 480);
		clsGeoStuff.mapView.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
		assertEquals(3, clsGeoStuff.TownItemsOverlay.ShownItems.size());
		// drawn again, as the map is when moved, it still shows the same three
		clsGeoStuff.mapView.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
		assertEquals(3, clsGeoStuff.TownItemsOverlay.ShownItems.size());
		((EditText) map.findViewById(clsShared.getResourceID(map, "txtSearch", "id"))).setText("police");
		map.findViewById(clsShared.getResourceID(map, "cmdSearch", "id")).performClick();
		// Searching "police" recentres the map; latitude is compared in millionths of a degree,
		// the unit getLatitudeE6 returns.
		assertEquals(51013800, clsGeoStuff.mapView.getMapCenter().getLatitudeE6());

		// an item known only by its address is shown at it
		clsShared.CurrentTownItem = ItemInfoTest.item("Lloyds Bank");
		Robolectric.buildActivity(MapMain.class, new Intent(home, MapMain.class).putExtra("type", "info").putExtra("town", -1)).setup();
		Device.settle(1500);
		assertEquals(51015300, clsGeoStuff.mapView.getMapCenter().getLatitudeE6());
	}

	@Test
	public void atozPagesStepThroughEveryItem() throws Exception {
		Home home = Device.startHome();
		AtoZv2 atoz = Robolectric.buildActivity(AtoZv2.class, new Intent(home, AtoZv2.class)).setup().get();
		// The A to Z list loads behind a progress indicator, so the indicator text is read only
		// after loading finishes and the pager has settled.
		Device.waitForProgress();
		Device.settle(200);
		TextView indicator = (TextView) atoz.findViewById(R.id.txtIndicator);
		// The indicator reads "page - total" and counts from one: pager index 0 shows as "1 - 18".
		assertEquals("1 - 18", indicator.getText().toString());
		atoz.findViewById(R.id.btnright).performClick();
		Device.settle(500);
		assertEquals(1, ((exViewPager) atoz.findViewById(R.id.viewPagerAtoZ)).getCurrentItem());
		// One click right moves to pager index 1, which the indicator shows as "2 - 18".
		assertEquals("2 - 18", indicator.getText().toString());
	}

	@Test
	public void specialOffersShowTheOffersOfItemsInTheGuide() throws Exception {
		Home home = Device.startHome();
		Specials specials = Robolectric.buildActivity(Specials.class, new Intent(home, Specials.class)).setup().get();
		Device.waitForProgress();
		LinearLayout list = (LinearLayout) specials.findViewById(clsShared.getResourceID(specials, "llSpecialsList", "id"));
		// Two offer rows are expected. Clicking the first sets CurrentTownItem to that offer's
		// item before AlternateItemView starts.
		assertEquals(2, list.getChildCount());
		list.getChildAt(0).performClick();
		assertEquals(AlternateItemView.class.getName(), shadowOf(specials).getNextStartedActivity().getComponent().getClassName());
		assertEquals("The Hankridge Arms", clsShared.CurrentTownItem.get_name());
	}

	@Test
	public void galleryAndImageViewerOpen() throws Exception {
		Home home = Device.startHome();
		// the town's gallery: its pictures are assets
		clsShared.setupGalleryImages(home, new String[] { "taunton_castle.png" }, new String[] { "Taunton Castle #heritage" });
		GalleryView gallery = Robolectric.buildActivity(GalleryView.class, new Intent(home, GalleryView.class)).setup().get();
		android.view.ViewGroup grid = (android.view.ViewGroup) gallery.findViewById(clsShared.getResourceID(gallery, "flowGallery", "id"));
		// The grid holds one child per picture, so exactly one here.
		assertEquals(1, grid.getChildCount());
		// a picture laid out at its own size keeps it
		TextView caption = new TextView(gallery);
		caption.setText("Castle");
		grid.addView(caption);
		grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST));
		assertTrue(caption.getMeasuredWidth() > 0 && caption.getMeasuredWidth() < 320);
		((android.view.ViewGroup) grid.getChildAt(0)).getChildAt(1).performClick();
		GalleryImageView viewer = Device.next(gallery, GalleryImageView.class);
		assertEquals("Taunton Castle #heritage", ((TextView) viewer.findViewById(clsShared.getResourceID(viewer, "galTitle", "id"))).getText().toString());
		WebView web = (WebView) viewer.findViewById(clsShared.getResourceID(viewer, "webImage", "id"));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("file:///android_asset/taunton_castle.png"));
	}

	/** An activity hosting the home-screen fragments, as a town's home page would. */
	public static class FragmentHost extends FragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout frame = new FrameLayout(this);
			// The id 1 given here is the same container id that show and the test pass to replace;
			// the two must match.
			frame.setId(1);
			setContentView(frame);
		}

		/** The fragment's own view, the one it listens to. */
		View show(Fragment fragment) {
			// executePendingTransactions runs the commit at once, so getView is no longer null on
			// the next line.
			getSupportFragmentManager().beginTransaction().replace(1, fragment).commit();
			getSupportFragmentManager().executePendingTransactions();
			return (View) fragment.getView().findViewById(clsShared.getResourceID(this, "mainImage", "id")).getParent();
		}
	}

	@Test
	public void homeFragmentsOpenTheirSections() throws Exception {
		Home home = Device.startHome();
		FragmentHost host = Robolectric.buildActivity(FragmentHost.class).setup().get();
		// Clicking FAttractions opens About, and clicking FWhatsOn opens InfoRoot.
		host.show(FAttractions.newInstance(host)).performClick();
		assertEquals(About.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		host.show(FWhatsOn.newInstance(host)).performClick();
		assertEquals(InfoRoot.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		// fragments made together each keep their own image, destination and item
		Fragment first = FItem.newInstance(host, "cs_food.png", Food.class);
		Fragment second = FItem.newInstance(host, "cs_travel.png", Transport.class);
		host.show(first).performClick();
		assertEquals(Food.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		Fragment bank = AtoZFrag.newInstance(host, ItemInfoTest.item("Lloyds Bank"), false);
		// A second AtoZFrag is made but never shown, and the shown one must still present Lloyds
		// Bank.
		AtoZFrag.newInstance(host, ItemInfoTest.item("Vivary Park"), false);
		host.getSupportFragmentManager().beginTransaction().replace(1, bank).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		assertEquals("Lloyds Bank", ((TextView) bank.getView().findViewWithTag("lblName")).getText().toString());
	}

	@Test
	public void registrationIsCheckedThenPostedAndItsGuidKept() throws Exception {
		Home home = Device.startHome();
		// a town whose vouchers need registration
		clsShared.requireRegister = true;
		clsShared.consumer = null;
		Register reg = Robolectric.buildActivity(Register.class, new Intent(home, Register.class)).setup().get();
		View ok = reg.findViewById(clsShared.getResourceID(reg, "cmdRegOK", "id"));
		// OK stays disabled until the terms box is ticked.
		assertTrue(!ok.isEnabled());
		((CheckBox) reg.findViewById(clsShared.getResourceID(reg, "chkRegTerms", "id"))).setChecked(true);
		set(reg, "txtRegUName", "short");
		ok.performClick();
		assertEquals("Invalid User Name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		set(reg, "txtRegUName", "tauntonfan");
		set(reg, "txtRegPWord1", "secret123");
		set(reg, "txtRegPWord2", "secret124");
		ok.performClick();
		assertEquals("Passwords Do Not Match", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		set(reg, "txtRegPWord2", "secret123");
		set(reg, "txtRegFName", "Ann");
		set(reg, "txtRegLName", "Smith");
		set(reg, "txtRegEmail", "ann@example.org");
		ok.performClick();
		assertEquals("Must Enter Age Range", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		((Spinner) reg.findViewById(clsShared.getResourceID(reg, "spinRegAge", "id"))).setSelection(3);
		((Spinner) reg.findViewById(clsShared.getResourceID(reg, "spinRegGender", "id"))).setSelection(1);
		ok.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm", shadowOf(confirm).getTitle().toString());
		// Confirming starts the posting in the background, so the test polls until the consumer
		// holds a guid.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return clsShared.consumer.has_guid();
			}
		});
		// The short settle lets the consumer be written to the TauntonTG preferences before they
		// are read.
		Device.settle(200);
		String saved = home.getSharedPreferences("TauntonTG", 0).getString("consumer", "");
		// The consumer is saved as one string whose fields are joined by ~#~, in this order: user
		// name, password, first name, last name, email, terms flag, age index, gender index and
		// guid.
		assertTrue(saved, saved.contains("~#~tauntonfan~#~secret123~#~Ann~#~Smith~#~ann@example.org~#~true~#~3~#~1~#~" + clsShared.consumer.get_guid()));
		// The line the server logs for a registration is "consumer", then the guid, then the user
		// name.
		assertTrue(Device.received().contains("consumer " + clsShared.consumer.get_guid() + " tauntonfan"));
	}

	/**
	 * Sets the text of reg's EditText whose resource name is id.
	 */
	static void set(Register reg, String id, String text) {
		((EditText) reg.findViewById(clsShared.getResourceID(reg, id, "id"))).setText(text);
	}
}

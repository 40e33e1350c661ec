/*
 * Tests the map screen, MapMainv2, through the GoogleMap kept in clsGeoStuffv2.gmap. It covers
 * which markers show for saved or default layers, how the layers dialog changes the markers and
 * the map type, search, a tap in a marker's info window and walking directions. openMap starts the
 * screen with a "type" extra and waits for its progress dialog. titles lists the markers, so a
 * whole set can be compared in one string. Layer choices go through the "TauntonTG" preferences,
 * so a test must write them before opening the map. The start for directions is the position
 * Device sets on both location providers.
 */
package com.telralor.taunton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telralor.taunton.activities.Home;
import com.telralor.tga.shared.activities.AlternateItemView;
import com.telralor.tga.shared.activities.AtoZ;
import com.telralor.tga.shared.activities.MapMainv2;
import com.telralor.tga.shared.classes.clsGeoStuffv2;
import com.telralor.tga.shared.classes.clsShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * Each title is followed by '|', in the map's marker order; with no markers the result is "".
	 */
	static String titles() {
		StringBuilder out = new StringBuilder();
		for (Marker m : clsGeoStuffv2.gmap.getMarkers())
			out.append(m.getTitle()).append('|');
		return out.toString();
	}

	static MapMainv2 openMap(Home home, String type) throws Exception {
		// "town" is passed as -1 for every type.
		Intent intent = new Intent(home, MapMainv2.class).putExtra("type", type).putExtra("town", -1);
		MapMainv2 map = Robolectric.buildActivity(MapMainv2.class, intent).setup().get();
		Device.waitForProgress();
		return map;
	}

	@Test
	public void mapShowsTheChosenLayersSearchesAndOpensAMarker() throws Exception {
		Home home = Device.startHome();
		// layers saved earlier, on top of the police, car parks and pharmacists shown by default
		home.getSharedPreferences("TauntonTG", 0).edit().putBoolean("police", false).putBoolean("railway", true).putBoolean("banks", true).commit();
		MapMainv2 map = openMap(home, "main");
		// Four markers: the three defaults minus police, plus railway and bank.
		assertEquals("Boots Pharmacy|Lloyds Bank|Orchard Car Park|Taunton Railway Station|", titles());
		// the bank has no position of its own: its address is looked up
		assertEquals(51.0153, clsGeoStuffv2.gmap.getMarkers().get(1).getPosition().latitude, 1e-6);
		// The map starts as hybrid.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, clsGeoStuffv2.gmap.getMapType());

		map.findViewById(clsShared.getResourceID(map, "cmdLayers", "id")).performClick();
		Dialog layers = ShadowDialog.getLatestDialog();
		((RadioButton) layers.findViewById(clsShared.getResourceID(map, "optRoads", "id"))).setChecked(true);
		// One CheckBox per category, each tagged with its category name.
		LinearLayout cats = (LinearLayout) layers.findViewById(clsShared.getResourceID(map, "llTownItems", "id"));
		for (int i = 0; i < cats.getChildCount(); i++) {
			CheckBox box = (CheckBox) cats.getChildAt(i);
			// Ticks exactly two categories and unticks all the rest, the defaults included.
			box.setChecked(box.getTag().equals("museums") || box.getTag().equals("hotels"));
		}
		layers.findViewById(clsShared.getResourceID(map, "cmdLayersOK", "id")).performClick();
		// Only museums and hotels remain, three markers in all.
		assertEquals("Museum of Somerset|Somerset Cricket Museum|The Castle Hotel|", titles());
		// The roads option sets the normal map type.
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, clsGeoStuffv2.gmap.getMapType());

		((EditText) map.findViewById(clsShared.getResourceID(map, "txtSearch", "id"))).setText("cricket");
		map.findViewById(clsShared.getResourceID(map, "cmdSearch", "id")).performClick();
		// The camera moves to the found item's latitude.
		assertEquals(51.0184, clsGeoStuffv2.gmap.getCameraPosition().target.latitude, 1e-6);

		// the marker's info window: its info button opens the item
		Marker hotel = clsGeoStuffv2.gmap.getMarkers().get(2);
		// The window must be showing before the tap, and tapInWindow inflates its contents through
		// the adapter to measure them.
		hotel.showInfoWindow();
		tapInWindow(map, hotel, R.id.btn_info);
		// Lets the click handler's posted work run before the started screen is checked.
		Device.settle(300);
		assertEquals(AlternateItemView.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		assertEquals("The Castle Hotel", clsShared.CurrentTownItem.get_name());
	}

	/** A tap on a button of the marker's info window, where the map shows it: centred above the marker. */
	static void tapInWindow(MapMainv2 map, Marker marker, int button) {
		// Touches are sent to this layout that wraps the map.
		View wrapper = map.findViewById(R.id.map_relative_layout);
		View window = clsGeoStuffv2.gmap.getInfoWindowAdapter().getInfoContents(marker);
		View target = window.findViewById(button);
		android.graphics.Point at = clsGeoStuffv2.gmap.getProjection().toScreenLocation(marker.getPosition());
		// The window is centred over the marker. With the marker at x 200, a window 160 wide and a
		// button at left 100 that is 40 wide, x = 200 - 80 + 100 + 20 = 240.
		float x = at.x - window.getWidth() / 2 + target.getLeft() + target.getWidth() / 2;
		// The window sits above the marker, raised by a further 59 dp converted to pixels, and y
		// aims at the button's vertical centre.
		float y = at.y - window.getHeight() - MapMainv2.getPixelsFromDp(map, 59) + target.getTop() + target.getHeight() / 2;
		long now = SystemClock.uptimeMillis();
		wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up follows down at the same point 50 ms later, which makes a tap.
		wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void firstVisitLayersDialogShowsTheDefaultLayersTicked() throws Exception {
		Home home = Device.startHome();
		MapMainv2 map = openMap(home, "main");
		// With no saved choices the defaults apply: car parks, pharmacists and police.
		assertEquals("Boots Pharmacy|Orchard Car Park|Taunton Police Station|", titles());
		map.findViewById(clsShared.getResourceID(map, "cmdLayers", "id")).performClick();
		Dialog layers = ShadowDialog.getLatestDialog();
		LinearLayout cats = (LinearLayout) layers.findViewById(clsShared.getResourceID(map, "llTownItems", "id"));
		StringBuilder ticked = new StringBuilder();
		for (int i = 0; i < cats.getChildCount(); i++)
			if (((CheckBox) cats.getChildAt(i)).isChecked())
				ticked.append(cats.getChildAt(i).getTag()).append('|');
		// The tags of the ticked boxes, in dialog order.
		assertEquals("car parks|pharmacists|police|", ticked.toString());
		layers.findViewById(clsShared.getResourceID(map, "cmdLayersOK", "id")).performClick();
		// OK with nothing changed keeps the same three markers.
		assertEquals("Boots Pharmacy|Orchard Car Park|Taunton Police Station|", titles());

		// a text with neither position nor address has no place on the map
		clsShared.CurrentTownItem = ItemInfoTest.item("A Short History of Taunton");
		// In "info" mode the map shows only CurrentTownItem, and this text item has no place.
		openMap(home, "info");
		assertEquals("", titles());
	}

	@Test
	public void directionsToAnItemAreDrawnOnTheMap() throws Exception {
		Home home = Device.startHome();
		// from A to Z, a bank known only by its address (31 Fore Street)
		final AtoZ atoz = Robolectric.buildActivity(AtoZ.class, new Intent(home, AtoZ.class)).setup().get();
		// Waits for the A to Z screen to finish loading before searching.
		Device.waitForProgress();
		((EditText) atoz.findViewById(clsShared.getResourceID(atoz, "txtSearch", "id"))).setText("lloyds");
		atoz.findViewById(clsShared.getResourceID(atoz, "cmdSearch", "id")).performClick();
		Device.settle(100);
		Gallery gallery = (Gallery) atoz.findViewById(clsShared.getResourceID(atoz, "galAtoZ", "id"));
		// The found card's map button starts the map with that item.
		AtoZTest.button(gallery.getSelectedView(), "Show on Map").performClick();
		MapMainv2 map = Device.next(atoz, MapMainv2.class);
		Device.waitForProgress();
		assertEquals("Lloyds Bank|", titles());
		// This position comes from the address lookup.
		assertEquals(51.0153, clsGeoStuffv2.gmap.getMarkers().get(0).getPosition().latitude, 1e-6);
		map.findViewById(clsShared.getResourceID(map, "cmdGetDir", "id")).performClick();
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the directions line is drawn.
				return clsGeoStuffv2.gmap.getPolylines().size() == 1;
			}
		});
		// walking: north from here, then east to Fore Street
		java.util.List<LatLng> route = clsGeoStuffv2.gmap.getPolylines().get(0).getPoints();
		// Three points: the start, one turn, and the destination.
		assertEquals(3, route.size());
		// The turn keeps the start's longitude, Device.LONGITUDE, so the first leg runs due north.
		assertEquals(-3.1020, route.get(1).longitude, 1e-5);
		assertEquals(51.0153, route.get(2).latitude, 1e-5);
		// The last point is the bank's looked-up position.
		assertEquals(-3.1017, route.get(2).longitude, 1e-5);
		// The camera zooms in to the route.
		assertTrue(clsGeoStuffv2.gmap.getCameraPosition().zoom > 10);

		// from nowhere known there are no directions, and the map says so
		Device.forgetPosition();
		map.findViewById(clsShared.getResourceID(map, "cmdGetDir", "id")).performClick();
		// With no position from either provider, the button shows an alert with this title.
		assertEquals("Current Location Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}

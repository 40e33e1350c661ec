/*
 * Maps v2 counterpart of clsGeoStuff: draws town items as markers on a GoogleMap and opens an
 * item's details from its marker. createNewMapView must run first, as the other methods use gmap
 * and _activity without checks. Each marker added gets a matching entry in shownItems, which is
 * cleared along with the map, so getInfo can find the item behind a marker by its title.
 */
package com.telralor.tga.shared.classes;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;
import com.telralor.tga.shared.activities.MapMainv2;

import java.io.File;
import java.util.ArrayList;

public class clsGeoStuffv2 {
	public static GoogleMap gmap;
	public static ArrayList<clsTownItem> shownItems = new ArrayList<clsTownItem>();
	public static ArrayList<String> resumeCats;
	private static FragmentActivity _activity;

	public static void createNewMapView(FragmentActivity activity, SupportMapFragment mapFragment) {
		_activity = activity;
		gmap = mapFragment.getMap();
		applyMapType();
		gmap.setMyLocationEnabled(true);
	}

	private static void applyMapType() {
		SharedPreferences pref = _activity.getSharedPreferences(clsShared.SettingsID, 0);
		// Roads wins over satellite. With neither set, the map is hybrid.
		if (pref.getBoolean("roads", false))
			gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		else if (pref.getBoolean("satellite", false))
			gmap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		else
			gmap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
	}

	/**************************************************************************
	 * The info window's info button: the item behind the marker
	 **************************************************************************/
	public static void getInfo(Marker marker) {
		clsTownItem tgi = clsShared.CurrentTownItem;
		// When the map was opened for one item, its marker is that item, so the shared current
		// item is used. Otherwise the marker title is matched against shownItems, and an unmatched
		// title does nothing.
		if (!MapMainv2.fromItem) {
			int retVal = clsShared.findInList(shownItems, 0, marker.getTitle(), null, true);
			if (retVal == -1)
				return;
			tgi = shownItems.get(retVal);
		}
		// Info items get the text dialog and all others get the info box.
		if (!tgi.get_isInfo())
			clsShared.showInfoBox(_activity, tgi, false);
		else
			clsShared.showTextDialog(_activity, tgi, false);
	}

	public static void zoomTo(double lat, double lng) {
		// Moves at once to zoom 15, while the item overload below animates to zoom 17.
		gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
	}

	public static void zoomTo(clsTownItem tgi) {
		gmap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(tgi.get_latitude(), tgi.get_longitude()), 17));
	}

	public static void zoomTo(clsTownItem tgi, boolean showAll, boolean plotItem) {
		gmap.clear();
		shownItems.clear();
		if (!hasPosition(tgi)) // an item known only by its address is placed at it; one with neither is not placed
			return;
		addMarker(tgi);
		zoomTo(tgi);
	}

	/**************************************************************************
	 * A marker for each item of the chosen categories; with no choice made
	 * yet the saved layer settings are used
	 **************************************************************************/
	public static void refreshLayers(int townID, ArrayList<String> checkedCats) {
		gmap.clear();
		shownItems.clear();
		applyMapType();
		SharedPreferences pref = _activity.getSharedPreferences(clsShared.SettingsID, 0);
		for (clsTownItem ti : clsShared.TGA_DBase.allItems) {
			// A town id of 0 or less shows every town's items.
			if (townID > 0 && ti.get_appID() != townID)
				continue;
			// Categories are compared in lower case, so checkedCats must hold lower-case names.
			String strCat = ti.get_categoryName().toLowerCase();
			boolean shown;
			if (checkedCats != null)
				shown = checkedCats.contains(strCat);
			else {
				boolean byDefault = strCat.equals("police") || strCat.equals("public toilets") || strCat.equals("car parks") || strCat.equals("pharmacists");
				// These four are on by default. The first time one is seen without a saved value
				// it is saved as on, so the settings show it checked; other categories stay off
				// until saved as on. For example "Car Parks" is stored as true under "car parks"
				// and shown.
				if (byDefault && !pref.contains(strCat))
					pref.edit().putBoolean(strCat, true).commit();
				shown = pref.getBoolean(strCat, byDefault);
			}
			if (shown && hasPosition(ti))
				addMarker(ti);
		}
	}

	static boolean hasPosition(clsTownItem ti) {
		// Any coordinate other than -1 counts as a position, (0,0) included.
		if (ti.get_latitude() != -1 || ti.get_longitude() != -1)
			return true;
		if (ti.get_isInfo() || ti.getAddress(",").equals(""))
			return false;
		// Looked up from the address joined with commas. A result of (-1,-1) means it was not
		// found.
		GeoPoint ll = clsShared.getLLFromAddress(ti.getAddress(","));
		if (ll.getLatitudeE6() == -1 && ll.getLongitudeE6() == -1)
			return false;
		// Stored on the item, so later calls return true without a second lookup. For example
		// 53349800 becomes 53.3498.
		ti.set_latitude(ll.getLatitudeE6() / 1E6);
		ti.set_longitude(ll.getLongitudeE6() / 1E6);
		return true;
	}

	private static void addMarker(clsTownItem ti) {
		MarkerOptions options = new MarkerOptions().position(new LatLng(ti.get_latitude(), ti.get_longitude()))
				.title(ti.get_name()).snippet(ti.get_categoryName());
		// Icon choice: a drawable named by the category image, else a PNG of that name under
		// dataPath, else the default marker.
		int rID = clsShared.getResourceID(_activity, ti.get_categoryImageName(), "drawable");
		String filePath = clsShared.dataPath + ti.get_categoryImageName() + ".png";
		if (rID != 0)
			options.icon(BitmapDescriptorFactory.fromResource(rID));
		else if (new File(filePath).exists())
			options.icon(BitmapDescriptorFactory.fromPath(filePath));
		gmap.addMarker(options);
		// Kept in the same order the markers are added, for getInfo's title lookup.
		shownItems.add(ti);
	}
}

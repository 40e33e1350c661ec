package com.telralor.tga.shared.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.telralor.tga.shared.overlays.LayersOverlay;

import java.text.DecimalFormat;

/**
 * Static helpers for location and for the Maps v1 MapView, with state shared across screens: the
 * last fix in MyLocation, plus the map, its activity and its item overlay set up by
 * createNewMapView. createNewMapView has to run before any zoom or refresh method, since those use
 * mapView and _mapActivity without checks. Distances are measured from MyLocation, which
 * getMyLocation fills once from the last known GPS or network fix, and are shown in km or miles.
 */
public class clsGeoStuff {
	public static Context ctx;
	public static Location MyLocation;
	public static MapView mapView;
	public static LayersOverlay TownItemsOverlay = new LayersOverlay(null, null, -1);
	private static Activity _mapActivity;
	/**
	 * 120000 ms. A fix this much newer always wins, and one this much older always loses.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * Returned for unknown distances so that sorting by distance puts those items after every real
	 * one.
	 */
	private static final double NO_DISTANCE = Double.MAX_VALUE;

	/**************************************************************************
	 * Whether a new fix is better than MyLocation: newer by two minutes, more
	 * accurate, or as new and not much worse from the same provider
	 **************************************************************************/
	public static boolean isBetterLocation(Location location) {
		// With no fix yet, any fix is better. The method only compares and leaves setting
		// MyLocation to the caller.
		if (MyLocation == null)
			return true;
		long timeDelta = location.getTime() - MyLocation.getTime();
		if (timeDelta > TWO_MINUTES)
			return true;
		if (timeDelta < -TWO_MINUTES)
			return false;
		// Accuracy is a radius in metres, so a negative delta means the new fix is tighter, and
		// the fraction is dropped, so 30.9 against 30 counts as equal. For example, a fix 90 s
		// newer with accuracy 50 against 30 has delta 20: it wins from the same provider and loses
		// from another.
		int accuracyDelta = (int) (location.getAccuracy() - MyLocation.getAccuracy());
		// Two null providers count as the same.
		boolean sameProvider = location.getProvider() == null ? MyLocation.getProvider() == null : location.getProvider().equals(MyLocation.getProvider());
		if (accuracyDelta < 0)
			return true;
		if (timeDelta > 0 && accuracyDelta == 0)
			return true;
		return timeDelta > 0 && accuracyDelta <= 200 && sameProvider;
	}

	public static void requestLocationService(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Location Services Not Active");
		builder.setMessage("This feature requires Location Services and GPS. Please enable them to continue.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		builder.setNegativeButton("Cancel", null);
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	private static Location getMyLocation(Activity activity) {
		// Filled only while null, so once a fix is cached it is reused until other code replaces
		// MyLocation. Both last-known lookups can return null, which leaves it null.
		if (MyLocation == null) {
			LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			MyLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (MyLocation == null)
				MyLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return MyLocation;
	}

	/**************************************************************************
	 * Metres from here to the item; items with no position sort last
	 **************************************************************************/
	public static Double getDistances(Activity activity, clsTownItem tgi) {
		Location here = getMyLocation(activity);
		// Both (-1,-1) and (0,0) mean the item has no position.
		if (here == null || (tgi.get_latitude() == -1 && tgi.get_longitude() == -1) || (tgi.get_latitude() == 0 && tgi.get_longitude() == 0))
			return NO_DISTANCE;
		float[] results = new float[1];
		// Writes the straight-line distance in metres into results[0].
		Location.distanceBetween(here.getLatitude(), here.getLongitude(), tgi.get_latitude(), tgi.get_longitude(), results);
		return (double) results[0];
	}

	public static void getDistanceBetween(Activity activity, clsTownItem tgi, TextView tv, boolean useMiles) {
		double metres = getDistances(activity, tgi);
		if (metres == NO_DISTANCE) {
			tv.setText("");
			return;
		}
		DecimalFormat df = new DecimalFormat("0.0");
		// For example 2500 m shows as 1.6 miles (2500 / 1609.344 = 1.55) or as 2.5 km.
		if (useMiles)
			tv.setText(df.format(metres / 1609.344) + " miles");
		else
			tv.setText(df.format(metres / 1000) + " km");
	}

	/**************************************************************************
	 * Maps v1
	 **************************************************************************/
	public static void createNewMapView(MapActivity activity) {
		_mapActivity = activity;
		mapView = new MapView(activity, "");
		mapView.setClickable(true);
		applyMapType();
	}

	private static void applyMapType() {
		SharedPreferences pref = _mapActivity.getSharedPreferences(clsShared.SettingsID, 0);
		// Satellite view unless the roads setting is on. That setting defaults to off, so
		// satellite is the default.
		mapView.setSatellite(!pref.getBoolean("roads", false));
	}

	public static void zoomTo(double lat, double lng) {
		mapView.getController().setZoom(15);
		// GeoPoint takes microdegrees, so 53.3498 becomes 53349800, and the cast drops any further
		// fraction.
		mapView.getController().animateTo(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));
	}

	public static void zoomTo(clsTownItem tgi) {
		mapView.getController().setZoom(17);
		mapView.getController().animateTo(new GeoPoint((int) (tgi.get_latitude() * 1E6), (int) (tgi.get_longitude() * 1E6)));
	}

	public static void zoomTo(clsTownItem tgi, boolean showAll, boolean plotItem) {
		// Overlays are cleared first, so an item with no position leaves an empty map. hasPosition
		// may look the address up and store coordinates on the item.
		mapView.getOverlays().clear();
		if (!clsGeoStuffv2.hasPosition(tgi))
			return;
		TownItemsOverlay = new LayersOverlay(_mapActivity, tgi, -1);
		mapView.getOverlays().add(TownItemsOverlay);
		zoomTo(tgi);
	}

	public static void zoomToMe() {
		// Does nothing when no fix is known.
		if (getMyLocation(_mapActivity) != null)
			zoomTo(MyLocation.getLatitude(), MyLocation.getLongitude());
	}

	public static void zoomToIncludeBoth(GeoPoint from, GeoPoint to) {
		// Span and centre are in microdegrees. Points at latitudes 53000000 and 53200000 give a
		// span of 200000 and a centre of 53100000.
		mapView.getController().zoomToSpan(Math.abs(from.getLatitudeE6() - to.getLatitudeE6()), Math.abs(from.getLongitudeE6() - to.getLongitudeE6()));
		mapView.getController().animateTo(new GeoPoint((from.getLatitudeE6() + to.getLatitudeE6()) / 2, (from.getLongitudeE6() + to.getLongitudeE6()) / 2));
	}

	public static void refreshLayers() {
		refreshLayers(-1);
	}

	public static void refreshLayers(int townID) {
		// Rebuilds the overlay from scratch and reapplies the map type so a changed setting takes
		// effect. The town id goes to LayersOverlay, and the overload above passes -1.
		mapView.getOverlays().clear();
		applyMapType();
		TownItemsOverlay = new LayersOverlay(_mapActivity, null, townID);
		mapView.getOverlays().add(TownItemsOverlay);
		mapView.invalidate();
	}
}

/*
 * Stand-in for Google Maps Android API v2 (renderer stand-in): a marker on the map. Showing
 * its info window asks the map's InfoWindowAdapter for the view and lays it out, as the real map does.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
	private final GoogleMap map;
	private final MarkerOptions options;
	private View infoWindow;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void showInfoWindow() {
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		if (adapter != null) {
			infoWindow = adapter.getInfoWindow(this);
			if (infoWindow == null)
				infoWindow = adapter.getInfoContents(this);
		}
		if (infoWindow != null) {
			// the map draws the window at its natural size
			int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			infoWindow.measure(unspecified, unspecified);
			infoWindow.layout(0, 0, infoWindow.getMeasuredWidth(), infoWindow.getMeasuredHeight());
		}
	}

	public boolean isInfoWindowShown() {
		return infoWindow != null;
	}
}

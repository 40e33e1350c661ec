/*
 * Stand-in for Google Maps Android API v2 (renderer stand-in): a line on the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline {
	private final PolylineOptions options;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return options.points;
	}
}

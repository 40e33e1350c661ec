/*
 * Stand-in for Google Maps v1 (renderer stand-in): turns a GeoPoint into the pixel
 * where the MapView shows it (Web Mercator around the map's centre and zoom).
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint centre = mapView.getMapCenter();
		double scale = 256 * Math.pow(2, mapView.getZoomLevel());
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + (x(in) - x(centre)) * scale);
		out.y = (int) Math.round(mapView.getHeight() / 2.0 + (y(in) - y(centre)) * scale);
		return out;
	}

	private static double x(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double y(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}

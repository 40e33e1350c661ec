/*
 * Stand-in for Google Maps v1 (renderer stand-in): moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * The map jumps here at once, whereas the real controller animates the pan.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.centre = point;
		mapView.invalidate();
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int span = Math.max(Math.abs(latSpanE6), Math.abs(lonSpanE6));
		int zoom = 21;
		while (zoom > 1 && 360E6 / Math.pow(2, zoom) < span)
			zoom--;
		setZoom(zoom);
	}
}

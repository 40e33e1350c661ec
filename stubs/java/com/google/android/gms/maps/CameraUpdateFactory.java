/*
 * Stand-in for Google Maps Android API v2 (renderer stand-in): makes camera moves.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate() {
			CameraPosition apply(GoogleMap map) {
				return new CameraPosition(target, zoom);
			}
		};
	}

	/**
	 * The padding is ignored here, unlike the real API, which insets the bounds by it.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			CameraPosition apply(GoogleMap map) {
				double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, bounds.northeast.longitude - bounds.southwest.longitude);
				float zoom = 21;
				while (zoom > 2 && 360 / Math.pow(2, zoom) < span)
					zoom--;
				return new CameraPosition(bounds.getCenter(), zoom);
			}
		};
	}
}

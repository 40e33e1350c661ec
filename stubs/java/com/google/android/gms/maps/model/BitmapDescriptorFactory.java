/*
 * Stand-in for Google Maps Android API v2 (renderer stand-in): makes marker icons.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, null);
	}

	public static BitmapDescriptor fromPath(String absolutePath) {
		return new BitmapDescriptor(0, absolutePath);
	}
}

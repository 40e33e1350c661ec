/*
 * Stand-in for Google Maps Android API v2 (renderer stand-in): a marker's icon, by
 * resource id or file path.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	final int resourceId;
	final String path;

	BitmapDescriptor(int resourceId, String path) {
		this.resourceId = resourceId;
		this.path = path;
	}
}

/*
 * Stand-in for Google Maps Android API v2 (renderer stand-in): where the camera looks.
 */
package com.google.android.gms.maps.model;

public class CameraPosition {
	public final LatLng target;
	/**
	 * No tilt or bearing, which the SDK's CameraPosition also holds.
	 */
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}

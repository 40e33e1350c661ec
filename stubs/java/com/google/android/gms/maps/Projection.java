/*
 * Stand-in for Google Maps Android API v2 (renderer stand-in): turns a LatLng into the
 * pixel where the map view shows it (Web Mercator around the camera).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {
	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		// Ignores bearing and tilt, which the SDK's projection applies.
		double scale = 256 * Math.pow(2, camera.zoom);
		return new Point((int) Math.round(width / 2.0 + (x(location) - x(camera.target)) * scale),
				(int) Math.round(height / 2.0 + (y(location) - y(camera.target)) * scale));
	}

	private static double x(LatLng p) {
		return (p.longitude + 180) / 360;
	}

	private static double y(LatLng p) {
		double sin = Math.sin(Math.toRadians(p.latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}

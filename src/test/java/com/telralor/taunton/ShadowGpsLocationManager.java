package com.telralor.taunton;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The device as the app targets it (SDK 17): Android keeps the old GpsStatus listener
 * working for such apps, where Robolectric always refuses it.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
	/**
	 * Reports the listener as added without keeping it, so the app carries on as it would on such
	 * a device.
	 */
	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}
}

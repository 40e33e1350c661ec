/*
 * Stand-in for Google Maps Android API v2 (renderer stand-in): a camera move. It works out
 * the new position from the map it is applied to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
	abstract CameraPosition apply(GoogleMap map);
}

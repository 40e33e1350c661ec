package com.telralor.tga.shared.misc;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/******************************************************************************
 * Holds the map and passes touches on the shown info window to its buttons:
 * the map itself only draws the info window as a picture.
 ******************************************************************************/
public class MapWrapper extends RelativeLayout {
	private GoogleMap map;
	private int bottomOffsetPixels;
	private Marker marker;
	private View infoWindow;

	public MapWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(GoogleMap map, int bottomOffsetPixels) {
		this.map = map;
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
		this.marker = marker;
		this.infoWindow = infoWindow;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
			// the window sits centred above the marker, its foot bottomOffsetPixels above it
			Point markerPoint = map.getProjection().toScreenLocation(marker.getPosition());
			MotionEvent inWindow = MotionEvent.obtain(ev);
			inWindow.offsetLocation(infoWindow.getWidth() / 2 - markerPoint.x, infoWindow.getHeight() + bottomOffsetPixels - markerPoint.y);
			handled = infoWindow.dispatchTouchEvent(inWindow);
			inWindow.recycle();
		}
		return handled || super.dispatchTouchEvent(ev);
	}
}

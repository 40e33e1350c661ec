/*
 * Draws a straight, translucent 5-pixel line between two GeoPoints on a MapView. Both points are
 * reprojected to screen pixels on every draw, so the line follows panning and zooming.
 */
package com.telralor.tga.shared.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class DirectionsOverlay extends Overlay {
	private GeoPoint _from;
	private GeoPoint _to;
	private int _colour;

	public DirectionsOverlay(GeoPoint from, GeoPoint to, int colour) {
		_from = from;
		_to = to;
		_colour = colour;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		Point p1 = mapView.getProjection().toPixels(_from, null);
		Point p2 = mapView.getProjection().toPixels(_to, null);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(_colour);
		paint.setStrokeWidth(5);
		// Alpha 120 of 255 is about 47% opacity. Set after setColor, it replaces whatever alpha
		// the given colour had.
		paint.setAlpha(120);
		canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
	}
}

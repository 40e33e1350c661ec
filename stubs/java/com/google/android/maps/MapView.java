/*
 * Stand-in for Google Maps v1 MapView (renderer stand-in, not rebuilt): keeps its centre,
 * zoom and overlays in memory, draws the overlays and passes touches to
 * them. No tiles are drawn.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	GeoPoint centre = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public MapController getController() {
		return new MapController(this);
	}

	public GeoPoint getMapCenter() {
		return centre;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setSatellite(boolean on) {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			if (overlay.onTouchEvent(event, this))
				return true;
		return super.onTouchEvent(event);
	}
}

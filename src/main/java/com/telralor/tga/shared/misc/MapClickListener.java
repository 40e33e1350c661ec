/*
 * Makes a button inside a map info window clickable. A down inside the view's bounds marks it
 * pressed. An up then schedules confirmClick, which calls onClickConfirmed 150 ms later if the
 * press is still on. A move outside the bounds or a cancel ends the press and drops any pending
 * confirmation. Every touch returns false, so it also passes on to other handlers.
 */
package com.telralor.tga.shared.misc;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/******************************************************************************
 * A click on a button inside a map info window: pressed and released inside
 * the button, then confirmed a moment later.
 ******************************************************************************/
public abstract class MapClickListener implements View.OnTouchListener {
	/**
	 * Milliseconds between the release and the confirmed click.
	 */
	private static final int CONFIRM_DELAY = 150;
	private final View view;
	private final Handler handler = new Handler();
	private boolean pressed = false;

	private final Runnable confirmClick = new Runnable() {
		public void run() {
			if (endPress())
				onClickConfirmed(view, null);
		}
	};

	public MapClickListener(View view) {
		this.view = view;
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Coordinates are compared with view's own width and height, so the touch has to be given
		// in that view's local space.
		boolean inside = event.getX() >= 0 && event.getX() <= view.getWidth() && event.getY() >= 0 && event.getY() <= view.getHeight();
		if (!inside) {
			endPress();
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			view.setPressed(true);
			break;
		case MotionEvent.ACTION_UP:
			// An up without an earlier down still posts, but endPress then finds no press and
			// nothing is confirmed.
			handler.postDelayed(confirmClick, CONFIRM_DELAY);
			break;
		case MotionEvent.ACTION_CANCEL:
			endPress();
			break;
		}
		return false;
	}

	/**
	 * Returns whether a press was active, so the same call both cancels the press and tells
	 * confirmClick whether to fire.
	 */
	private boolean endPress() {
		if (!pressed)
			return false;
		pressed = false;
		handler.removeCallbacks(confirmClick);
		view.setPressed(false);
		return true;
	}

	protected abstract void onClickConfirmed(View v, Marker marker);
}

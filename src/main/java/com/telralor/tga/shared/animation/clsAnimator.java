package com.telralor.tga.shared.animation;

import android.view.View;

public class clsAnimator{

	/*************************************************************************
	 *  Works out the center of the view; no animation is started
	 *  
	 *  @param view this is the view to measure
	 **************************************************************************/
	public static void galleryRotation(View view, float fromDegrees, float toDegrees, boolean forward, boolean pop) {		
		// A null view throws here and the empty catch swallows it, so the call simply returns.
		try {
			final float centerX = view.getWidth() / 2.0f;
			final float centerY = view.getHeight() / 2.0f;
		}
		catch(Exception e){}
	}
}

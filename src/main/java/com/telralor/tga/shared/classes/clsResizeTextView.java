/*
 * A TextView that, after each layout, shrinks its text one pixel at a time until the wrapped text
 * fits the box inside its compound padding, stopping at 8 sp.
 */
package com.telralor.tga.shared.classes;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

public class clsResizeTextView extends TextView {
	private static final float MIN_TEXT_SIZE = 8;

	public clsResizeTextView(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
		// A box with no room or an empty text is left alone.
		if (width <= 0 || height <= 0 || getText().length() == 0)
			return;
		// shrink the text until it fits its box
		TextPaint paint = new TextPaint(getPaint());
		float size = getTextSize();
		float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE, getResources().getDisplayMetrics());
		paint.setTextSize(size);
		// For example, starting at 40 px in a 100 px high box, it tries 39, 38 and so on until the
		// laid-out height is 100 or less or the minimum is reached. The start is the current size,
		// so the text never grows back.
		while (size > min && new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, true).getHeight() > height) {
			size -= 1;
			paint.setTextSize(size);
		}
		// Setting the size only when it changed keeps the layout it triggers from repeating.
		if (size != getTextSize())
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}

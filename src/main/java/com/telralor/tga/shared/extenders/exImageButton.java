/*
 * Image button that writes its content description as white, shadowed, centred text over its
 * image, shrinking the text so its longest word fits the width. The text layout is built when the
 * size changes and drawn after the image in each onDraw.
 */
package com.telralor.tga.shared.extenders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class exImageButton extends ImageButton {
	private TextPaint _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private StaticLayout _word;

	public exImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		_paint.setColor(Color.WHITE);
		_paint.setShadowLayer(2, 1, 1, Color.BLACK);
	}

	// the button's word (its description) laid out for its width, smaller where a word would not fit
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		CharSequence word = getContentDescription();
		// Without a description or a width nothing is laid out, and with no layout onDraw draws
		// only the image.
		if (word == null || w == 0)
			return;
		float full = 12 * getResources().getDisplayMetrics().scaledDensity, size = full;
		_paint.setTextSize(full);
		for (String part : word.toString().split(" "))
			size = Math.min(size, full * (w - 4) / _paint.measureText(part));
		_paint.setTextSize(size);
		_word = new StaticLayout(word, _paint, w, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	}

	// the word over the image, dimmed while the button is off
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_word == null)
			return;
		_paint.setAlpha(isEnabled() ? 255 : 140);
		canvas.save();
		canvas.translate(0, (getHeight() - _word.getHeight()) / 2f);
		_word.draw(canvas);
		canvas.restore();
	}
}

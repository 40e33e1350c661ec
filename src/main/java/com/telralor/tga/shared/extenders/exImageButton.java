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

	public exImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		_paint.setColor(Color.WHITE);
		_paint.setShadowLayer(2, 1, 1, Color.BLACK);
	}

	// the button's word (its description) over its image, smaller where a word would not fit
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence word = getContentDescription();
		if (word == null || getWidth() == 0)
			return;
		float full = 12 * getResources().getDisplayMetrics().scaledDensity, size = full;
		_paint.setTextSize(full);
		for (String part : word.toString().split(" "))
			size = Math.min(size, full * (getWidth() - 4) / _paint.measureText(part));
		_paint.setTextSize(size);
		_paint.setAlpha(isEnabled() ? 255 : 140);
		StaticLayout lines = new StaticLayout(word, _paint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		canvas.save();
		canvas.translate(0, (getHeight() - lines.getHeight()) / 2f);
		lines.draw(canvas);
		canvas.restore();
	}
}

/*
 * A TextView built from layout XML that always ends overflowing text with an ellipsis, replacing
 * any ellipsize given in the XML because it is set after super.
 */
package com.telralor.tga.shared.extenders;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class exTextView extends TextView {
	public exTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// text past the last line ends with "..."
		setEllipsize(TextUtils.TruncateAt.END);
	}
}

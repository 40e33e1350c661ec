/*
 * A ScrollView that passes each scroll change, after the base class handles it, to
 * parentActivity.handleScroll with the new and old offsets; nothing is passed on until
 * parentActivity is set.
 */
package com.telralor.tga.shared.extenders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class exScrollView extends ScrollView {
	public exActivity parentActivity;

	public exScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (parentActivity != null)
			parentActivity.handleScroll(l, t, oldl, oldt);
	}
}

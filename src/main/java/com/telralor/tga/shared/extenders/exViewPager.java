/*
 * A ViewPager that adds nothing to its base class, with only the constructor used when it is
 * inflated from layout XML.
 */
package com.telralor.tga.shared.extenders;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class exViewPager extends ViewPager {
	public exViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

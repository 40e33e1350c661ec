/*
 * Pages between two fragments: position 0 gets a Facebook fragment and every other position a
 * Twitter one, with the count fixed at two, so only positions 0 and 1 are ever asked for.
 */
package com.telralor.tga.shared.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telralor.tga.shared.fragments.Facebook;
import com.telralor.tga.shared.fragments.Twitter;

public class ViewPagerAdapter extends FragmentPagerAdapter {
	private Context _context;

	public ViewPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		_context = context;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0)
			return Facebook.newInstance(_context);
		return Twitter.newInstance(_context);
	}
}

/*
 * Pages through _db.allAZItems with one AtoZFrag per item, passing it the context, the item and
 * whether it is the first page. As a FragmentStatePagerAdapter it may drop pages that are off
 * screen and rebuild them through getItem.
 */
package com.telralor.tga.shared.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.telralor.tga.shared.classes.clsDBase;
import com.telralor.tga.shared.fragments.AtoZFrag;

public class clsAtoZAdapterv2 extends FragmentStatePagerAdapter {
	private Context _context;
	private clsDBase _db;

	public clsAtoZAdapterv2(Context ctx, View.OnClickListener infoClick, View.OnClickListener mapClick, clsDBase db, FragmentManager fm) {
		super(fm);
		_context = ctx;
		_db = db;
	}

	@Override
	public int getCount() {
		return _db.allAZItems.size();
	}

	@Override
	public Fragment getItem(int position) {
		return AtoZFrag.newInstance(_context, _db.allAZItems.get(position), position == 0);
	}
}

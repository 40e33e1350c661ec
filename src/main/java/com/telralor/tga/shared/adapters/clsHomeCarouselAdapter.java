/*
 * Holds the home carousel's items and their prebuilt square views for a Gallery. Items are added
 * with addItem, then renderCarousel builds one view per item, in order, into _views. getView only
 * returns those views, so renderCarousel has to run after the last addItem and before the Gallery
 * asks for views. Otherwise getCount counts items that have no view.
 */
package com.telralor.tga.shared.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telralor.tga.shared.classes.clsHomeCarouselItem;
import com.telralor.tga.shared.classes.clsShared;

import java.util.ArrayList;

public class clsHomeCarouselAdapter extends BaseAdapter {
	public int currentIndex = 0;
	private Context _context;
	private ArrayList<clsHomeCarouselItem> _items = new ArrayList<clsHomeCarouselItem>();
	private ArrayList<View> _views = new ArrayList<View>();

	public clsHomeCarouselAdapter(Context ctx) {
		_context = ctx;
	}

	public void addItem(String title, String imageName, String tag) {
		_items.add(new clsHomeCarouselItem(title, imageName, tag));
	}

	/**************************************************************************
	 * Builds each item's view: its image (tagged with the item's tag) over
	 * its title; the view's id is its position and its tag its rotation
	 **************************************************************************/
	public void renderCarousel() {
		// Clearing first lets the carousel be rebuilt after more addItem calls without duplicating
		// views.
		_views.clear();
		// Each view is a square 60% of the screen width; for example, 1080 px gives 648 px.
		int size = (int) (clsShared.ScreenWidth * 0.6);
		for (int position = 0; position < _items.size(); position++) {
			clsHomeCarouselItem item = _items.get(position);
			RelativeLayout rl = new RelativeLayout(_context);
			rl.setLayoutParams(new Gallery.LayoutParams(size, size));
			rl.setId(position);
			// The first view gets 0 and the rest 50; currentIndex is not read here.
			rl.setTag(position == 0 ? 0 : 50);

			ImageView img = new ImageView(_context);
			img.setImageResource(clsShared.getResourceID(_context, item.get_imageName(), "drawable"));
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The item's tag goes on the image because the layout's own tag already holds the
			// rotation.
			img.setTag(item.get_tag());
			rl.addView(img, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			TextView title = new TextView(_context);
			title.setText(item.get_title());
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			clsShared.setLabelStyle(title);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The title sits on the bottom edge, over the lower part of the full-size image.
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rl.addView(title, lp);
			_views.add(rl);
		}
	}

	public int getCount() {
		return _items.size();
	}

	public Object getItem(int position) {
		return _items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each position always shows the view built for it by
		// renderCarousel.
		return _views.get(position);
	}
}

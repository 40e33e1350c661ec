/*
 * Builds the cards for a Gallery-style list over _db.allAZItems. Each card is inflated from the
 * infoboxaz layout and filled from one clsTownItem. It is then wrapped in a RelativeLayout 80% of
 * the screen wide and cached by position. The info and map buttons hold the item as their tag and
 * share the two listeners passed to the constructor, so those listeners can read the item from the
 * clicked button. Each of the item's other categories adds an exTableLayout row that also uses the
 * info listener.
 */
package com.telralor.tga.shared.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telralor.tga.shared.classes.clsDBase;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsTownItem;
import com.telralor.tga.shared.extenders.exTableLayout;

import java.io.File;

public class clsAtoZAdapter extends BaseAdapter {
	public int currentIndex = 0;
	private Context _context;
	private View.OnClickListener _infoClick;
	private View.OnClickListener _mapClick;
	private clsDBase _db;
	/**
	 * Built cards keyed by position. getView never reuses convertView, so each card is built once
	 * and kept for the adapter's life. Later changes to an item or to currentIndex do not reach
	 * cards that are already built.
	 */
	private SparseArray<View> _views = new SparseArray<View>();

	public clsAtoZAdapter(Context ctx, View.OnClickListener infoClick, View.OnClickListener mapClick, clsDBase db) {
		_context = ctx;
		_infoClick = infoClick;
		_mapClick = mapClick;
		_db = db;
	}

	public int getCount() {
		return _db.allAZItems.size();
	}

	public Object getItem(int position) {
		return _db.allAZItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**************************************************************************
	 * The card of one item; its id is its position and its tag its rotation
	 **************************************************************************/
	public View getView(int position, View convertView, ViewGroup parent) {
		View card = _views.get(position);
		if (card == null) {
			card = renderItem(position);
			_views.put(position, card);
		}
		return card;
	}

	private View renderItem(int position) {
		clsTownItem tgi = _db.allAZItems.get(position);
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup layout = (ViewGroup) inflater.inflate(clsShared.getResourceID(_context, "infoboxaz", "layout"), null);

		TextView txtName = (TextView) layout.findViewWithTag("lblName");
		SpannableString uStr = new SpannableString(tgi.get_name());
		uStr.setSpan(new UnderlineSpan(), 0, uStr.length(), 0);
		txtName.setText(uStr);
		((TextView) layout.findViewWithTag("lblCategory")).setText("(" + tgi.get_categoryName() + ")");

		ImageView imgItem = (ImageView) layout.findViewWithTag("imgItem");
		// An empty image name skips the resource lookup. When rID is 0, the image is read from
		// clsShared.dataPath plus the name plus ".jpg", so the name "abc" gives dataPath +
		// "abc.jpg". With neither, the image is hidden but still takes its space.
		int rID = tgi.get_imageName().equals("") ? 0 : clsShared.getResourceID(_context, tgi.get_imageName(), "drawable");
		String filePath = clsShared.dataPath + tgi.get_imageName() + ".jpg";
		if (rID != 0)
			imgItem.setImageResource(rID);
		else if (!tgi.get_imageName().equals("") && new File(filePath).exists())
			imgItem.setImageBitmap(BitmapFactory.decodeFile(filePath));
		else
			imgItem.setVisibility(View.INVISIBLE);

		Button cmdMap = (Button) layout.findViewWithTag("cmdShowOnMap");
		cmdMap.setTag(tgi);
		cmdMap.setOnClickListener(_mapClick);
		// The map button is disabled only when both coordinates are -1 and the address is empty;
		// any one of them being set keeps it enabled.
		if (tgi.get_latitude() == -1 && tgi.get_longitude() == -1 && tgi.isAddressEmpty())
			cmdMap.setEnabled(false);
		Button cmdInfo = (Button) layout.findViewWithTag("cmdInfo");
		cmdInfo.setTag(tgi);
		cmdInfo.setOnClickListener(_infoClick);

		// the same item under its other categories
		for (clsTownItem sub : tgi.get_subItems()) {
			exTableLayout row = new exTableLayout(_context);
			TextView txtSub = new TextView(_context);
			txtSub.setText("Also in: " + sub.get_categoryName());
			clsShared.setLabelStyle(txtSub);
			row.addView(txtSub);
			row.set_business(sub);
			row.setOnClickListener(_infoClick);
			layout.addView(row);
		}

		RelativeLayout rl = new RelativeLayout(_context);
		// For example, a ScreenWidth of 720 gives a card 576 px wide; the height follows the
		// content.
		int width = (int) (clsShared.ScreenWidth * 0.8);
		rl.setLayoutParams(new Gallery.LayoutParams(width, Gallery.LayoutParams.WRAP_CONTENT));
		rl.addView(layout);
		rl.setId(position);
		// Only the card at currentIndex at build time gets 0, so currentIndex has to be set before
		// that card is first requested.
		rl.setTag(position == currentIndex ? 0 : 50);
		return rl;
	}
}

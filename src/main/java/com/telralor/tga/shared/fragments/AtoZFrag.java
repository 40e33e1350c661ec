/*
 * Builds one page for a town item: its underlined name, its category in brackets, an image from
 * app resources or from a jpg in the data folder, and buttons to show it on a map or open its
 * details. newInstance keeps the item in plain fields that onCreateView reads, and the activity
 * sits in a static field, so every instance uses the one passed to the latest newInstance call.
 */
package com.telralor.tga.shared.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.tga.shared.R;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsTownItem;

import java.io.File;

public class AtoZFrag extends Fragment {
	private clsTownItem bidness;
	private clsTownItem first_bidness;
	private static Activity _mContext;
	private clsTownItem temp;
	
	public static Fragment newInstance(Context context, clsTownItem business, Boolean isFirst) {
		
		AtoZFrag f = new AtoZFrag();
		f.bidness = business;
		if (isFirst)
		{
			f.first_bidness = business;
		}
		_mContext = (Activity) context;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		// The first-flagged item is used when present; it is cleared at the end, so a later
		// rebuild of this view uses bidness.
		temp = bidness;
		if (first_bidness != null)
		{
			temp = first_bidness;
		}

		
		
		ViewGroup layout1 = (ViewGroup) inflater.inflate(R.layout.infoboxazv2,
				null);

		 TextView txtName = ((TextView) layout1.findViewWithTag("lblName"));
		 SpannableString uStr = new SpannableString(temp.get_name());
		 uStr.setSpan(new UnderlineSpan(), 0, uStr.length(), 0);
		 txtName.setText(uStr);
		 
		TextView txtCat = ((TextView) layout1.findViewWithTag("lblCategory"));
		txtCat.setText("(" + temp.get_categoryName() + ")");

		ImageView imgItem = ((ImageView) layout1.findViewWithTag("imgItem"));

		// An empty image name hides the image but keeps its space; a resource id of 0 means no
		// drawable has that name, and if the jpg is missing as well the image is left as the
		// layout gives it.
		if (!temp.get_imageName().equals("")) {
			int rID = clsShared.getResourceID(_mContext, temp.get_imageName(), "drawable");
			if (rID == 0) {
				// fall back to an image file in the data folder
				String filePath = clsShared.dataPath + temp.get_imageName() + ".jpg";
				File docFile = new File(filePath);
				if (docFile.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(filePath);
					imgItem.setImageBitmap(bitmap);

					// The tag holds either a Bitmap or an Integer resource id, so code that reads
					// it must check which.
					imgItem.setTag(bitmap);
				}

			} else {
				imgItem.setImageResource(rID);
				imgItem.setTag(rID);
			}

		} else
			imgItem.setVisibility(View.INVISIBLE);
		
		
		Button cmdMap = ((Button) layout1.findViewWithTag("cmdShowOnMap"));
		cmdMap.setTag(temp);
		cmdMap.setOnClickListener(clsShared.infoBox_Map);
		Button cmdInfo = ((Button) layout1.findViewWithTag("cmdInfo"));
		cmdInfo.setTag(temp);
		cmdInfo.setOnClickListener(info_Click);
		
		// The map button is disabled only when both coordinates are -1 and the address is empty as
		// well.
		if (temp.get_latitude() == -1 && temp.get_longitude() == -1 && temp.isAddressEmpty())
		{
			cmdMap.setEnabled(false);
		}

		first_bidness = null;
		return layout1;
	}
	

	private View.OnClickListener info_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The item comes from the button tag set in onCreateView, and its isInfo flag picks
			// the text dialog over the info box.
			bidness = (clsTownItem) v.getTag();
			if (!bidness.get_isInfo()) {
				clsShared.showInfoBox(_mContext, bidness, false);
			} else {
				clsShared.showTextDialog(_mContext, bidness, false);
			}
		}
	};
	
	

}

/*
 * Builds the food tile of the home screen: the shared fhome layout is inflated, cs_food.png from
 * the app's external files directory is decoded and set as the mainImage background, and a tap
 * anywhere on the tile starts the Food activity. onCreateView stores the host activity in a field
 * before attaching the listener, which reads that field.
 */
package com.telralor.tga.shared.homeview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telralor.tga.shared.R;
import com.telralor.tga.shared.activities.Food;
import com.telralor.tga.shared.classes.clsShared;

public class FFood extends Fragment {

    private Activity activity;
    
	public static Fragment newInstance(Context context) {
		FFood f = new FFood();
		return f;
	}

	private View.OnClickListener gotoFood = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Intent i = new Intent(activity.getApplicationContext(), Food.class);
			startActivity(i);
			
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fhome, null);
        
        activity = getActivity();
        
        ImageView mainimage = (ImageView) root.findViewById(clsShared.getResourceID(activity, "mainImage", "id"));
        		
        	BitmapFactory.Options bOptMem = new BitmapFactory.Options();
	    	// Pixel memory stays owned by the bitmap rather than being purgeable.
	    	bOptMem.inPurgeable = false;
	    	bOptMem.inTempStorage = new byte[32 * 1024];
	    	
	        String imageDir = activity.getExternalFilesDir(null) + "/cs_food.png";        
	        // decodeFile returns null if the file is missing or cannot be decoded; the tile then
	        // gets a drawable built with no bitmap.
	        Bitmap bmp = BitmapFactory.decodeFile(imageDir, bOptMem);
	        BitmapDrawable bd = new BitmapDrawable(activity.getResources(), bmp);
	        mainimage.setBackgroundDrawable(bd);
        
        root.setOnClickListener(gotoFood);
        
        return root;
		
	}

	
	
}

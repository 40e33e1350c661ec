/*
 * Builds the vouchers tile of the home screen: onCreateView inflates the shared fhome layout,
 * decodes cs_vouchers.png from the app's external files directory into mainImage's background, and
 * attaches a click listener to the root. The listener first asks clsShared whether the device is
 * online. Only then does it open VouchersList; otherwise it hands off to clsShared.requestNetwork.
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
import com.telralor.tga.shared.activities.VouchersList;
import com.telralor.tga.shared.classes.clsShared;

public class FVouchers extends Fragment {

    private Activity activity;
    
	public static Fragment newInstance(Context context) {
		FVouchers f = new FVouchers();
		return f;
	}

	private View.OnClickListener gotoSpecials = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// No activity is started while offline; a tap then only calls requestNetwork with the
			// host activity and true.
			if(!clsShared.amIOnline(activity)) {
				clsShared.requestNetwork(activity, true);
			}
			else {
			// Unlike the other tiles, this Intent is built from the activity itself; either way it
			// only names the component the fragment launches.
			Intent which = new Intent(activity,VouchersList.class);
			startActivity(which);
			}
			
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fhome, null);
        
        activity = getActivity();
        
        ImageView mainimage = (ImageView) root.findViewById(clsShared.getResourceID(activity, "mainImage", "id"));
        
        final int i = android.os.Build.VERSION.SDK_INT;
        
        		
        	BitmapFactory.Options bOptMem = new BitmapFactory.Options();
	    	bOptMem.inPurgeable = false;
	    	bOptMem.inTempStorage = new byte[32 * 1024];
	    	
	        String imageDir = activity.getExternalFilesDir(null) + "/cs_vouchers.png";        
	        Bitmap bmp = BitmapFactory.decodeFile(imageDir, bOptMem);
	        BitmapDrawable bd = new BitmapDrawable(activity.getResources(), bmp);
	        mainimage.setBackgroundDrawable(bd);
        
        root.setOnClickListener(gotoSpecials);
        
        return root;
		
	}

	
	
}

/*
 * Builds a reusable home-screen tile whose image file and target activity are given at creation
 * rather than fixed. newInstance packs both into the fragment's arguments, and onCreateView reads
 * them back. It then decodes the named image from the app's external files directory into
 * mainImage's background and attaches a listener that starts the stored activity class. Both
 * fields are filled in onCreateView before the listener is attached, so a tap sees them set.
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
import com.telralor.tga.shared.classes.clsShared;

public class FItem extends Fragment {

    private Activity activity;
    private Class<?> destination;
    private String imageName;
    
	public static Fragment newInstance(Context context, String imagename, Class<?> destination) {
		FItem f = new FItem();
		// kept in the fragment's arguments, so that each fragment, and one recreated by the system, has its own
		Bundle args = new Bundle();
			args.putString("imageName", imagename);
			// Class implements Serializable, so the activity class can travel in the Bundle.
			args.putSerializable("destination", destination);
		f.setArguments(args);
		return f;
	}

	private View.OnClickListener gotoItem = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Intent i = new Intent(activity.getApplicationContext(), destination);
			startActivity(i);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fhome, null);
        
        activity = getActivity();
        // Arguments come from newInstance; an FItem created without them has none to read here.
        imageName = getArguments().getString("imageName");
        destination = (Class<?>) getArguments().getSerializable("destination");
      
        ImageView mainimage = (ImageView) root.findViewById(clsShared.getResourceID(activity, "mainImage", "id"));
        		
        BitmapFactory.Options bOptMem = new BitmapFactory.Options();
	    	bOptMem.inPurgeable = false;
	    	bOptMem.inTempStorage = new byte[32 * 1024];
	    	
	        // For an imageName of "cs_food.png", this yields the external files directory's path
	        // followed by /cs_food.png.
	        String imageDir = activity.getExternalFilesDir(null) + "/" + imageName;        
	        Bitmap bmp = BitmapFactory.decodeFile(imageDir, bOptMem);
	        BitmapDrawable bd = new BitmapDrawable(activity.getResources(), bmp);
	        mainimage.setBackgroundDrawable(bd);
        
        root.setOnClickListener(gotoItem);
        
        return root;
		
	}

	
	
}

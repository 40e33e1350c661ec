/*
 * Shares the device's current position as a feed post. It finds a location, turns it into
 * coordinates, and opens a feed dialog whose link points at a map of that spot. The fix is stored
 * in the shared clsGeoStuff.MyLocation field, so while that field stays set, later calls reuse it
 * without asking the location service. With no fix at all, it shows a notice and posts nothing.
 */
package com.telralor.tga.shared.classes;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.android.maps.GeoPoint;

public class clsFacebookLoc {
	/**
	 * This is set only when no cached location exists, and it is kept for the network fallback
	 * below.
	 */
	private static LocationManager _locMan;
	
	public static void publishStory(final clsTownItem bidness, final Activity activity) {	
		Bundle params = new Bundle();
		
		if(clsGeoStuff.MyLocation==null){
			_locMan = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			
			// GPS is tried first, and if it has no last fix, the network provider is asked next.
			clsGeoStuff.MyLocation=_locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		
		if(clsGeoStuff.MyLocation==null){
			clsGeoStuff.MyLocation = _locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if(clsGeoStuff.MyLocation==null){
			clsShared.showLocationUnavailable(activity);
			return;
		}
		
		// Degrees are scaled to integer microdegrees for GeoPoint, so 37.774929 becomes 37774929,
		// and the cast drops any digits beyond six decimals.
		final int lat=(int) (clsGeoStuff.MyLocation.getLatitude()*1E6);
		final int lng=(int) (clsGeoStuff.MyLocation.getLongitude()*1E6); 
		final GeoPoint point = new GeoPoint(lat,lng); 
		 
		// Dividing by 1E6 turns microdegrees back into degrees, so the name reads like "37.774929,
		// -122.419415".
		params.putString("name", String.valueOf(point.getLatitudeE6()/1E6) + ", " + String.valueOf(point.getLongitudeE6()/1E6));		
		params.putString("description", "Click here to see where I am on Google Maps...");
		// The same coordinates go into a map query link, with "+" separating latitude from
		// longitude.
		params.putString("link", "https://maps.google.com/maps?z=19&t=h&q=loc:" + String.valueOf(point.getLatitudeE6()/1E6) + "+" + String.valueOf(point.getLongitudeE6()/1E6));
		
		WebDialog feedDialog = (
			new WebDialog.FeedDialogBuilder(activity,
				Session.getActiveSession(),
				params))
			.setOnCompleteListener(new WebDialog.OnCompleteListener() {
	
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					// Outcomes are handled as in the business post, but the toasts use "Post"
					// wording.
					if (error == null) {
						// When the story is posted, echo the success
						final String postId = values.getString("post_id");
						if (postId != null) {
							Toast.makeText(activity, "Post Successful", Toast.LENGTH_SHORT).show();
						} else {
							// User clicked the Cancel button
							Toast.makeText(activity.getApplicationContext(), 
								"Post Cancelled", 
								Toast.LENGTH_SHORT).show();
						}
					} else if (error instanceof FacebookOperationCanceledException) {
						// User clicked the "x" button
						Toast.makeText(activity.getApplicationContext(), 
							"Post Cancelled", 
							Toast.LENGTH_SHORT).show();
					} else {
						// Generic, ex: network error
						Toast.makeText(activity.getApplicationContext(), 
							"Error Posting Story", 
							Toast.LENGTH_SHORT).show();
					}
				}
	
			})
			.build();
		feedDialog.show();
	}
}

/*
 * Builds a feed-post parameter bundle from a town item and opens a Facebook feed dialog for the
 * active session, then reports the outcome with a toast. Only item fields that hold a value are
 * added, and a null item still opens the dialog with an empty bundle.
 */
package com.telralor.tga.shared.classes;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

public class clsFacebook {
	
	/*****************************************************************************
	* This method publishes a story to facebook
	******************************************************************************/
	public static void publishStory(final clsTownItem bidness, final Activity activity) {	
		// Keys left out of the bundle are simply not sent with the post.
		Bundle params = new Bundle();
		
		/*
		 * Get the Facebook stuff from the Biz to create the post
		 */
		if(bidness!=null){
			if(!bidness.get_name().equals("")){
				params.putString("name", bidness.get_name());
			}
			
			if(!bidness.get_categoryName().equals("")){
				params.putString("caption", bidness.get_categoryName());
			}
			
			// The description joins the address parts with ", " and appends the phone, so address
			// "1 Main St, Town" and phone "555" give "1 Main St, Town - 555".
			if(!bidness.isAddressEmpty()){
				 params.putString("description", bidness.getAddress(", ")+ " - " + bidness.get_phone());
			}
			
			if(bidness.get_web()!=null){
				params.putString("link", bidness.get_web());
			}
			
			// With no image name a fixed placeholder picture is used, so a post for a given item
			// always carries a picture.
			if(!bidness.get_imageName().equals("")){
				params.putString("picture", "http://www.media-host.example/data/images/items/"+bidness.get_imageName()+".jpg");
			}
			else{
				params.putString("picture", "http://www.sfhmmy.gr/en/img/coming-soon.jpg");
			}
		}
		
		WebDialog feedDialog = (
			new WebDialog.FeedDialogBuilder(activity,
				Session.getActiveSession(),
				params))
			.setOnCompleteListener(new WebDialog.OnCompleteListener() {
	
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					// There are three outcomes: no error with a post id means success, no error
					// without an id means the user cancelled, and an error is either an explicit
					// cancel or a general failure.
					if (error == null) {
						// When the story is posted, echo the success
						final String postId = values.getString("post_id");
						if (postId != null) {
							Toast.makeText(activity, "Posted Successful", Toast.LENGTH_SHORT).show();
						} else {
							// User clicked the Cancel button
							Toast.makeText(activity.getApplicationContext(), 
								"Publish Cancelled", 
								Toast.LENGTH_SHORT).show();
						}
					} else if (error instanceof FacebookOperationCanceledException) {
						// User clicked the "x" button
						Toast.makeText(activity.getApplicationContext(), 
							"Publish Cancelled", 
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
		// Showing the dialog does not wait for a result, and the outcome arrives only through the
		// listener above.
		feedDialog.show();
	}
}

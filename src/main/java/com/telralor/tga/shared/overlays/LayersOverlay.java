package com.telralor.tga.shared.overlays;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsTownItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.File;
import java.util.ArrayList;

/**
 * Draws item markers for one item or for the enabled categories, and records the items drawn in
 * this pass for touch handling.
 */
public class LayersOverlay extends Overlay {
	public ArrayList<clsTownItem> ShownItems;
	private clsTownItem _oneItem;
	private Activity _activity;
	private int _townID;

	public LayersOverlay(Activity activity, clsTownItem oneItem, int townID) {
		_activity = activity;
		_oneItem = oneItem;
		_townID = townID;
		ShownItems = new ArrayList<clsTownItem>();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		ShownItems.clear(); // the items shown by this drawing, not by every drawing so far

		SharedPreferences pref = _activity.getSharedPreferences(clsShared.SettingsID, 0);

		if (_oneItem!=null) {
			// just plot one item...
			int lat = (int) (_oneItem.get_latitude()*1E6);
			int lng = (int) (_oneItem.get_longitude()*1E6);
			GeoPoint gPoint = new GeoPoint(lat, lng);
			Point pntToLoc = new Point();
			mapView.getProjection().toPixels(gPoint, pntToLoc);
			// set up its map point, used to check touch interaction
			_oneItem.set_mapPoint(new PointF((float)pntToLoc.x, (float)pntToLoc.y));

			Bitmap bmp = null;
			int rID = clsShared.getResourceID(_activity, _oneItem.get_categoryImageName(), "drawable");
			// A result of 0 means no drawable has that name, so a downloaded PNG in dataPath is
			// tried instead.
			if (rID==0) {
				// try to load from folder then. We'll dl these
    		String filePath = clsShared.dataPath + _oneItem.get_categoryImageName() + ".png";
    		File docFile = new File(filePath);
    		if (docFile.exists())
    			bmp = BitmapFactory.decodeFile(filePath);
			} else
				bmp = BitmapFactory.decodeResource(_activity.getResources(), rID);

			// draw the bitmap on the map
	    if (bmp != null)
	    	canvas.drawBitmap(bmp, pntToLoc.x-16, pntToLoc.y-16, null);
			// Added even when no image was found, so an item without an image can still be tapped.
			ShownItems.add(_oneItem);
		} else { //add all to map...
	    for (clsTownItem ti : clsShared.TGA_DBase.allItems) {
	    	// important to make sure we're not trying to show items from
	    	// another town
	    	boolean go = true;
	    	// A townID of 0 or less shows items from every town.
	    	if ((_townID > 0) && (ti.get_appID() != _townID))
	    		go = false;
	    	
	    	if (go) {
	    		String strCat = ti.get_categoryName().toLowerCase();
	    		// auto enable default categories...
		    	if ((strCat.equals("police"))||(strCat.equals("public toilets"))||(strCat.equals("car parks"))||(strCat.equals("pharmacists"))) {
		    		// Default categories are switched on only when no key exists yet, so a
		    		// category the user turned off stays off.
		    		if (!pref.contains(strCat)) {
		    			SharedPreferences.Editor editor = pref.edit();
		          editor.putBoolean(strCat, true);
		          editor.commit();
		          // Re-read so the check below sees the key that was just written.
		          pref = _activity.getSharedPreferences(clsShared.SettingsID, 0);
		    		}
		    	}
		    	
		    	// Category preferences are keyed by the lowercased name. Categories with no key
		    	// are hidden.
		    	if (pref.getBoolean(ti.get_categoryName().toLowerCase(), false)) {
		    		boolean godo = true;
				    // Check for an address we can geocode, we do this for any items
				    // where the lat,lng are -1
						int lat = (int) (ti.get_latitude()*1E6);
						int lng = (int) (ti.get_longitude()*1E6);
						
						// Both coordinates at -1 marks an item with no location. Geocoding is
						// tried on each draw until a result is saved on the item.
						if (lng/1E6==-1 & lat/1E6==-1) {
		          if (!ti.get_isInfo()) { // if it's text, don't do this!
		          	if (!ti.getAddress(",").equals("")) {
		          		GeoPoint ll = clsShared.getLLFromAddress(ti.getAddress(","));
		          		// The result is accepted unless both parts are -1.
		          		if (ll.getLatitudeE6()!=-1 || ll.getLongitudeE6()!=-1) {
		          			// ...so save this info for later user.
		          			ti.set_latitude(ll.getLatitudeE6()/1E6);
		          			ti.set_longitude(ll.getLongitudeE6()/1E6);
		          			lat = ll.getLatitudeE6();
		          			lng = ll.getLongitudeE6();
		          		} else
		          			godo = false; // we give up, nothing is working
		          	} else
		          		godo = false; // we don't have an address to check
		          } else
		          	godo = false; // not actionable
						}
						// only carry on if we have useful information
						if (godo) {
							GeoPoint gPoint = new GeoPoint(lat, lng);
							Point pntToLoc = new Point();
							mapView.getProjection().toPixels(gPoint, pntToLoc);
							// set up its map point, used to check touch interaction
							ti.set_mapPoint(new PointF((float)pntToLoc.x, (float)pntToLoc.y));
				
							Bitmap bmp = null;
							int rID = clsShared.getResourceID(_activity, ti.get_categoryImageName(), "drawable");
							if (rID==0) {
								// try to load from folder then. We'll dl these
				    		String filePath = clsShared.dataPath + ti.get_categoryImageName() + ".png";
				    		File docFile = new File(filePath);
				    		if (docFile.exists())
				    			bmp = BitmapFactory.decodeFile(filePath);
							} else
								bmp = BitmapFactory.decodeResource(_activity.getResources(), rID);
				
							// draw the bitmap on the map
					    if (bmp != null)
					    	canvas.drawBitmap(bmp, pntToLoc.x-16, pntToLoc.y-16, null);
					    // Only items that were actually placed on the map are added here.
					    ShownItems.add(ti);
				    }
		    	}
	    	}
	    }
		}
	}	

	/**
	 * The first hit in ShownItems order wins. Every ACTION_UP is reported as handled, even when no
	 * item was hit.
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if (event.getAction()==MotionEvent.ACTION_UP) {
			for (clsTownItem ti : ShownItems) {
	      if (ti.get_mapRect().contains(event.getX(),event.getY())) {
	      	clsShared.Vib.vibrate(40);
	      	if (!ti.get_isInfo()) {
	          clsShared.showInfoBox(_activity, ti, true);
	      	} else {
	      		clsShared.showTextDialog(_activity, ti, true);
	      	}
	      	return true;
	      }
			}
			return true;
		}
		return false;
	}
}

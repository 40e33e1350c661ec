/*
 * Map overlay that draws a toggle button in the top-right corner of the map. Switching it on
 * fetches directions on a background thread through clsShared.setDirections. A Handler then adds
 * the returned overlays to the map and zooms to both endpoints. Switching it off removes and
 * clears them. The constructors take endpoints either as GeoPoints or as strings, and the other
 * pair keeps its defaults. draw must run before onTouchEvent, because onTouchEvent reads the
 * button rectangle that draw sets.
 */
package com.telralor.tga.shared.overlays;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.telralor.tga.shared.classes.clsGeoStuff;
import com.telralor.tga.shared.classes.clsShared;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;

public class DirectionButtonOverlay extends Overlay {
	private RectF _bRect;
	private ProgressDialog _dlgProg;
	private MapView _mapView;
	private Activity _activity;
	private Vibrator _vib;
	/**
	 * (-1, -1) is kept when the string constructor is used, so setDirections receives both forms.
	 */
	private GeoPoint _fromPoint = new GeoPoint(-1, -1);
	private GeoPoint _toPoint = new GeoPoint(-1, -1);
	private String _fromString = "";
	private String _toString = "";
	private boolean _isOn = false;

	/**
	 * Only references are held; killThread drops them but does not stop a thread that is already
	 * running.
	 */
	private threadHelper _threadHelper = null;
	private Thread _thread = null;
	
	private class threadHelper implements Runnable {
		private int _when;
		threadHelper(int when) {
			_when=when;	
		}
		public void run() {
      // what = 1 is the only case; the result is posted to tHandler so the map is changed on the
      // Handler's thread, not this worker.
      Message msg = new Message();
      msg.what = _when;
      switch(_when) {
      	case 1:
      		msg.obj = clsShared.setDirections(_activity, _fromPoint, _toPoint, _fromString, _toString);
      		tHandler.sendMessage(msg);
      		break;
      }
		}
	}
	
	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the overlay.
	 */
	private Handler tHandler	= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			killThread();
			switch(msg.what) {
				case 1:
	        // Stored in a shared static field so the off branch of onTouchEvent can remove the
	        // same overlays later.
	        clsShared.DirectionOverlays=(ArrayList)msg.obj;
	        _mapView.getOverlays().addAll(clsShared.DirectionOverlays);
	        clsGeoStuff.zoomToIncludeBoth(_fromPoint,_toPoint);
	        if (_dlgProg!=null)
	        	_dlgProg.dismiss();
		  		break;
			}
			
			
		}
	};	
	private void killThread() {
		_thread = null;
		_threadHelper = null;
	}
	private void startThread(int index) {
		killThread();
		_threadHelper = new threadHelper(index);
		_thread = new Thread(_threadHelper);
		_thread.start();
	}
	
	public DirectionButtonOverlay(Activity activity, GeoPoint from, GeoPoint to) {
		super();
		_fromPoint = from;
		_toPoint = to;
		_activity = activity;
		_vib = (Vibrator) _activity.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public DirectionButtonOverlay(Activity activity, String from, String to) {
		super();
		_fromString = from;
		_toString = to;
		_activity = activity;
    _vib = (Vibrator) _activity.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		Bitmap bmp;
		
		if (_isOn) {
	    bmp = BitmapFactory.decodeResource(_activity.getResources(), clsShared.getResourceID(_activity, "dir_off", "drawable"));
		} else {
	    bmp = BitmapFactory.decodeResource(_activity.getResources(), clsShared.getResourceID(_activity, "dir_button", "drawable"));
		}
    // For a canvas 480 wide, the bitmap sits at x = 424, y = 8, and the hit rectangle below spans
    // 424..472 by 8..56, a 48-pixel square.
    canvas.drawBitmap(bmp, canvas.getWidth()-56, 8, null);
    
		_bRect = new RectF(canvas.getWidth()-56, 8, canvas.getWidth()-8, 48+8);

	}
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if (event.getAction()==MotionEvent.ACTION_UP) {
      // Captured on touch, before the thread starts, because the Handler adds overlays to this
      // view.
      _mapView = mapView;
      if (_bRect.contains(event.getX(), event.getY())) {
    		_vib.vibrate(40);
    		// The flag flips before the work starts, so draw shows dir_off while directions are
    		// on.
    		_isOn = !_isOn;
    		if (_isOn) {
    			_dlgProg = ProgressDialog.show(_activity, "", "One moment please...", true);
    			startThread(1);
    		} else {
    			mapView.getOverlays().removeAll(clsShared.DirectionOverlays);
    			clsShared.DirectionOverlays.clear();
    			clsShared.DirectionOverlays = null;
    		}
      }
		}
		// Returning false lets other overlays handle the same touch.
		return false;
	}
}

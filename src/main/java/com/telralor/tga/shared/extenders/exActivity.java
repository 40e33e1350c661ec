/*
 * Base FragmentActivity that wires shared header controls (home, search, refresh) and drives a
 * three-layer parallax background behind a main scroll view. setupHomeAndSearch must run after the
 * content layout is set, because it caches the layer ScrollViews and layer views. resizeRegions
 * and handleScroll then use those without null checks. It also gives the exScrollView this
 * activity as parentActivity. handleScroll moves each layer by the main scroll change divided by
 * that layer's clsShared speed, and setupLayers picks the bottom layer's image from the numeric
 * clsShared.Background setting. Subclasses override doSearch and doRefresh, which the listeners
 * call.
 */
package com.telralor.tga.shared.extenders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telralor.tga.shared.classes.clsShared;

public class exActivity extends FragmentActivity{
	/**
	 * These six are filled by setupHomeAndSearch and stay null until it runs.
	 */
	private ScrollView _scrollBottom;
	private ScrollView _scrollMiddle;
	private ScrollView _scrollTop;
	private View _layerTop;
	private View _layerMiddle;
	private View _layerBottom;
	private exScrollView _scrlMain;

	public void setupHomeAndSearch(boolean showSearch, boolean showLayers, boolean showRefresh){
    	// Views are looked up by id names passed as strings rather than by R constants.
    	_scrollBottom = (ScrollView) findViewById(clsShared.getResourceID(this, "scrollBottom", "id"));
    	_scrollMiddle = (ScrollView) findViewById(clsShared.getResourceID(this, "scrollMiddle", "id"));
    	_scrollTop = (ScrollView) findViewById(clsShared.getResourceID(this, "scrollTop", "id"));

    	_layerBottom = findViewById(clsShared.getResourceID(this, "layerBottom", "id"));
    	_layerMiddle = findViewById(clsShared.getResourceID(this, "layerMiddle", "id"));
    	_layerTop = findViewById(clsShared.getResourceID(this, "layerTop", "id"));
  
        //Basic Required Controls
        ImageButton cmdHome = (ImageButton)findViewById(clsShared.getResourceID(this, "cmdHome", "id") );
        if(cmdHome != null){
            cmdHome.setTag(this);
        	cmdHome.setOnClickListener(home_click);
        }
            
        EditText txtSearch = (EditText)findViewById(clsShared.getResourceID(this, "txtSearch", "id") );
        if(txtSearch != null)
        {
        	txtSearch.setTag(this);
        	// The editor listener is attached before showSearch is checked, so editor actions call
        	// doSearch even when search is hidden.
        	txtSearch.setOnEditorActionListener(txtSearch_OEAL);
	        // cmdSearch has no null check, so a layout with txtSearch must also contain cmdSearch.
	        ImageButton cmdSearch = (ImageButton)findViewById(clsShared.getResourceID(this, "cmdSearch", "id") );
	        if(showSearch){
	            cmdSearch.setTag(this);
	        	cmdSearch.setOnClickListener(search_click);
	        }else{
	        	// INVISIBLE keeps the controls' space in the layout, unlike GONE.
	        	txtSearch.setVisibility(View.INVISIBLE);
	        	cmdSearch.setVisibility(View.INVISIBLE);
	        }
        }

        ImageButton cmdRefresh = (ImageButton)findViewById(clsShared.getResourceID(this, "cmdRefresh", "id") );
        // Refresh is shown and wired only when requested; otherwise its listener is not set and
        // its visibility stays as the layout defines.
        if(cmdRefresh != null && showRefresh){
            cmdRefresh.setTag(this);
        	cmdRefresh.setOnClickListener(refresh_click);
        	cmdRefresh.setVisibility(View.VISIBLE);
        }        

        _scrlMain = (exScrollView)findViewById(clsShared.getResourceID(this, "scrlMain", "id"));
        if(_scrlMain != null){
        	_scrlMain.parentActivity = this;
        }
	
	}

    /**
     * Sets the layer heights to 2, 3 and 4 times master in dp, converted to pixels for this
     * screen. Example: master 400 at density 1.5 gives a bottom of 1200 px, raised to 1280 if
     * ScreenHeight is 1280, a middle of 1800 px and a top of 2400 px.
     */
    public void resizeRegions(int master){
    	int m;
        
    	m = master * 2;
    	float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, m, getResources().getDisplayMetrics());
		// Only the bottom layer is kept at least as tall as the screen.
		if(px < clsShared.ScreenHeight){ px = clsShared.ScreenHeight; }
		
    	LinearLayout.LayoutParams lpBottom = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)px);
    	_layerBottom.setLayoutParams(lpBottom);

    	m = master * 3;
    	px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, m, getResources().getDisplayMetrics());
        
    	LinearLayout.LayoutParams lpMiddle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)px);
    	_layerMiddle.setLayoutParams(lpMiddle);

    	m = master * 4;
    	px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, m, getResources().getDisplayMetrics());
        
    	LinearLayout.LayoutParams lpTop = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)px);
    	_layerTop.setLayoutParams(lpTop);    	
    	
    }    

    /**
     * The vertical change is divided by each layer's speed and truncated to int. Example: with t -
     * oldt = 30 and a speed of 3, that layer moves 10 px. A change smaller than the speed moves
     * nothing, so slow layers drop small steps. l and oldl are only logged.
     */
    public void handleScroll(int l, int t, int oldl, int oldt){
    	int bottom = (int)((t - oldt) / clsShared.bottomSpeed);
    	int middle = (int)((t - oldt) / clsShared.middleSpeed);
    	int top = (int)((t - oldt) / clsShared.topSpeed);

    	_scrollBottom.scrollBy(0, bottom);
    	_scrollMiddle.scrollBy(0, middle);
    	_scrollTop.scrollBy(0, top);
    	
    	Log.d("Jobby", "l:" + l + ", t:" + t + ", oldl" + oldl + ", oldt" + oldt);
    }    
    
    public void setupLayers(){
    	Bitmap bmp = null;
    	BitmapDrawable bd;
    	
        View lb = this.findViewById(clsShared.getResourceID(this, "layerBottom", "id"));
        // parseInt throws if Background is not a whole number. Values outside 1 to 14 leave bmp
        // null, so the drawable carries no bitmap.
        switch(Integer.parseInt(clsShared.Background)){
        	case 1:
	        	bmp = BitmapFactory.decodeResource(this.getResources(), clsShared.getResourceID(this, "layer_bottom", "drawable"));
	        	break;
        	case 2:
        		bmp = BitmapFactory.decodeResource(this.getResources(), clsShared.getResourceID(this, "bg2", "drawable"));
        		break;
        	case 3:
        		bmp = BitmapFactory.decodeResource(this.getResources(), clsShared.getResourceID(this, "bg3", "drawable"));
        		break;
        	case 4:
        		bmp = BitmapFactory.decodeResource(this.getResources(), clsShared.getResourceID(this, "bg4", "drawable"));
        		break;
        	case 5:
        		bmp = BitmapFactory.decodeResource(this.getResources(), clsShared.getResourceID(this, "bg5", "drawable"));
        		break;
        	case 6:
        		bmp = BitmapFactory.decodeResource(this.getResources(), clsShared.getResourceID(this, "bg6", "drawable"));
        		break;
        	case 7:
        		bmp = BitmapFactory.decodeResource(this.getResources(), clsShared.getResourceID(this, "bg_white", "drawable"));
        		break;
        	case 8:
        		bmp = BitmapFactory.decodeResource(this.getResources(), clsShared.getResourceID(this, "bg_black", "drawable"));
        		break;
        	case 9:
        		bmp = BitmapFactory.decodeResource(this.getResources(), clsShared.getResourceID(this, "bg_red", "drawable"));
        		break;
        	case 10:
        		bmp = BitmapFactory.decodeResource(this.getResources(), clsShared.getResourceID(this, "bg_green", "drawable"));
        		break;
        	case 11:
        		bmp = BitmapFactory.decodeResource(this.getResources(), clsShared.getResourceID(this, "bg_blue", "drawable"));
        		break;
        	case 12:
        		bmp = BitmapFactory.decodeResource(this.getResources(), clsShared.getResourceID(this, "bg_orange", "drawable"));
        		break;
        	case 13:
        		bmp = BitmapFactory.decodeResource(this.getResources(), clsShared.getResourceID(this, "bg_pink", "drawable"));
        		break;
        	case 14:
        		bmp = BitmapFactory.decodeResource(this.getResources(), clsShared.getResourceID(this, "bg_purple", "drawable"));
        		break;        		        		        		        		        		        		        		        		
        }
        
		bd = new BitmapDrawable(this.getResources(), bmp);
        try{
        	// Any exception here is logged and ignored, including the case where layerBottom is
        	// not in the layout and lb is null.
        	lb.setBackgroundDrawable(bd);
        }catch(Exception e){
        	Log.d("error", "unable to set background image");
        }
    }        
    
    /**
     * Empty hooks for subclasses; each receives the view that triggered it.
     */
    public void doSearch(View v) {}  
    public void doRefresh(View v) {}
    
	private View.OnClickListener home_click = new View.OnClickListener(){
		public void onClick(View v) {
			// Gives a 40 ms vibration when clsShared.Sounds is on, before closing this activity.
			if(clsShared.Sounds){clsShared.Vib.vibrate(40);}
			finish();
		}
	};	
	
	private  TextView.OnEditorActionListener txtSearch_OEAL = new TextView.OnEditorActionListener(){
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			doSearch(v);
			// Returning false reports the action as unhandled, so the system's default handling of
			// it still runs.
			return false;
		}
	};	

	private View.OnClickListener search_click = new View.OnClickListener(){
		public void onClick(View v){
			if(clsShared.Sounds){clsShared.Vib.vibrate(40);}
			doSearch(v);
		}
	};	
	
	private View.OnClickListener refresh_click = new View.OnClickListener(){
		public void onClick(View v){
			if(clsShared.Sounds){clsShared.Vib.vibrate(40);}
			doRefresh(v);
		}
	};	
}

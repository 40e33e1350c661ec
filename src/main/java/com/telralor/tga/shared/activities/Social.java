package com.telralor.tga.shared.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.telralor.tga.shared.R;
import com.telralor.tga.shared.adapters.ViewPagerAdapter;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.extenders.exViewPager;
import com.telralor.tga.shared.misc.AlertDialogManager;
import com.telralor.tga.shared.misc.ConnectionDetector;

/**
 * This is the activity class for the Social Tab in the your app.
 * @class Social
 */
public class Social extends FragmentActivity {
	/**
	 * Built in setUpView, which runs only when the device is online.
	 */
	private ViewPagerAdapter _adapter;
	private exViewPager _mViewPager;
    // Alert Dialog Manager
    AlertDialogManager alert = new AlertDialogManager();
     
    // Internet Connection detector
    private ConnectionDetector cd;

    /**
     * The pager and tab listeners are wired only when online. Offline, only the alert is shown and
     * _mViewPager stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A failure to set the layout is only logged. onCreate carries on.
        try {
        	setContentView(clsShared.getResourceID(this, "social", "layout"));
        }
        catch (Exception e)
        {
        	Log.d("sdsad", "dsfdsf");
        }
        
        // Locked to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // creating connection detector class instance
        cd = new ConnectionDetector(getApplicationContext());
 
        // get Internet status
        boolean isInternetPresent = cd.isConnectingToInternet(); 
        
        // check for Internet status
        if (isInternetPresent) {
            // Internet Connection is Present	    	
	    	setUpView();	    	
	    	// setUpView must run before setTab and the click listeners below, because they all use
	    	// _mViewPager.
	    	setTab();
	    	
	    	LinearLayout fbtab = (LinearLayout)findViewById(R.id.facebooktab);
	    	fbtab.setOnClickListener(new View.OnClickListener()
	    	{

				@Override
				public void onClick(View v) {
					// Page 0 pairs with the first_tab indicator and page 1 with second_tab. Clicks
					// set the indicators directly, as onPageSelected does for swipes.
					_mViewPager.setCurrentItem(0, true);
					findViewById(R.id.first_tab).setVisibility(View.VISIBLE);
	            	findViewById(R.id.second_tab).setVisibility(View.INVISIBLE);
				}
	    		
	    	});
	    	LinearLayout twitab = (LinearLayout)findViewById(R.id.twittertab);
	    	twitab.setOnClickListener(new View.OnClickListener()
	    	{

				@Override
				public void onClick(View v) {
					_mViewPager.setCurrentItem(1, true);
					findViewById(R.id.first_tab).setVisibility(View.INVISIBLE);
	            	findViewById(R.id.second_tab).setVisibility(View.VISIBLE);
				}
	    		
	    	});
        } else {
            // Internet connection is not present
            // Ask user to connect to Internet
            alert.showAlertDialog(Social.this, "Internet Connection Error",
                    "Please connect to a working Internet Connection", false);
        }
    }
    
	
    /**
     * This method sets a reference to the view pager to _mViewPager
     * and sets the adapter of _mViewPager to _adapter
     */
    private void setUpView() {
    	_mViewPager = (exViewPager) findViewById(R.id.viewPager);
        
    	_adapter = new ViewPagerAdapter (this.getApplicationContext() ,getSupportFragmentManager());

        _mViewPager.setAdapter(_adapter);

        // Starts on page 0, matching the first_tab indicator.
        _mViewPager.setCurrentItem(0);
    }
    
    /**
     * This Method sets a listener for the viewpager. Depending on which page
     * is loaded it changes the visibility of the tabs
     */
    private void setTab() {
        _mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

        	@Override
        	public void onPageScrollStateChanged(int position) {
            
        	}

     
        	@Override
        	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }


        	@Override
        	public void onPageSelected(int position) {
        		// Only pages 0 and 1 are handled. Any other position leaves the indicators
        		// unchanged.
        		switch (position) {
        		case 0 :
        			findViewById(R.id.first_tab).setVisibility(View.VISIBLE);
        			findViewById(R.id.second_tab).setVisibility(View.INVISIBLE);
        			break;

        		case 1 :
        			findViewById(R.id.first_tab).setVisibility(View.INVISIBLE);
        			findViewById(R.id.second_tab).setVisibility(View.VISIBLE);
        			break;
        		}
        	}
        });
     }
}

/*
 * Shows a scrolling list of vouchers fetched in the background and opens one in VoucherInfo when
 * tapped. onCreate sets up the nav bar and calls doRefresh, which shows a progress dialog, clears
 * the list and starts a threadHelper. Its run fetches vouchers through wsAdapter on a worker
 * thread and posts them as message 1 to tHandler, which builds the rows with addVouchers on the
 * main thread and dismisses the dialog. Each row carries a simpleVoucherItem tag holding its
 * voucher and normal background name, and _lastItem tracks the highlighted row so voucher_click
 * and showVoucher can restore it.
 */
package com.telralor.tga.shared.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.adapters.wsAdapter;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsVoucher;

import java.util.ArrayList;
import java.util.Date;

public class VouchersList extends Activity
{
	/**
	 * Container the voucher rows are added to; doRefresh empties it before each fetch.
	 */
	private LinearLayout _vouchersLayout;     
	/**
	 * Every row view that addVouchers adds to the layout is also appended here.
	 */
	private ArrayList<LinearLayout> _arrOfVoucherViews;     
	/**
	 * Row currently drawn with its selected background, or null; voucher_click sets it and
	 * showVoucher clears it.
	 */
	private LinearLayout _lastItem;
       
	/**
	 * Progress dialog shown by doRefresh and dismissed by tHandler when the fetch result arrives.
	 */
	private ProgressDialog _progDialog;                                          
	private threadHelper _threadHelper; 
	private Thread _thread;

	/**
	 * Town to fetch vouchers for, read in onCreate; threadHelper reads it on the worker thread to
	 * choose which wsAdapter call to make.
	 */
	private int townID;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		_arrOfVoucherViews = new ArrayList<LinearLayout>();
		_progDialog = null;
		_threadHelper = null;
		_thread = null;

		townID = 0;

		super.onCreate(savedInstanceState);

		try{
			setContentView(clsShared.getResourceID(this, "vouchers_list", "layout"));
		}catch(Exception ex){
			Log.d("sdsad", "dsfdsf");
		}

		_vouchersLayout = (LinearLayout)findViewById(clsShared.getResourceID(this, "llVouchersMain", "id"));

		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		//change title
		TextView txtTitle = (TextView) findViewById(clsShared.getResourceID(this, "txtSpecialTitle", "id"));
		String strTitle = this.getString(clsShared.getResourceID(this, "strSpecialTitle", "string"));
		txtTitle.setText(strTitle);
		
		//get intent info
		String strGetName = this.getIntent().getAction();
		// The intent action doubles as the key of the int extra holding the town ID; with no
		// action, townID stays 0.
		if(strGetName != null){
			Bundle bundle = this.getIntent().getExtras();
			townID = bundle.getInt(strGetName);
		}

		//nav bar uses methods
		TableLayout navBar = (TableLayout )findViewById(clsShared.getResourceID(this, "llNavBar", "id"));

		final ImageButton cmdHome = (ImageButton)navBar.findViewById(clsShared.getResourceID(this, "cmdHome", "id"));
		if(cmdHome != null){
			cmdHome.setTag(this);
			cmdHome.setOnClickListener(home_click);
		}
		
		final EditText txtSearch = (EditText)navBar.findViewById(clsShared.getResourceID(this, "txtSearch", "id"));
		// Search is not used on this screen, so the search box is hidden and a fixed title is
		// shown in its place.
		if(txtSearch != null){
			txtSearch.setVisibility(View.GONE);
			
			TextView txtTopTitle = (TextView)navBar.findViewById(clsShared.getResourceID(this, "txtTitle", "id"));
			txtTopTitle.setVisibility(View.VISIBLE);
			txtTopTitle.setText("Special Offers");
			
		}
		
		final ImageButton cmdSearch = (ImageButton)navBar.findViewById(clsShared.getResourceID(this, "cmdSearch", "id"));
		if(cmdSearch != null){
			cmdSearch.setVisibility(View.GONE);
		}
		
		
		final ImageButton cmdRefresh = (ImageButton)navBar.findViewById(clsShared.getResourceID(this, "cmdRefresh", "id"));
		if(cmdRefresh != null){
			cmdRefresh.setVisibility(View.VISIBLE);
			cmdRefresh.setOnClickListener(cmdRefresh_click);
		}
		

		final ImageButton cmdGoBack = (ImageButton)navBar.findViewById(clsShared.getResourceID(this, "cmdGoBack", "id"));
		if(cmdGoBack != null){
			cmdGoBack.setVisibility(View.GONE);
		}
		
		RelativeLayout rl = (RelativeLayout) findViewById(clsShared.getResourceID(this, "llVoucherHeader", "id"));
		rl.setVisibility(View.GONE);
		

		// Starts the first fetch as soon as the views are ready.
		doRefresh();

	}
	 
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	/**
	 * Starts a Flurry session with the key from the string resources; onStop ends it, so the two
	 * calls pair across start and stop.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		//start flurry
		FlurryAgent.onStartSession(this, getString(clsShared.getResourceID(this, "flurryKey", "string")));
	}

	@Override
	public void onStop()
	{
		super.onStop();

		//kill flurry
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void startActivity(Intent intent)
	{
		try{
			// ACTION_VIEW data starting with "http" (which also covers "https") or "www" opens
			// through clsShared.showWebPage, and nothing else is started. For data prefixed with
			// "###", every "###" is removed and the intent is then started normally, so
			// "###tel:123" becomes "tel:123".
			if(intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null){
					String strData = intent.getDataString();
					
					if(strData.startsWith("http") || strData.startsWith("https") || strData.startsWith("www")){
						clsShared.showWebPage(this, strData, "Vouchers");
						return;
					}else if(strData.startsWith("###")){
						Uri u = Uri.parse(strData.replace("###", ""));
						intent.setData(u);
					}
			}
		}catch(Exception ex){
			//a null action or data ends up here; the intent is still passed on to start activity
		}
	 
       
		super.startActivity(intent);
	}                                        

	/**
	 * Records a Flurry event for the voucher and opens VoucherInfo with the voucher as an extra.
	 * It then returns the highlighted row to its normal background, so the row is not left
	 * selected when the user comes back. The intent has no action, so the startActivity override
	 * passes it straight on.
	 */
	private void showVoucher(clsVoucher source)
	{
	
		//flurry
		clsShared.addFlurryVoucherEvent(source);
		
		Intent which;
		which = new Intent(this, VoucherInfo.class);
		
		//common intent location
		which.putExtra("com.telralor.voucherItem", source);

		//go there!
		startActivity(which);

		if(_lastItem != null){
			simpleVoucherItem svi = (simpleVoucherItem)_lastItem.getTag();
			_lastItem.setBackgroundResource(clsShared.getResourceID(this, svi.get_imageID(), "drawable"));	
			_lastItem = null;
		}
	
	
	}

	/**
	 * Runs on the main thread: it stamps today's date, shows a modal progress dialog and removes
	 * the old rows. It also hides both the list and the "no vouchers" text, so only the dialog
	 * shows until tHandler picks which one to reveal.
	 */
	private void doRefresh()
	{
		//populate att
		TextView txtDate = (TextView)findViewById(clsShared.getResourceID(this, "txtDateVouchers", "id"));
		txtDate.setText(DateFormat.format("EEEE, MMMM d, yyyy", new Date()));
		//launch progress dialo
		_progDialog = ProgressDialog.show(this, "", "One moment please...", true);
		
		//clear out the panes
		TextView txtNo = (TextView)findViewById(clsShared.getResourceID(this, "txtNoVouchers", "id"));
		ScrollView scrlVouchers = (ScrollView)findViewById(clsShared.getResourceID(this, "scrlVouchersMain", "id"));	
		
		_vouchersLayout.removeAllViews();
		
		txtNo.setVisibility(View.GONE);
		scrlVouchers.setVisibility(View.GONE);
		
		//lauch thread
		startThread(1);
	}

	/**
	 * Inflates one voucher_item row per voucher, in order, and adds it to _vouchersLayout. The
	 * background follows position so the rows join into one block: with three vouchers, index 0
	 * gets toprow_bright, 1 gets middlerow_bright and 2 gets bottomrow_bright. A single voucher
	 * keeps topandbottomrow_bright in its tag, and no background is set here. retVal is never
	 * changed, so the result is true.
	 */
	private boolean addVouchers(ArrayList<clsVoucher> vouchers)
	{
		boolean retVal = true;

		LayoutInflater inflater;
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for(int i=0;i<vouchers.size();i++){

			clsVoucher voucher = vouchers.get(i);

			LinearLayout voucherItem;
			voucherItem = (LinearLayout)inflater.inflate(clsShared.getResourceID(this, "voucher_item", "layout"), null);
			//add click listener

			simpleVoucherItem svi = new simpleVoucherItem();
			svi.set_imageID("topandbottomrow_bright");
			svi.set_voucher(voucher);
			voucherItem.setOnClickListener(voucher_click);
			
			if(vouchers.size()!=1){
			
				if( i == 0 )
				{
					svi.set_imageID("toprow_bright");
					voucherItem.setBackgroundResource(clsShared.getResourceID(this, "toprow_bright", "drawable"));	
				}else if( i == vouchers.size()-1 )
				{
					svi.set_imageID("bottomrow_bright");
					voucherItem.setBackgroundResource(clsShared.getResourceID(this, "bottomrow_bright", "drawable"));	
				}else
				{
					svi.set_imageID("middlerow_bright");
					voucherItem.setBackgroundResource(clsShared.getResourceID(this, "middlerow_bright", "drawable"));	
				}
			}

			//setup bits n bobs in item

			//time to colour image and text
			ImageView imgView = (ImageView)voucherItem.findViewById(clsShared.getResourceID(this, "imgVoucherImage", "id"));
			TextView txtItemName = (TextView)voucherItem.findViewById(clsShared.getResourceID(this, "txtItemName", "id"));

			// Section IDs 1, 2, 3, 4 and 6 choose the icon and the name colour; any other ID
			// leaves the inflated layout's defaults.
			switch(voucher.get_sectionID())
			{

			case 1:
				imgView.setImageResource(clsShared.getResourceID(this, "voucher_about", "drawable"));
				txtItemName.setTextColor(0xffb71cff);
				break;


			case 2:
				imgView.setImageResource(clsShared.getResourceID(this, "voucher_food", "drawable"));
				txtItemName.setTextColor(0xfff2551d);
				break;

			case 3:
				imgView.setImageResource(clsShared.getResourceID(this, "voucher_services", "drawable"));
				txtItemName.setTextColor(0xffe03038);
				break;

			case 4:
				imgView.setImageResource(clsShared.getResourceID(this, "voucher_shopping", "drawable"));
				txtItemName.setTextColor(0xff5ab727);
				break;


			case 6:
				imgView.setImageResource(clsShared.getResourceID(this, "voucher_travel", "drawable"));
				txtItemName.setTextColor(0xff2f7cdf);
				break;

			}

			TextView txtTitle = (TextView)voucherItem.findViewById(clsShared.getResourceID(this, "txtVoucherTitle", "id"));
			txtTitle.setText(voucher.get_title());

			//middle stuff
			txtItemName.setText(voucher.get_itemName());

			//avail
			TextView txtAvail = (TextView)voucherItem.findViewById(clsShared.getResourceID(this, "txtAvail", "id"));
			if(voucher.isAvailable()){
				txtAvail.setText("AVAILABLE");
			
			}else{
				txtAvail.setText("RESTRICTED");
			}

			TextView txtExpiry = (TextView)voucherItem.findViewById(clsShared.getResourceID(this, "txtExpiry", "id"));
			txtExpiry.setText("Expires: " + DateFormat.format("MMMM d, yyyy", voucher.get_endDate()));
		

			// The tag lets voucher_click and showVoucher recover, from the view alone, the voucher
			// and the name of the row's normal background.
			voucherItem.setTag(svi);
			_vouchersLayout.addView(voucherItem);

			_arrOfVoucherViews.add(voucherItem);

		}

		return retVal;
	}

	OnClickListener home_click
	= new OnClickListener() {
		public void onClick(View v) {
			clsShared.Vib.vibrate(40);
			//return
			finish();
		}
	};                                  

	OnClickListener cmdRefresh_click
	= new OnClickListener() {
		public void onClick(View v) {
			clsShared.Vib.vibrate(40);
			// Refresh reruns the whole fetch and replaces the current rows.
			doRefresh();
		}
	};

	OnClickListener voucher_click
	= new OnClickListener() {
		public void onClick(View v) {
			clsShared.Vib.vibrate(40);
			
			//if there is a last one, put back to normal bg
			if(_lastItem != null){
				simpleVoucherItem svi = (simpleVoucherItem)_lastItem.getTag();
				_lastItem.setBackgroundResource(clsShared.getResourceID(VouchersList.this, svi.get_imageID(), "drawable"));	
			}
			
			//set the new one to bold bg
			simpleVoucherItem svi = (simpleVoucherItem)v.getTag();
			// Each normal background name maps to its selected variant, for example
			// middlerow_bright to middlerowselected; a tag holding any other name leaves the
			// background unchanged.
			if(svi.get_imageID().equals("toprow_bright")){
				v.setBackgroundResource(clsShared.getResourceID(VouchersList.this, "toprowselected", "drawable"));	
			
			}else if(svi.get_imageID().equals("middlerow_bright")){
				v.setBackgroundResource(clsShared.getResourceID(VouchersList.this, "middlerowselected", "drawable"));	
			
			}else if(svi.get_imageID().equals("bottomrow_bright")){
				v.setBackgroundResource(clsShared.getResourceID(VouchersList.this, "bottomrowselected", "drawable"));	
			
			}else if(svi.get_imageID().equals("topandbottomrow_bright")){
				v.setBackgroundResource(clsShared.getResourceID(VouchersList.this, "topandbottomrowselected", "drawable"));	
			
			}
			
			// Remembered before leaving so that showVoucher, or the next tap, can restore this
			// row's normal background.
			_lastItem = (LinearLayout)v;
			showVoucher(svi.get_voucher());
		}
	};
	
	
        
            
    
	//handles transferring data to main thread
	//from background thread
	private Handler tHandler = new Handler(){
		// Created as a field while the activity is built on the main thread, so messages sent from
		// the worker thread are handled on the main thread, where views may be touched. Message 1
		// carries the fetched list in obj: an empty list shows txtNoVouchers, otherwise rows are
		// added and the scroll view is shown. In either case the dialog from doRefresh is
		// dismissed.
		@Override public void handleMessage(Message msg)
		{
			
			// The worker has finished, so its references are dropped.
			killThread();
			
			switch(msg.what)
			{
				case 1:{
					boolean foundSome;
					
					TextView txtNo = (TextView)findViewById(clsShared.getResourceID(VouchersList.this, "txtNoVouchers", "id"));
					ScrollView scrlVouchers = (ScrollView)findViewById(clsShared.getResourceID(VouchersList.this, "scrlVouchersMain", "id"));	
					

					ArrayList<clsVoucher> vouchers = (ArrayList<clsVoucher>)msg.obj;
					
					if(vouchers.size() > 0)
					{
						//add the vouchers to the layout
						foundSome = addVouchers(vouchers);
						
						//show correct layout
						if(foundSome)
						{
							scrlVouchers.setVisibility(View.VISIBLE);
						}else
						{
							txtNo.setVisibility(View.VISIBLE);
						}
					}else{
						txtNo.setVisibility(View.VISIBLE);
					}
					
					//stop progdialog
					_progDialog.dismiss();
					_progDialog = null;
				}break;
				
			}
		}
	};
   
    /**
     * Runnable run on the worker thread. _when selects the job and is copied into the message's
     * what field, so tHandler knows which result it got; job 1, fetching vouchers, is the only
     * one.
     */
    private class threadHelper implements Runnable
    {
    	private int _when;
    	
    	threadHelper(int i)
        {
        	_when = i;
        }
    	
    	public void run()
    	{
    		Message msg = new Message ();
    		msg.what = _when;
    		
    		switch(_when){
    		
    			case 1:{
    				wsAdapter ws = new wsAdapter(); 
    				//townID > 0 gets one town, -1 and 0 get them all
    				ArrayList<clsVoucher> vouchers;
    				
    				if(townID > 0){
    					vouchers = ws.getVouchers(townID, false);
    				}else if(townID == -1){
    					vouchers = ws.getVouchers(true);
    				}else{
    					vouchers = ws.getVouchers(false);
    				}
    				
    				msg.obj = vouchers;
    				tHandler.sendMessage(msg);
    				
    			}break;
    		}
    		
    	}
    	
    
    }
	
    /**
     * Row tag pairing a voucher with the name of its row's normal background drawable, used to
     * switch between the normal and selected looks.
     */
    private class simpleVoucherItem
    {
    	String _imageID;
    	clsVoucher _voucher;
    	
    	

    	public String get_imageID()
    	{
    		return _imageID;
    	}

    	public void set_imageID(String val)
    	{
    		_imageID = val;
    	}

		public clsVoucher get_voucher()
		{
			return _voucher;
		}

		public void set_voucher(clsVoucher val)
		{
			_voucher = val;
		}
    	
		
		simpleVoucherItem()
    	{
    		_imageID = "";
    	}
    	
    }
    
    /**
     * Only clears the references; it does not stop a thread that is already running.
     */
    private void killThread(){
    	
    	_thread = null;
		_threadHelper = null;
	}
	
	/**
	 * Creates a fresh helper and thread for the given job index and starts it; index 1 fetches
	 * vouchers.
	 */
	private void startThread(int index){
		
		killThread();
		
		_threadHelper = new threadHelper(index);
		_thread = new Thread(_threadHelper);
		_thread.start();
	}
	
    @Override public void onResume()
	{
		super.onResume();
		
	}
	
	@Override public void onPause()
	{
		super.onPause();
	}
        
}

/*
 * Shows one section of a shared help layout, chosen by the string extra whose key is
 * clsShared.PackageName followed by ".currentPage". Each of nine known page names maps to one
 * LinearLayout section and one title string. The chosen section is made visible and the title is
 * set. The close button finishes the activity, while the back key is ignored. onStart and onStop
 * open and close a Flurry analytics session.
 */
package com.telralor.tga.shared.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.classes.clsShared;

public class Help extends Activity{
	
	private OnClickListener cmdClose_Click= new OnClickListener(){
		public void onClick(View v)   {			
			finish();
		}
	};    

	@Override
    public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		setContentView(clsShared.getResourceID(Help.this, "help", "layout"));        
        
        Button cmdClose = (Button)findViewById(clsShared.getResourceID(this, "cmdHelpClose", "id"));
        cmdClose.setOnClickListener(cmdClose_Click);
        // current stays null when the page name matches none of the branches. In that case no
        // section is made visible and the title keeps the text the layout gives it.
        LinearLayout current = null;
        
        TextView title = (TextView)findViewById(clsShared.getResourceID(this, "lblHelpTitle","id"));
        
        Bundle bundle = this.getIntent().getExtras();
        // The extras bundle and this string are read without a null check, so the caller must
        // always supply the extra.
        String whichPage = bundle.getString(clsShared.PackageName + ".currentPage");
        if (whichPage.equals("home"))
        {
        	current = (LinearLayout)findViewById(clsShared.getResourceID(this,"helpHome","id"));
        	title.setText(getString(clsShared.getResourceID(this,"strHelpHomeTitle","string")));
        }
        else if (whichPage.equals("map"))
        {
        	current = (LinearLayout)findViewById(clsShared.getResourceID(this,"helpMap","id"));
        	title.setText(getString(clsShared.getResourceID(this,"strHelpMapTitle","string")));
        }
        else if (whichPage.equals("atoz"))
        {
        	current = (LinearLayout)findViewById(clsShared.getResourceID(this,"helpAtoZ","id"));
        	title.setText(getString(clsShared.getResourceID(this,"strHelpAtoZTitle","string")));
        }
        else if (whichPage.equals("about"))
        {
        	current = (LinearLayout)findViewById(clsShared.getResourceID(this,"helpAbout","id"));
        	title.setText(getString(clsShared.getResourceID(this,"strHelpAboutTitle","string")));
        }
        else if (whichPage.equals("shopping"))
        {
        	current = (LinearLayout)findViewById(clsShared.getResourceID(this,"helpShopping","id"));
        	title.setText(getString(clsShared.getResourceID(this,"strHelpShoppingTitle","string")));
        }
        else if (whichPage.equals("services"))
        {
        	current = (LinearLayout)findViewById(clsShared.getResourceID(this,"helpServices","id"));
        	title.setText(getString(clsShared.getResourceID(this,"strHelpServicesTitle","string")));
        }
        else if (whichPage.equals("food"))
        {
        	current = (LinearLayout)findViewById(clsShared.getResourceID(this,"helpFood","id"));
        	title.setText(getString(clsShared.getResourceID(this,"strHelpFoodTitle","string")));
        }
        else if (whichPage.equals("transport"))
        {
        	current = (LinearLayout)findViewById(clsShared.getResourceID(this,"helpTransport","id"));
        	title.setText(getString(clsShared.getResourceID(this,"strHelpTransportTitle","string")));
        }
        else if (whichPage.equals("special"))
        {
        	current = (LinearLayout)findViewById(clsShared.getResourceID(this,"helpSpecial","id"));
        	title.setText(getString(clsShared.getResourceID(this,"strHelpSpecialTitle","string")));
        }
        
        // Only the chosen section's visibility is changed here; the other sections keep whatever
        // visibility the layout gives them.
        if (current != null)
        {
        	current.setVisibility(View.VISIBLE);
        }
    }
	
	@Override
    public void onBackPressed()  {}
	
	@Override
	public void onStart()
	{	
		super.onStart();
		// The Flurry key comes from the string resource named flurryKey. Each session started here
		// is closed in onStop.
		FlurryAgent.onStartSession(this, getString(clsShared.getResourceID(this,"flurryKey","string")));
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}

/*
 * Shows tide times for one port by downloading an HTML page on a background timer thread and
 * cutting values out of it with plain string searches. onCreate reads an optional town key, then
 * setupTidesPage sets up the nav bar and calls refreshTides, which shows a progress dialog and
 * schedules tmrLoadTides. That task's run calls renderTides, which fetches the page and passes it
 * to getPortName, getDates, addDate for each date block, and addTideImage. Built views and status
 * reach the screen only through tidesHandler messages, with codes 1 title, 2 table, 3 image, 98
 * error and 99 dismiss, so the shared fields txtTitle, llTideTimes and ProgDialog are changed on
 * the UI thread.
 */
package com.telralor.tga.shared.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.classes.clsShared;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Tides extends Activity {
	/**
	 * Set by refreshTides and dismissed then nulled on message 99, so it is non-null only while a
	 * load is running.
	 */
	public ProgressDialog ProgDialog = null;
	public TextView txtTitle;
	public LinearLayout llTideTimes;
	/**
	 * Picks the URL string resource: empty means the resource "tides", anything else means
	 * "tides_" plus this value.
	 */
	private String townAbbr = "";
	
	/**
	 * Gives a short vibration, then closes the screen.
	 */
	private View.OnClickListener home_click = new View.OnClickListener() {
		public void onClick(View v) {
			clsShared.Vib.vibrate(40);
			finish();
		}
	};
	
	/**
	 * Created as a field initialiser while the activity is built on the main thread, so
	 * handleMessage runs on the UI thread even though the messages are sent from the timer thread.
	 */
	Handler tidesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) { 
			switch (msg.what) {
				case 1:
					String portName = (String)msg.obj;
					txtTitle.setText(portName);
					break;		
					
				case 2:
					TableLayout table = (TableLayout)msg.obj;
					llTideTimes.addView(table);
					break;	
					
				case 3:
					ImageView img = (ImageView)msg.obj;
					llTideTimes.addView(img);
					break;	
					
				// the tide times could not be had: say so, and leave the screen on OK
				case 98:
					clsShared.showOKMessage(Tides.this, "Could Not Connect", "Sorry but I have been unable to connect to the 'Tide Times' information\n\nPlease check that you have a working internet connection and then try again.\n\nIf this problem persists, please contact support@tideapp.example for assistance.", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					break;
					
				// Sent by tmrLoadTides after renderTides returns, including after a 98 error, so
				// the dialog closes once per load.
				case 99:
					ProgDialog.dismiss();
					ProgDialog = null;
					break;					
 			}
		}
	};
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     
    try { 
    	// The layout id is looked up by name at run time; a failure here is only logged.
    	setContentView(clsShared.getResourceID(this,"tides", "layout"));   
    } catch (Exception ex) {
        Log.d("sdsad","dsfdsf");
    }
     
	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	
	// The intent action doubles as the extra's key: an intent with action "X" and extra "X"="abc"
	// gives townAbbr "abc". With no action, townAbbr stays "".
	String sIntent = getIntent().getAction();
	if (sIntent != null) {
        Bundle extras = getIntent().getExtras();
        townAbbr = extras.getString(sIntent);

	}

	// "all" is treated the same as no town, so the general "tides" resource is used.
	if (townAbbr.equals("all")) 
		townAbbr = "";
		   
    setupTidesPage();		   
}
    
public void onBackPressed() {    
	super.onBackPressed();
	finish();	
}

	/**
	 * The analytics session is opened here and closed in onStop, so it matches the time the screen
	 * is visible; the key comes from the "flurryKey" string resource.
	 */
	public void onStart() {
		super.onStart();	
	    FlurryAgent.onStartSession(this, getString(clsShared.getResourceID(this,"flurryKey", "string")));
    } 

	public void onStop() {
		super.onStop();	
		FlurryAgent.onEndSession(this);		
    } 	
	
    /**
     * Catches VIEW intents, such as clicks on links made by Linkify below. Data starting with
     * "http" or "www" opens in the app's own web page view and is not passed on. Data starting
     * with "###" has that marker removed, so "###tel:123" is started as "tel:123". Any exception,
     * such as a null action, is swallowed, and the intent goes on unchanged.
     */
    public void startActivity(Intent intent) {
	    try
	    {
	    	if (intent.getAction().equals( android.content.Intent.ACTION_VIEW) && intent.getData()!=null) {

				String strData =  intent.getDataString();
	    		if (strData.startsWith("http") || strData.startsWith("https") || strData.startsWith("www")) {
	    			clsShared.showWebPage(this, strData, "Tide Info");  			    				
	    			return;   				
	    		}
	    		
	    		if (strData.startsWith("###")) {
		    		Uri uri = Uri.parse(strData.replace("###", ""));
					intent.setData(uri);    		
	    		}
    			
	    	}	    				    	
	    }
	    catch (Exception ex) {}			    

    	super.startActivity(intent);
    } 
    
    private void setupTidesPage() {
    	// These two views are kept in fields because the handler adds content to them later.
    	txtTitle = (TextView)findViewById(clsShared.getResourceID(this,"txtTitle", "id"));
    	llTideTimes = (LinearLayout)findViewById(clsShared.getResourceID(this,"llTideTimes", "id"));
    	
    	//Setup the nav bar
    	TableLayout navBar = (TableLayout)findViewById(clsShared.getResourceID(this,"llNavBar", "id"));    	
    	
    	// Buttons are looked up inside the nav bar, and each is null-checked. Home closes the
    	// screen; search and refresh are hidden because this page has neither.
    	ImageButton cmdHome = (ImageButton)navBar.findViewById(clsShared.getResourceID(this,"cmdHome", "id"));
    	if (cmdHome != null) {
	    	cmdHome.setTag(this);
	    	cmdHome.setOnClickListener(home_click);
    	}
    	
    	EditText txtSearch = (EditText)navBar.findViewById(clsShared.getResourceID(this,"txtSearch", "id"));
    	if (txtSearch != null) txtSearch.setVisibility(View.GONE);
    	
    	ImageButton cmdSearch = (ImageButton)navBar.findViewById(clsShared.getResourceID(this,"cmdSearch", "id"));
    	if (cmdSearch != null) cmdSearch.setVisibility(View.GONE);
    	
    	ImageButton cmdRefresh = (ImageButton)navBar.findViewById(clsShared.getResourceID(this,"cmdRefresh", "id"));
    	if (cmdRefresh != null) cmdRefresh.setVisibility(View.GONE);
    	

     	//Setup Links//
        TextView txtCopyright = (TextView) findViewById(clsShared.getResourceID(this,"txtCopyright", "id"));
        Linkify.addLinks(txtCopyright, Linkify.WEB_URLS);
        
        refreshTides();  
    } 
   
    private void refreshTides() {  		
		// The dialog is shown on the UI thread first, and the timer's 1 ms delay moves the network
		// work onto the Timer's own thread.
		ProgDialog = ProgressDialog.show(this, "", "One moment please...", true);
		Timer tmrTides = new Timer();
		tmrTides.schedule(new tmrLoadTides(), 1);
    }

   
    /**
     * Runs on the timer thread, so it builds views but leaves adding them to the handler.
     */
    private void renderTides() {
        String result = "";
        
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();
            HttpGet httpPost = null;
           
            // An empty townAbbr selects the "tides" resource; "abc" would select "tides_abc".
            if (!townAbbr.equals(""))
            	httpPost = new HttpGet(getString(clsShared.getResourceID(this,"tides_" + townAbbr, "string")));
            else 
               httpPost = new HttpGet(getString(clsShared.getResourceID(this,"tides", "string")));
            
        	HttpResponse response = httpclient.execute(httpPost, localContext);
        	
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
           
            // Reads the whole body line by line, joining the lines again with "\n".
            for (String line = null; (line = reader.readLine()) != null;) {
                result = result + line + "\n";
            }           
            
            //If we couldn't get any data back then display an error message to the user
            boolean showMessage = false;
            // A body that is empty, blank or only entities such as "&nbsp;" after cleanString
            // sends 98, and nothing else is posted.
            if (cleanString(result).equals(""))
            	showMessage = true;
        	          	
            if (showMessage) {
            	tidesHandler.sendEmptyMessage(98);
            	return;
            }
            
            getPortName(result);
            
            ArrayList<String> dates  = getDates(result);
                        
            for (String date : dates) {
            	addDate(date);
            }
            
            addTideImage(result);     
        } catch (Throwable t) {
            Log.e("Jobby", t.getMessage(), t);
            tidesHandler.sendEmptyMessage(98);
        }
    }
       
    /**
     * The search runs on a lowercased copy, and the index it finds is used on the original text.
     * For `<span class="portname">Dover</span>` the title becomes "Dover"; with no marker or no
     * "</span" it stays "(unknown)".
     */
    private void getPortName(String source){
    	String strName = "(unknown)";
    	
    	  	
    	//We don't want to destroy the original source
    	String newSource = source;
    	
    	String find = "class=\"portname\">";
    	int start = newSource.toLowerCase().indexOf(find);        
    	if (start != -1) {
    		int end = newSource.toLowerCase().indexOf("</span", start + 3);
    		if (end != -1)
    			strName = newSource.substring(start+find.length(), end);    	
        }
    	
    	Message msg = new Message();
    	msg.what = 1;
    	msg.obj = strName;    	
    	tidesHandler.sendMessage(msg);    	
    }
    
        
    /**
     * Each block runs from the table marker up to, but not including, the next "</table". The text
     * is then cut at that point so the next search starts past it. Two such tables give two
     * strings, each starting with the marker.
     */
    private ArrayList<String> getDates(String source){
    	ArrayList<String> ret = new ArrayList<String>();
  	
    	//We don't want to destroy the original source
    	String newSource = source;
    	
    	String find = "<table class=\"hwlwtable";
    	int start = newSource.toLowerCase().indexOf(find);
    	    	
    	while ((start != -1) && (!newSource.equals(""))) {
    		int end = newSource.toLowerCase().indexOf("</table", start + 3);    		
    		if (end == -1)
    			break;           
    		
    		String date = newSource.substring(start, end);
    		ret.add(date);
    		    		
    		// The remaining text now starts with "</table", which holds no marker, so the loop
    		// always moves forward.
    		newSource = newSource.substring(end);
        	start = newSource.toLowerCase().indexOf(find);    		    		
    	}
    	
    	return ret;
    }
    
    
    /**
     * Builds one day's table: a header row, then an info row and a separator for each tide type.
     * The cell list holds all times first and then all heights, so with n types, row i takes cells
     * i and n+i. For example, with 4 types, row 1 uses cells 1 and 5. If there are fewer than 2n
     * cells, get throws, and renderTides turns that into message 98.
     */
    private void addDate(String source){
    	TableLayout table = new TableLayout(this);
    	TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
    	tlp.setMargins(10, 10, 10, 10);    	
    	
    	table.setLayoutParams(tlp);
    	table.setShrinkAllColumns(true);
    	// Column 1 (the time) stretches to take the spare width, and shrinking lets long text in
    	// any column wrap.
    	table.setColumnStretchable(1, true);
    	
    	//The actual date
    	TableRow rowTitle = getDate(source);
    	table.addView(rowTitle);
    	
    	ArrayList<String> tideTypes  = getTideTypes(source);
    	ArrayList<String> tideTimesAndHeights  = getTideTimesAndHeights(source);

    	for (int iCount=0;iCount<tideTypes.size(); iCount++){
        	TableRow rowInfo = getTideInfo(tideTypes.get(iCount), tideTimesAndHeights.get(iCount), tideTimesAndHeights.get(tideTypes.size()+iCount));
        	table.addView(rowInfo);	   
        	
        	TableRow rowSep = getRowSeperator();
        	table.addView(rowSep);		       	
    	}

    	Message msg = new Message();
    	msg.what = 2;
    	msg.obj = table;    	
    	tidesHandler.sendMessage(msg);           	
    }
    
    
    /**
     * Uses the text between the ">" that closes the header cell's tag and the next "</th>", or
     * "(unknown)". A span of 3 centres it across the three columns of the info rows.
     */
    private TableRow getDate(String source) {
    	String strDate = "(unknown)";
    	
    	//We don't want to destroy the original source
    	String newSource = source;
    	
    	String find = "\"hwlwtableheadercell\"";
    	int start = newSource.toLowerCase().indexOf(find);
    	
    	if (start != -1) {    	
    		start = newSource.toLowerCase().indexOf(">", start+ 1);    		
    		int end = newSource.toLowerCase().indexOf("</th>", start + 3);
    		if (end != -1)
    			strDate = newSource.substring(start+1, end);    	
        }

        TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,  TableLayout.LayoutParams.WRAP_CONTENT);
    	     
        TableRow row = new TableRow(this);
        row.setLayoutParams(tlp);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        
        TableRow.LayoutParams trlp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        trlp.setMargins(0, 0, 0, 5);    
        trlp.span = 3;

        TextView txtDate = new TextView(this);
        txtDate.setLayoutParams(trlp);
        txtDate.setText(strDate);
        txtDate.setTextColor(Color.BLACK);
        txtDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        txtDate.setGravity(Gravity.CENTER);
        txtDate.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        row.addView(txtDate);

    	return row;
    } 
    
    
    /**
     * Collects the raw text of each header cell with this exact class in order. Unlike the values,
     * it is not passed through cleanString.
     */
    private ArrayList<String> getTideTypes(String source){    	
    	ArrayList<String> ret = new ArrayList<String>();
    	
    	//We don't want to destroy the original source
    	String newSource = source;
    	String find = "<th class=\"hwlwtablehwlwcell\">";
    	int start = newSource.toLowerCase().indexOf(find);
 
    	while ((start != -1) && (!newSource.equals(""))) {
    		int end = newSource.toLowerCase().indexOf("</th>", start + 3);    		
    		if (end == -1)
    			break;           
    		
    		String tideType = newSource.substring(start + find.length(), end);
    		ret.add(tideType);
    		    		
    		newSource = newSource.substring(end);
        	start = newSource.toLowerCase().indexOf(find);    		    		
    	}
    	
    	return ret;
    }
    
    
    /**
     * Collects every value cell in document order, each passed through cleanString, so a cell
     * holding only "&nbsp;" becomes "" and later shows as n/a.
     */
    private ArrayList<String> getTideTimesAndHeights(String source) {
    	ArrayList<String> ret = new ArrayList<String>();
    	
    	//We don't want to destroy the original source
    	String newSource = source;
    	
    	String find = "<td class=\"hwlwtablecell\">";
    	int start = newSource.toLowerCase().indexOf(find);  
 
    	while ((start != -1) && (!newSource.equals(""))) {
    		int end = newSource.toLowerCase().indexOf("</td>", start + 3);    		
    		if (end == -1)
    			break;           
    		
    		String tideValue = newSource.substring(start + find.length(), end);
    		
    		tideValue = cleanString(tideValue);
    		ret.add(tideValue);
    		    		
    		newSource = newSource.substring(end);
        	start = newSource.toLowerCase().indexOf(find);    		    		
    	}
    	
    	return ret;    	
    }
    
    
    /**
     * Any type other than "lw" (ignoring case) is labelled High Tide. An empty time shows "n/a"; a
     * height "5.2m" shows "(5.2m)", and an empty one "(n/a)".
     */
    private TableRow getTideInfo(String tideType, String tideTime, String tideHeight){
        TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,  TableLayout.LayoutParams.WRAP_CONTENT);

        TableRow row = new TableRow(this);
        row.setLayoutParams(tlp);
     
         
        TableRow.LayoutParams lp1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        lp1.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
        TextView txtTideType = new TextView(this);
        txtTideType.setLayoutParams(lp1);
        
        if (tideType.toLowerCase().equals("lw"))
           	txtTideType.setText("Low Tide:");
        else
        	txtTideType.setText("High Tide:");
        
        txtTideType.setTextColor(Color.BLACK);
        txtTideType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        row.addView(txtTideType);
 
        
        TableRow.LayoutParams lp2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER;
        TextView txtTideTime = new TextView(this);
        txtTideTime.setLayoutParams(lp2);
        
    	if (tideTime.toLowerCase().equals(""))
    		txtTideTime.setText("n/a");
    	else
        	txtTideTime.setText(tideTime);

    	txtTideTime.setTextColor(Color.rgb(69, 157, 246));
        txtTideTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        txtTideTime.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        row.addView(txtTideTime);
 
        
        TableRow.LayoutParams lp3 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        lp3.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
        TextView txtTideHeight = new TextView(this);
        txtTideHeight.setLayoutParams(lp3);

        if (tideHeight.toLowerCase().equals(""))
        	txtTideHeight.setText("(n/a)");
        else
        	txtTideHeight.setText("(" + tideHeight + ")");
        
        txtTideHeight.setTextColor(Color.BLACK);
        txtTideHeight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        row.addView(txtTideHeight);

        return row;
     }
     
     
     /**
      * One image row spanning the three info columns, drawn with a system divider drawable.
      */
     private TableRow getRowSeperator(){
         TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,  TableLayout.LayoutParams.WRAP_CONTENT);
         TableRow row = new TableRow(this);
     
         row.setLayoutParams(tlp);
         row.setGravity(Gravity.CENTER);
         
         TableRow.LayoutParams trlp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
         trlp.span = 3;

         ImageView imgSep = new ImageView(this);
         imgSep.setLayoutParams(trlp);
         imgSep.setPadding(5, 5, 5, 5);
         imgSep.setScaleType(ImageView.ScaleType.FIT_XY);
         imgSep.setImageResource(android.R.drawable.divider_horizontal_dim_dark);

         row.addView(imgSep);
         return row;
     }
     
    
       
    /**
     * The name starts 5 characters past the match, skipping `src="`, and ends at the next quote.
     * `src="graphimage.aspx?x=1"` gives "graphimage.aspx?x=1", which is appended to a fixed base
     * URL.
     */
    private void addTideImage(String source){
    	//Get the image url
    	String find = "src=\"graphimage";
    	int start = source.toLowerCase().indexOf(find);

    	if (start != -1) {
    		int end = source.toLowerCase().indexOf("\"", start + 10);
    		if (end != -1) {
    			
    			//Get the image name
    			String strImage = source.substring(start + 5, end);
    			strImage = "http://easytide.ukho.gov.uk/easytide/easytide/" + strImage;
			
    			//Now get the image from the web.
    			try {
    				// Downloads on the timer thread; any failure is swallowed and no graph is
    				// shown.
    				Drawable drawable = Drawable.createFromStream((InputStream)new URL(strImage).getContent(), "src name");		
    				LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
    				ilp.setMargins(10, 5, 10, -20);
        	
    				ImageView img = new ImageView(this);
    				img.setLayoutParams(ilp);
    				img.setScaleType(ImageView.ScaleType.FIT_START);
    				img.setImageDrawable(drawable);
    			
    				Message msg = new Message();
    				msg.what = 3;
    				msg.obj = img;    	
    				tidesHandler.sendMessage(msg);  
    			} catch (Exception ex) {}	              			
    		}
    	}     	
    } 
    
    
    /**
     * Replaces a few fixed entities, then trims, so "&nbsp;3.1m&nbsp;" becomes " 3.1m " and then
     * "3.1m".
     */
    private String cleanString(String source) {
        String ret = "";
        
        //Replace some known html entities
        ret = source.replace("&ndash;","-");
        ret = ret.replace("&amp;","&");
        ret = ret.replace("&quot;","\"");
        ret = ret.replace("&apos;", "'");
        ret = ret.replace("&lt;", "<");
        ret = ret.replace("&gt;", ">");
        ret = ret.replace("&nbsp;", " ");
        
        return ret.trim();
    }

     
    /**
     * Sends 99 after renderTides in every case, because renderTides catches every Throwable
     * itself.
     */
    class tmrLoadTides extends TimerTask {
    	public void run() {    	    		
    		renderTides();    		
			tidesHandler.sendEmptyMessage(99);   	
    	}  
    }
}

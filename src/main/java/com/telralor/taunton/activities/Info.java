package com.telralor.taunton.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telralor.taunton.R;
import com.telralor.tga.shared.classes.clsRSSItem;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.extenders.exActivity;
import com.telralor.tga.shared.extenders.exTextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Shows an RSS feed from the URL passed in the intent, one view per item, loaded off the UI
 * thread.
 */
public class Info extends exActivity {

    private Timer tmrInfo;
    private LinearLayout _llMain;
    private LayoutInflater _inflater;
    private ArrayList<String> _items;
    private ProgressDialog _progDialog;
    private String _sourceURL = "";
    private int _lastHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Standard activity create stuff
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.info);

        // Ensure orientation is portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        _llMain = (LinearLayout) this.findViewById(R.id.llMain);

        _inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Get the intent for this activity call
        String strGetName = getIntent().getAction();
        Bundle bundle = getIntent().getExtras();
        // The action string doubles as the extras key, so callers must put the URL under the same
        // name they set as action. An intent with no extras makes this line throw.
        _sourceURL = bundle.getString(strGetName);

        // Add back button (prev activity) and search buttons (if required)
        setupHomeAndSearch(false, false, true);
        // Setup background image
        setupLayers();

        doRefresh(null);
        ViewTreeObserver observer = _llMain.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // get height of llmain when it comes on - and resize app to
                // this height (if changed from the last value)
                int check = _llMain.getHeight();
                if (check > 0) {
                    // Never smaller than the screen height, so short lists still fill the screen.
                    // Only a changed value resizes, since this listener runs on every layout pass.
                    check = Math.max(check, clsShared.ScreenHeight);
                    if (check != _lastHeight) {
                        _lastHeight = check;
                        resizeThing(_lastHeight);
                    }
                }
            }
        });
    }

    private void resizeThing(int sh) {
        // Run super
        super.resizeRegions(sh);
    }
    
    @Override
    public void onBackPressed() {
        // Do super back click event
        super.onBackPressed();

        // Call finish (kill activity from stack)
        this.finish();
    }


    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurryKey));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void startActivity(Intent intent) {

        try {
            // A null action throws here; the catch then passes the intent on unchanged.
            if (intent.getAction().equals("android.intent.action.VIEW")) {
                if (intent.getData() != null) {
                    String strData = intent.getDataString();
                    // Web addresses open in the in-app page instead of going to another activity.
                    if (strData.startsWith("http") || strData.startsWith("https") || strData.startsWith("www")) {
                        // must be an on-line URL - show it as a web page
                        clsShared.showWebPage(this, strData, "Info");
                        return;
                    } else if (strData.startsWith("###")) {
                        Uri u = Uri.parse(strData.replace("###", ""));
                        intent.setData(u);
                    }
                }
            }
        } catch (Exception error) {
            // do nothing (return with intent so that the URL is loaded as
            // normal)
        }

        // Call super
        super.startActivity(intent);
    }

    /**
     * Created in a field initializer on the UI thread, so messages are handled there. Message 1
     * adds one item view; message 3 closes the progress dialog.
     */
    Handler rssHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    clsRSSItem fMsg = (clsRSSItem) msg.obj;
                    // Create new RSS item instance
                    LinearLayout rssItem = (LinearLayout) _inflater.inflate(R.layout.rss_list_item, null);

                    rssItem.setOnClickListener(event_Clicked);
                    TextView txtTitle = (TextView) rssItem.findViewById(R.id.txtTitle);
                    txtTitle.setText(fMsg.getTitle());

                    // Set to 4 lines max
                    exTextView txtDescription = (exTextView) rssItem.findViewById(R.id.txtDescription);
                    txtDescription.setMaxLines(4);
                    txtDescription.setText(fMsg.getDescription());

                    TextView txtRssTime = (TextView) rssItem.findViewById(R.id.txtRssTime);
                    txtRssTime.setText(fMsg.getDate());

                    // Check the background number to see it the text colour should change...
                    int bg = Integer.parseInt(clsShared.Background);
                    // Start with the dark backgrounds (require light coloured text)
                    if (bg == 2 || bg == 3 || bg == 8 || bg == 9 || bg == 11 || bg == 14) {
                        txtDescription.setTextColor(0xffd2f0f8);
                        txtRssTime.setTextColor(Color.WHITE);
                    } else if (bg == 5 || bg == 7 || bg == 12 || bg == 13 || bg == 10) {
                        // Middle range requiring black text
                        txtDescription.setTextColor(Color.BLACK);
                    } else if (bg == 4 || bg == 6) {
                        // next batch requires light text
                        txtDescription.setTextColor(0xffd2f0f8);
                    }

                    rssItem.setTag(fMsg);

                    _llMain.addView(rssItem);

                    break;
                case 3:
                    // Remove progressdialog
                    _progDialog.dismiss();
                    _progDialog = null;
                    break;
            }
        }
    };

    private View.OnClickListener event_Clicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // If sounds is set to true, vibrate the phone (as a tempory sound
            // alternative)
            if (clsShared.Sounds)
                clsShared.Vib.vibrate(40);

            clsRSSItem fMsg = (clsRSSItem) v.getTag();
            String url = fMsg.getLink();
            // Rows with an empty link do nothing on click.
            if (!url.equals("")) {
                clsShared.Vib.vibrate(40);
                clsShared.showWebPage(Info.this, url, "Info");
            }
        }
    };

    class tmrLoadRSSFeed extends TimerTask {
        public void run() {
            // Load the RSS feed
            loadRSSFeed();

            // Send progdialog close message
            rssHandler.sendEmptyMessage(3);
        }
    }

    private void loadRSSFeed() {
        try {
            // Create the new HttpClient
            HttpClient httpClient = new DefaultHttpClient();
            // Setup the local http context for cookies
            HttpContext localContext = new BasicHttpContext();
            // Setup the get request
            HttpGet httpGet = new HttpGet(_sourceURL);
            // Execute the get request
            HttpResponse response = httpClient.execute(httpGet, localContext);

            // Get the source
            String result = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Read each line into the result
            String line = null;
            int counter = 0;
            // Counts lines that contain a closing item tag; two closing tags on one line count
            // once. Reading stops at the 30th, leaving the rest of the feed unread.
            while ((line = reader.readLine()) != null) {
                result += line + "\n";
                if (line.toLowerCase().contains("</item>")) {
                    counter += 1;
                }
                // Stop reading after 30 items
                if (counter == 30) {
                    break;
                }
            }
            reader.close();
            

            // Work out the RSS items...
            getItems(result);

            // loop through the ArrayList - creating a new event item for each row
            for (String row : _items) {
                createEventItem(row);
            }

        } catch (Throwable t) {
            Log.e("Jobby", t.getMessage(), t);
        }

    }

    private void getItems(String source) {
        // Rebuilt on every load; each entry is raw item text starting with "<item>".
        _items = new ArrayList<String>();

        String newSource = source;
        int start = newSource.toLowerCase().indexOf("<item>");
        int end = 0;
        String row;

        // Start Parsing the string to get each line at a time
        while (start != -1 && !newSource.equals("")) {
            // Get the current marker position
            end = newSource.toLowerCase().indexOf("</item>", start + 3);

            // If -1 is returned we've reached the end of the string
            if (end == -1) {
                // An unclosed last item is dropped.
                break;
            }

            // Extract the next line from the string
            row = newSource.substring(start, end);
            // Add it to the array list
            _items.add(row);

            // Strip the line off the top of the newSource
            newSource = newSource.substring(end);
            // Find next marker
            start = newSource.toLowerCase().indexOf("<item>");
        }
    }

    private void createEventItem(String source) {
        clsRSSItem fmsg = new clsRSSItem();

        String newSource = source;
        String strTitle;
        int start;
        int end;

        start = newSource.toLowerCase().indexOf("<title>");
        end = newSource.toLowerCase().indexOf("</title>", start + 3);
        try {
            // 7 is the length of "<title>". Without a closing tag, end is -1 and substring throws,
            // so the title stays unset.
            strTitle = newSource.substring(start + 7, end).trim();
            strTitle = strTitle.replace("<![CDATA[", "").replace("]]>", "");
            strTitle = this.cleanString(strTitle);
            
            fmsg.setTitle(strTitle);
        } catch (Exception error) {
            // DO NOTHING
            // LEAVE TITLE null
        }

        start = newSource.toLowerCase().indexOf("<link>");
        end = newSource.toLowerCase().indexOf("</link>", start + 5);
        try {
            // 6 is the length of "<link>"; a missing "</link>" leaves the link unset.
            String strLink = newSource.substring(start + 6, end).trim();
            fmsg.setLink(strLink);
        } catch (Exception error) {
            // DO NOTHING
            // LEAVE link unset
        }

        start = newSource.toLowerCase().indexOf("<description>");
        end = newSource.toLowerCase().indexOf("</description>");
        try {
            // 13 is the length of "<description>". This search has no start offset, so the first
            // closing tag in the row is used.
            String strDescription = newSource.substring(start + 13, end).trim();
            strDescription = strDescription.replace("<![CDATA[", "").replace("]]>", "");
            strDescription = this.cleanString(strDescription);

            fmsg.setDescription(strDescription);
        } catch (Exception error) {
            // DO NOTHING
        }

        start = newSource.toLowerCase().indexOf("<pubdate>");
        end = newSource.toLowerCase().indexOf("</pubdate>", start + 3);
        try {
            // 9 is the length of "<pubdate>"; the search is done in lower case, so "<pubDate>"
            // matches too.
            String strDate = newSource.substring(start + 9, end).trim();
            
            // Remove a midnight time and the +0000 timezone
            strDate = strDate.replace(" 00:00:00", "").replace(" +0000", "");
            fmsg.setDate(strDate);
        } catch (Exception error) {
            // DO NOTHING
            // Leave date null
        }

        // This runs on the timer thread; the item goes to rssHandler so its view is built on the
        // UI thread.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = fmsg;
        rssHandler.sendMessage(msg);
    }

    @Override
    public void doRefresh(View v) {
        // Create and show a progress dialog
        _progDialog = ProgressDialog.show(this, "", "One moment please...", true);

        // Remove all views from the LLMain layout
        _llMain.removeAllViews();

        // Run a background timer task to avoid the very ininetive wait for the
        // screen to display
        // one load at a time: the timer of the last one is let go
        if (tmrInfo != null)
            tmrInfo.cancel();
        tmrInfo = new Timer();
        TimerTask task = new tmrLoadRSSFeed();
        // The 1 ms delay runs the load on the Timer thread, not the UI thread.
        tmrInfo.schedule(task, 1);
    }

    private String cleanString(String source) {
        // Do string conversion, standard tidying up etc
        String retVal = source;

        retVal = retVal.replace("<p>", "");
        retVal = retVal.replace("</p>", "\n");
        retVal = retVal.replace("<br/>", "\n");
        retVal = retVal.replace("<br />", "\n");
        retVal = retVal.replace("</br>", "\n");
        retVal = retVal.replace("<br>", "");

        // Order matters: "&amp;" is decoded first, so "&amp;lt;" becomes "&lt;" and then "<".
        retVal = retVal.replace("&amp;", "&");
        retVal = retVal.replace("&ndash;", "-");
        retVal = retVal.replace("&quot;", "\"");
        retVal = retVal.replace("&apos;", "'");
        retVal = retVal.replace("&lt;", "<");
        retVal = retVal.replace("&gt;", ">");
        retVal = retVal.replace("&nbsp;", " ");
        retVal = retVal.replace("&#163;", "\u00a3");
        retVal = retVal.replace("&#32;", " ");
        retVal = retVal.replace("&#8220;", "\"");
        retVal = retVal.replace("&#8221;", "\"");
        retVal = retVal.replace("&#8217;", "'");
        retVal = retVal.replace("&#38;", "&");
        retVal = retVal.replace("&#8230;", "...");

        // Trimmed, so trailing newlines from "</p>" are dropped.
        return retVal.trim();
    }

}

/*
 * Holds the app-wide shared state and helpers used across activities: settings flags, the current
 * item and favourites kept in static fields, and builders for message dialogs, item info boxes,
 * the disclaimer and registration screens, and toolbar and social button wiring. Item details flow
 * from a clsTownItem into an info dialog whose buttons carry the item in their view tags and pass
 * it on by setting CurrentTownItem before starting another activity or action. Directions are
 * fetched on a worker thread: infoBox_Directions stores the endpoints and activity in static
 * fields, startThread runs threadHelper, and threadHelper calls setDirections and posts the
 * overlays to tHandler, which adds them to the map. Favourites and the registered consumer
 * round-trip through SharedPreferences as strings. Most view and resource lookups go through
 * getResourceID, so PackageName must be set before any UI helper runs.
 */
package com.telralor.tga.shared.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.R;
import com.telralor.tga.shared.activities.AlternateItemView;
import com.telralor.tga.shared.activities.Favourites;
import com.telralor.tga.shared.activities.Register;
import com.telralor.tga.shared.activities.Social;
import com.telralor.tga.shared.activities.Tides;
import com.telralor.tga.shared.activities.Web;
import com.telralor.tga.shared.adapters.wsAdapter;
import com.telralor.tga.shared.download.clsDocManager;
import com.telralor.tga.shared.extenders.exScrollView;
import com.telralor.tga.shared.extenders.exTableLayout;
import com.telralor.tga.shared.misc.TwitterUtils;
import com.telralor.tga.shared.overlays.DirectionsOverlay;
import com.google.android.maps.GeoPoint;
import com.urbanairship.push.PushManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field, method and nested type here is static, so the class works only as a shared holder
 * and has no instance state.
 */
public class clsShared {
   public static double CenterLatitude;
   public static double CenterLongitude;
   public static int AppID = -1;
   /**
    * Package used by getResourceID for every name lookup and as the prefix of the Web activity's
    * intent action and extra keys, so it must be assigned before any dialog or web helper runs.
    */
   public static String PackageName;
   /**
    * Directory prefix joined directly with an image name and ".jpg" in showInfoBox, showTextDialog
    * and addContact, so it must end with its separator.
    */
   public static String dataPath;
   public static String HomeView="1";
   public static String MyTown ="0";
   /**
    * Used to size dialogs and gallery thumbnails; while these are still zero, widths such as
    * ScreenWidth minus padding come out as zero.
    */
   public static int ScreenWidth; 
   public static int ScreenHeight;

   /**
    * When true, click handlers give a 40 ms vibration through Vib, so Vib must be set whenever
    * Sounds is on.
    */
   public static boolean Sounds = true;
   /**
    * Chooses between an external ACTION_VIEW intent and the in-app Web activity in showWebPage and
    * showDesktopWebPage.
    */
   public static boolean WebExt=false;
   public static String SettingsID;
   public static boolean NearestMe=true;
   /**
    * When true, showInfoBox opens AlternateItemView instead of building its own dialog, and
    * showTextDialog defers to showInfoBox.
    */
   public static boolean AIView=true;
   public static boolean UseMiles=true;
   public static boolean AutoUpdate=true;
   public static String TwitterMessage="";
   /**
    * Selects the mode parameter of the directions request: driving when true, walking otherwise.
    */
   public static boolean UseDriving=false;
   /**
    * Numeric text parsed by setLabelStyle to pick label colours, so it must stay a valid integer
    * string.
    */
   public static String Background="1";
   public static String Icons="1";
   /**
    * Toggled by the disclaimer check box and saved under the SeenDisclaimer key when Continue is
    * accepted; when true, showDisclaimer does nothing unless forced.
    */
   public static boolean seenDisclaimer =false;
   public static String pushID;
   public static int galleryHeaderID;
   
   public static String phoneModel;
   public static String phoneID;
   
   /**
    * Shared favourites list, filled from preferences by refreshFavourites and written back by
    * saveFavourites; entries are compared by their toString value.
    */
   public static ArrayList<clsFavItem> myFavourites = new ArrayList<clsFavItem>();
   /**
    * Searched case-insensitively by catNameExists(String); TownCategories is the list checked by
    * catNameExistsInTown.
    */
   public static ArrayList<clsSimpleCategory> Categories = new ArrayList<clsSimpleCategory>();
   public static ArrayList<clsSimpleCategory> TownCategories = new ArrayList<clsSimpleCategory>();
   /**
    * Rebuilt from scratch on every setupGalleryImages call, keyed by asset name in insertion
    * order.
    */
   public static LinkedHashMap<String,galleryItem> galleryItems; 
   
   /**
    * Label colours used by setLabelStyle when the Background value has no case of its own.
    */
   public static int DefaultTextColour = Color.BLACK;
   public static int DefaultTextShadowColour = Color.WHITE;
   public static float DefaultTextShadowDepth = 4.0f;
   public static int ShoppingLayerTop = -1;
   
   public static boolean inUpdate = false;
   
   public static boolean updateFailed = false;
   /**
    * Item handed between screens: handlers set it from a view tag before starting another
    * activity, and addContact reads it, so it must be set before addContact runs.
    */
   public static clsTownItem CurrentTownItem;
   
   public static boolean useBGForSpecials = false;
   public static String useThisForSOHeader = "";
   public static float bottomSpeed = 2.0f;
   public static float middleSpeed = 1.5f;
   public static float topSpeed = 1.0f;
   public static boolean showTown = true;
   public static int boldInfo = 1;
   
   /**
    * When false, showRegister and postConsumer both do nothing.
    */
   public static boolean requireRegister = true;
   /**
    * Set when the user picks Register Later; after that the prompt only reappears when
    * showRegister is called with fromVoucher true.
    */
   public static boolean declinedRegister = false;
   
   /**
    * Registered consumer; null means not registered, which is the only thing hasRegistered checks.
    */
   public static clsConsumer consumer = null;
   
   /**
    * Name of the FlurryAgent timed event last started by addFlurryBidnessEvent or
    * addFlurryVoucherEvent; the info box handlers end the event by this name.
    */
   public static String currentFlurryID;
   /**
    * Title stored by the web helpers just before they start the Web activity.
    */
   public static String currentWebTitle;
   /**
    * Set by showAutoUpdate; nothing in this class clears it.
    */
   public static boolean isAutoUpdateOpen = false;
   
   public static int TownsID = -1;
   
   public static clsDBase TGA_DBase;
   public static clsLocListener LocListener;

   /**
    * The single item dialog shown by showInfoBox or showTextDialog; each new box replaces the
    * reference without dismissing the previous one, and the close, map and social handlers dismiss
    * whatever it holds at that moment.
    */
   private static Dialog _infoBox = null;
   private static Dialog _moreInfoBox = null;
   /**
    * Full-size image dialog; image_click dismisses the old one first, so at most one is open
    * through this reference.
    */
   private static AlertDialog _bigImage = null;
   /**
    * Progress dialog shared by the directions request and endUpdate; whichever path finishes first
    * dismisses it.
    */
   static ProgressDialog _dlgProg; 
   /**
    * Runnable and Thread of the current background job; killThread only drops these references and
    * does not stop a thread that is already running.
    */
   private static threadHelper _threadHelper = null;
   private static Thread _thread=null;

   /**
    * Endpoints of the directions request, written on the UI thread before startThread, then read
    * by the worker in setDirections and by tHandler for zooming.
    */
   private static GeoPoint _currentFromPoint;
   private static GeoPoint _currentToPoint;

   /**
    * Activity passed to setDirections by the worker so that error dialogs can be posted to that
    * activity's UI thread.
    */
   private static Activity _currentActivity = null;

   /**
    * Cached result of getAppPath; empty means not yet computed.
    */
   private static String _appPath = "";
   /**
    * Mirror of the last value given to setPushEnabled, reported by getPushEnabled; the initial
    * true is not pushed to PushManager until setPushEnabled is called.
    */
   private static boolean isPushEnabled = true;
  
   /**
    * Registration dialog built by showRegister and dismissed by its two buttons.
    */
   private static Dialog _registerBox = null;

   /**
    * Route segments currently added to clsGeoStuff.mapView; infoBox_Directions removes and clears
    * them before a new request, and tHandler sets the new list.
    */
   public static ArrayList<DirectionsOverlay> DirectionOverlays;
   
   /**
    * Update job that cancelUpdate_Click asks to cancel; while it is null the click does nothing
    * beyond the vibration.
    */
   static clsUpdater _updater;
   
   /**
    * Activity class started by infoBox_Map, so it must be set before that button is used.
    */
   public static Class<?> MapClass;
   public static Class<?> EventsClass;
   public static Vibrator Vib;
   
   /**
    * Default shared preferences captured when an info box builds its social bar; the tweet
    * handlers pass it on, so it stays null until such a box has been shown.
    */
   private static SharedPreferences _socialprefs;
   
   /**
    * Opens the tapped thumbnail full size. The thumbnail's tag decides the source: an Integer is a
    * drawable resource id and a Bitmap is an image decoded from dataPath, both set by the info
    * boxes; any other tag leaves the big view empty.
    */
   private static View.OnClickListener image_click = new View.OnClickListener() {
      public void onClick(View v) {
         // Dismiss the earlier big image before the reference is replaced, so it cannot be left
         // open and unreachable.
         if(_bigImage!=null){
            _bigImage.dismiss();
         }
         Activity parent = (Activity) v.getContext();
         
         AlertDialog.Builder iDlg = new AlertDialog.Builder(parent);
         LayoutInflater inflater  = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View layout = inflater.inflate(getResourceID(parent,"bigimage","layout"),(ViewGroup)parent.findViewById(getResourceID(parent,"lbRoot","id")));
         
         ImageView imgView = (ImageView)layout.findViewById(getResourceID(parent,"biImage","id"));
         ImageView img = (ImageView)v;
         if(img.getTag() instanceof Integer){
            imgView.setImageResource((Integer)img.getTag());
         }else if(img.getTag() instanceof Bitmap){
            imgView.setImageBitmap((Bitmap)img.getTag());
         }
  
         Button cmdClose = (Button)layout.findViewById(getResourceID(parent,"cmdBIClose","id"));
         cmdClose.setOnClickListener(bigImage_Close);
         
         iDlg.setView(layout);
         _bigImage = iDlg.create();
         _bigImage.show();
      }
   };
   
   private static View.OnClickListener web_click = new View.OnClickListener() {
      public void onClick(View v) {
         if(Sounds){
            Vib.vibrate(40);   
         }   
         Activity parent = (Activity) v.getContext();
         
         if(!amIOnline(parent)){
            requestNetwork(parent,true);
            return;
         }
         
         TextView source = (TextView)v;
         String url = (String)source.getTag();
         
         if(!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")){
            url = "http://" + url;
         }
         
         if(url.toLowerCase().endsWith(".pdf")) {
            clsDocManager.getDocument(url, parent);
         }else {
            showWebPage(parent,url,"Web Site");
         }
         
      }   
   };

   /**
    * Builds and shows a one-button dialog; okResult may be null, and the OK button then just
    * closes it. The shown dialog is returned so callers can dismiss it themselves.
    */
   public static AlertDialog showOKMessage(Activity activity,CharSequence stringTitle, CharSequence stringMessage, OnClickListener okResult) {
      AlertDialog.Builder msgDialog = new AlertDialog.Builder(activity);
      msgDialog.setTitle(stringTitle);
      msgDialog.setMessage(stringMessage);
      msgDialog.setNeutralButton("OK", okResult);
      return msgDialog.show();
   }
   
   /**
    * Standard notice used when no current location is known, for example by infoBox_Directions.
    */
   public static void showLocationUnavailable(Activity activity) {
      showOKMessage(activity,"Current Location Unavailable","Unfortunately, I am currently unable to obtain your location. Please try again later.\n\nIf this problem persists, please contact support@helpdesk.example.",null);
   }
   
   // setDirections runs on a worker thread, so its messages are shown on the UI thread
   private static void showOKMessageOnUiThread(final Activity activity, final CharSequence stringTitle, final CharSequence stringMessage) {
      activity.runOnUiThread(new Runnable() {
         public void run() {
            showOKMessage(activity, stringTitle, stringMessage, null);
         }
      });
   }
   
   /**
    * Yes/No dialog that cannot be cancelled with Back, so the user must pick one of the two
    * buttons.
    */
   public static AlertDialog showYesNoMessage(Activity activity,CharSequence stringTitle, CharSequence stringMessage,OnClickListener yesResult,OnClickListener noResult){
      AlertDialog.Builder msgDialog = new AlertDialog.Builder(activity);
      msgDialog.setTitle(stringTitle);
      msgDialog.setMessage(stringMessage);
      msgDialog.setPositiveButton("Yes", yesResult);
      msgDialog.setNegativeButton("No", noResult);
      msgDialog.setCancelable(false);
      return msgDialog.show();
  }

   /**
    * Like showYesNoMessage but with caller-chosen button labels, and left cancellable, so neither
    * listener runs if the user backs out.
    */
   public static AlertDialog showCustomMessage(Activity activity, CharSequence stringTitle,
         CharSequence stringMessage, String yesValue, String noValue,OnClickListener yesResult,OnClickListener noResult) {
      AlertDialog.Builder msgDialog = new AlertDialog.Builder(activity);
      msgDialog.setTitle(stringTitle);
      msgDialog.setMessage(stringMessage);
      msgDialog.setPositiveButton(yesValue, yesResult);
      msgDialog.setNegativeButton(noValue,noResult);
      return msgDialog.show();
   }
   
   /**
    * Non-cancellable Yes/No update prompt that also sets isAutoUpdateOpen before showing.
    */
   public static AlertDialog showAutoUpdate(Activity activity,CharSequence stringTitle, CharSequence stringMessage,OnClickListener yesResult,OnClickListener noResult){
      AlertDialog.Builder msgDialog = new AlertDialog.Builder(activity);
      msgDialog.setTitle(stringTitle);
      msgDialog.setMessage(stringMessage);
      msgDialog.setPositiveButton("Yes", yesResult);
      msgDialog.setNegativeButton("No", noResult);
      msgDialog.setCancelable(false);
      isAutoUpdateOpen = true;
      return msgDialog.show();
  }
   
   /**
    * Geocodes a free-text address with the Google geocoding web service and returns the first
    * result as a GeoPoint in microdegrees. Any failure, whether a network error, a non-200 status
    * or a missing field, returns the point (-1,-1), which setDirections reads as a request to send
    * text instead of coordinates. It does blocking network I/O, so it must run off the UI thread.
    */
   public static GeoPoint getLLFromAddress(String address) {
      GeoPoint retVal = new GeoPoint(-1,-1);
      // The address is URL-encoded so that spaces and commas survive in the query string.
      String requestURL = String.format("http://maps.googleapis.com/maps/api/geocode/json?address=%s&sensor=true",Uri.encode(address));
      
      StringBuilder builder = new StringBuilder();
      HttpClient client = new DefaultHttpClient();
      
      HttpGet getter = new HttpGet(requestURL);
      try {
         HttpResponse response = client.execute(getter);
         StatusLine statusLine = response.getStatusLine();
         int statusCode = statusLine.getStatusCode();
         if(statusCode == 200) {
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            String line;
            while((line = reader.readLine()) != null) {
               builder.append(line);
            }
         }        
      } catch (ClientProtocolException e) {
         
      } catch (IOException e) {
         
      }
      
      // After a failed request builder is empty, so parsing throws and the (-1,-1) result stays.
      try {
         JSONObject jObj = new JSONObject(builder.toString());
         String lat = jObj.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lat");
         String lon = jObj.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lng");
         // Degrees times 1E6, truncated to int, is GeoPoint's microdegree unit: a longitude of
         // -0.1275 becomes -127500.
         retVal = new GeoPoint((int)(Double.parseDouble(lat) * 1E6),(int)(Double.parseDouble(lon)*1E6));
      } catch (JSONException e) {

      }
      return retVal;
   }
   
   /**
    * Fetches a route from the Google directions web service and turns its overview polyline into
    * one DirectionsOverlay per consecutive point pair. It runs on the worker thread started by
    * startThread(1), so its error dialogs go through showOKMessageOnUiThread. A null endpoint
    * returns an empty list at once; any other failure returns whatever was built, usually nothing.
    */
   public static ArrayList<DirectionsOverlay> setDirections(Activity activity,GeoPoint fromPoint, GeoPoint toPoint, String fromString, String toString) {
      ArrayList<DirectionsOverlay> retVal = new ArrayList<DirectionsOverlay>();

      if(fromPoint==null || toPoint==null){
         return retVal;
      }
      
      StringBuilder urlString = new StringBuilder();
      urlString.append("http://maps.googleapis.com/maps/api/directions/json");
      urlString.append("?origin=");// from
      // A point of (-1,-1) microdegrees, the value getLLFromAddress returns on failure, means no
      // coordinates are known, so the caller's text, fromString here, is sent instead.
      if ((fromPoint.getLatitudeE6() == -1) && (fromPoint.getLongitudeE6() == -1)) {
         urlString.append(fromString);
      } else {
         // Microdegrees back to degrees for the query: 51500000 becomes "51.5".
         urlString.append(Double.toString((double) fromPoint.getLatitudeE6() / 1.0E6));
         urlString.append(",");
         urlString.append(Double.toString((double) fromPoint.getLongitudeE6() / 1.0E6));
      }
      urlString.append("&destination=");// to
      if ((toPoint.getLatitudeE6() == -1) && (toPoint.getLongitudeE6() == -1)) {
         urlString.append(toString);
      } else {
         urlString.append(Double.toString((double) toPoint.getLatitudeE6() / 1.0E6));
         urlString.append(",");
         urlString.append(Double.toString((double) toPoint.getLongitudeE6() / 1.0E6));
      }
      urlString.append("&sensor=true");
      if(UseDriving){
         urlString.append("&mode=driving");
      }else{
         urlString.append("&mode=walking");  
      }
      
     
      StringBuilder builder = new StringBuilder();
      HttpClient client = new DefaultHttpClient();
      
      HttpGet getter = new HttpGet(urlString.toString());
      try {
         HttpResponse response = client.execute(getter);
         StatusLine statusLine = response.getStatusLine();
         int statusCode = statusLine.getStatusCode();
         if(statusCode == 200) {
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            String line;
            while((line = reader.readLine()) != null) {
               builder.append(line);
            }
         }else{
            // A non-200 status leaves builder empty; the parse below then throws as well and its
            // catch runs too.
            showOKMessageOnUiThread(activity,"Direction Gathering Failed","Sorry but I am unable to determine direction details from where you are to the selcted destination.\n\nPlease contact support@helpdesk.example if this problem persists.");
         }
      }catch (ClientProtocolException e) {
         showOKMessageOnUiThread(activity,"Connection Failed","Sorry but I could not obtain direction information at this time");
      }catch (IOException e) {
         showOKMessageOnUiThread(activity,"Connection Failed","Sorry but I could not obtain direction information at this time");
      }
  
      try {
         JSONObject jObj = new JSONObject(builder.toString());
         // Only the first route and its simplified overview line are drawn, not the per-step
         // polylines.
         String encodedStr = jObj.getJSONArray("routes").getJSONObject(0).getJSONObject("overview_polyline").getString("points");
         List<GeoPoint> lstPoint = decodePoly(encodedStr);
         GeoPoint startGP = lstPoint.get(0);
         GeoPoint gp1;
         // gp2 starts at the first point, so the first overlay runs from that point to itself;
         // points A, B and C give segments A-A, A-B and B-C.
         GeoPoint gp2 = startGP;    
         for (GeoPoint pt : lstPoint) {
            gp1 = gp2;
            gp2 = pt;    
            DirectionsOverlay dOverlay = new DirectionsOverlay(gp1, gp2,Color.RED);
            retVal.add(dOverlay);
        }
      } catch (JSONException e) {
         showOKMessageOnUiThread(activity,"Connection Failed","Sorry but I could not obtain direction information at this time");
      }
      
      return retVal;
   }
   
   /**
    * Decodes an encoded polyline string: each coordinate is a delta from the previous one, stored
    * as 5-bit groups in characters offset by 63, least significant group first. Latitude and
    * longitude deltas alternate, and running sums give absolute values in 1E-5 degrees, converted
    * here to GeoPoint microdegrees. The input must be well formed; a string that ends in the
    * middle of a value makes charAt run past the end.
    */
   public static List<GeoPoint> decodePoly(String encoded) {
      List<GeoPoint> poly = new ArrayList<GeoPoint>();
      int index = 0, len = encoded.length();
      int lat = 0, lng = 0;
      while (index < len) {
          int b, shift = 0, result = 0;
          do {
              // Subtract the 63 offset; bit 0x20 set means another 5-bit group follows, and bits
              // 0x1f are payload. Example: 'A' is 65, so b is 2, there is no continuation, and
              // result is 2.
              b = encoded.charAt(index++) - 63;
              result |= (b & 0x1f) << shift;
              shift += 5;
          } while (b >= 0x20);
          // Undo the sign folding: an even result is a positive value shifted left once, an odd
          // one a negative value. Result 2 gives +1, while result 1 (from '@') gives ~0, which is
          // -1.
          int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
          lat += dlat;

          shift = 0;
          result = 0;
          do {
              b = encoded.charAt(index++) - 63;
              result |= (b & 0x1f) << shift;
              shift += 5;
          } while (b >= 0x20);
          int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
          lng += dlng;

          // Sums are in 1E-5 degrees; dividing by 1E5 and multiplying by 1E6 scales them by ten,
          // so a latitude sum of 1 becomes 10 microdegrees.
          GeoPoint p = new GeoPoint((int) (((double) lat / 1E5) * 1E6), (int) (((double) lng / 1E5) * 1E6));
          poly.add(p);
      }
      return poly;
  }
   
   /**
    * Downloads and decodes an image synchronously, so callers must stay off the UI thread. Returns
    * null on any IOException, and also when the stream is not a decodable image, because
    * BitmapFactory.decodeStream returns null in that case.
    */
   public static Bitmap getBitmapFromURL(String src) {
      Bitmap bitmap;
      
       try {
           URL url = new URL(src);
           HttpURLConnection connection = (HttpURLConnection) url.openConnection();
           connection.setDoInput(true);
           connection.connect();
           InputStream input = connection.getInputStream();
           bitmap = BitmapFactory.decodeStream(input);
           input.close();
           connection.disconnect();
           return bitmap;
       } catch (IOException e) {
           // Log exception
           e.printStackTrace();
           bitmap= null;
       }
       return bitmap;
  }

   /**
    * Case-insensitive lookup of a category name in the given list; returns the table layout of the
    * first match, or null when no name matches.
    */
   public static exTableLayout catNameExists(ArrayList<clsSimpleCategory> cats, String category){
      exTableLayout parentLayout;
      for(clsSimpleCategory cat :cats){
         if(cat.get_name().toLowerCase().equals(category.toLowerCase())){
            parentLayout = cat.get_parent(); 
            return parentLayout;
         }
      }
      parentLayout =null;
      return parentLayout;
   }
   
   /**
    * Same case-insensitive test against the shared Categories list, reporting only whether a match
    * exists.
    */
   public static boolean catNameExists(String category){
      for(clsSimpleCategory cat :Categories){
         if(cat.get_name().toLowerCase().equals(category.toLowerCase())){
            return true;
         }
      }
      return false;
   }

   /**
    * Same test again, run against TownCategories.
    */
   public static boolean catNameExistsInTown(String category){
      for(clsSimpleCategory cat :TownCategories){
         if(cat.get_name().toLowerCase().equals(category.toLowerCase())){
            return true;
         }
      }
      return false;
   }
   
   
   /**
    * Returns false as soon as a case-insensitive match is found, so true means the category is not
    * yet in cats; an empty list gives true.
    */
   public static boolean catNameNotAdded(ArrayList<String> cats, String category){
      for(String cat :cats){
         if(cat.toLowerCase().equals(category.toLowerCase())){
            return false;
         }
      }
      return true;
   }
   
   /**
    * True when the active network is connected or still connecting; no active network at all gives
    * false. The click handlers use it before network-bound actions.
    */
   public static boolean amIOnline(Activity activity) {
      ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = cm.getActiveNetworkInfo();
      if (netInfo != null && netInfo.isConnectedOrConnecting()) {
         return true;
      }
      return false;
   }
   
   /**
    * Reports whether the Wi-Fi network is available, not whether it is connected; with no
    * ConnectivityManager it returns false.
    */
   public static boolean isWiFi(Activity activity){
      boolean retVal=false;
      ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager != null) {
         retVal = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable();
      }
      return retVal;
   }
   
   
   
   /**
    * Asks whether to open the wireless settings screen. forWeb only changes the wording (a general
    * action or the map); Yes starts the settings activity and No just closes the dialog.
    */
   public static void requestNetwork(final Activity activity, boolean forWeb){
      AlertDialog.Builder msgDialog = new AlertDialog.Builder(activity);
      msgDialog.setTitle("Requires Network Connection");
      if(forWeb){
         msgDialog.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
      }else{
         msgDialog.setMessage("The map requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");   
      }
      
      msgDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
         public void onClick(final DialogInterface dialog, final int which){
            final Intent myIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
            activity.startActivity(myIntent);
         }
     });
     
     msgDialog.setNegativeButton("No", new DialogInterface.OnClickListener(){
        public void onClick(final DialogInterface dialog, final int which){
           
        }
    });
      msgDialog.show();
   }
   
   /**
    * Shows an item's details. With AIView on, it stores the item in CurrentTownItem and starts
    * AlternateItemView, which does the rest. Otherwise it starts a FlurryAgent timed event and
    * inflates the infobox layout into a title-less dialog at 80% of screen width (480 px gives
    * 384). It fills in name, category, image, address and one linked row per non-empty web, email,
    * phone, mobile and short-info field, then wires each button with the item in its tag. fromMap
    * swaps Show on Map for Directions.
    */
   public static void showInfoBox(final Activity activity, clsTownItem bidness, boolean fromMap){
      Boolean AIView = clsShared.AIView;
      if(AIView){
         CurrentTownItem = bidness;
         Intent which = new Intent(activity,AlternateItemView.class);
         activity.startActivity(which);
      }else{
         // Becomes true once the item has an address, web site, email, phone or mobile, and
         // decides whether Add Contact is usable.
         boolean acIsEnabled =false;
         
         addFlurryBidnessEvent(bidness);
         
         _infoBox = new Dialog(activity,getResourceID(activity,"sc_dialog","style"));
         _infoBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
         int iPadding = (int)(ScreenWidth * 0.2);
         LayoutInflater inflater  = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View layout = inflater.inflate(getResourceID(activity,"infobox","layout"),null);
         LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(ScreenWidth-iPadding,LinearLayout.LayoutParams.MATCH_PARENT);
         _infoBox.setContentView(layout,boxParams);

         TextView lblName = (TextView)layout.findViewById(getResourceID(activity,"lblName","id"));
         SpannableString uStr = new SpannableString(bidness.get_name()); 
         uStr.setSpan(new UnderlineSpan(), 0, uStr.length(), 0); 
         lblName.setText(uStr);

         TextView lblCategory = (TextView)layout.findViewById(getResourceID(activity,"lblCategory","id"));
         lblCategory.setText("("+bidness.get_categoryName()+")");

         ImageView imgView = (ImageView)layout.findViewById(getResourceID(activity,"lbImage","id"));
         // Image lookup order: a bundled drawable named after the item comes first; otherwise
         // dataPath + name + .jpg is decoded if that file exists. The tag records which source was
         // used, for image_click. When neither exists, the view stays visible but empty.
         if(!bidness.get_imageName().equals("")){
            int rID = getResourceID(activity,bidness.get_imageName(),"drawable");
            if(rID == 0){
               String filePath = dataPath + bidness.get_imageName() + ".jpg";
               File documentFile = new File(filePath);
               if (documentFile.exists()) {
                  Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                  imgView.setImageBitmap(bitmap);
                  imgView.setTag(bitmap);   
               }  
            }else{
               imgView.setImageResource(rID);
               imgView.setTag(rID);
            }
            imgView.setOnClickListener(image_click); 
         }else{
            imgView.setVisibility(View.GONE);
         }

         boolean doAddress=true;
         TextView lblAddress = (TextView)layout.findViewById(getResourceID(activity,"lblAddress","id"));

         // An address that is empty after trimming, such as one made only of newline separators,
         // is treated as missing.
         if(bidness.getAddress("\n").equals("")){
            doAddress=false;
         }else if(bidness.getAddress("\n").trim().equals("")){
            doAddress=false;
         }

         if(doAddress){
            acIsEnabled=true;
            lblAddress.setText(bidness.getAddress("\n"));

         }else{
            lblAddress.setVisibility(View.GONE);
         }

         LinearLayout llContact = (LinearLayout)layout.findViewById(getResourceID(activity,"llContact","id"));
         if(!bidness.get_web().equals("")){
            acIsEnabled=true;
            TextView txtWA = new TextView(activity);

            SpannableString webStr = new SpannableString("Click here for web site"); 
            webStr.setSpan(new UnderlineSpan(), 0, webStr.length(), 0); 
            txtWA.setText(webStr);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            lp.setMargins(5, 5, 5, 0);
            txtWA.setLayoutParams(lp);
            txtWA.setTextColor(0xffb5b5ff);
            // Unit 3 is TypedValue.COMPLEX_UNIT_PT, so the text is 8 points.
            txtWA.setTextSize(3,8);
            txtWA.setGravity(Gravity.CENTER);
            // The tag carries the raw address; web_click adds the scheme and decides between a web
            // page and the document viewer.
            txtWA.setTag(bidness.get_web());
            txtWA.setMovementMethod(LinkMovementMethod.getInstance());
            txtWA.setOnClickListener(web_click);
            llContact.addView(txtWA);
         }

         if(!bidness.get_email().equals("")){
            acIsEnabled=true;
            TextView txtEmail = new TextView(activity);
            SpannableString email = SpannableString.valueOf(bidness.get_email());
            // Linkify marks the address as a mailto link, and the URLSpan then covers the whole
            // string as well.
            Linkify.addLinks(email, Linkify.EMAIL_ADDRESSES);
            email.setSpan(new URLSpan(bidness.get_email()), 0, bidness.get_email().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            txtEmail.append(email);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            lp.setMargins(5, 5, 5, 0);
            txtEmail.setLayoutParams(lp);
            txtEmail.setTextColor(0xffb5b5ff);
            txtEmail.setTextSize(3,8);
            txtEmail.setGravity(Gravity.CENTER);
            
            txtEmail.setMovementMethod(LinkMovementMethod.getInstance());
            llContact.addView(txtEmail);
         }

         if(!bidness.get_phone().equals("")){
            acIsEnabled=true;
            TextView txtCN = new TextView(activity);
            SpannableString cn = SpannableString.valueOf(bidness.get_phone());
            // Linkify marks recognised phone numbers as tel: links; LinkMovementMethod below makes
            // those spans respond to taps.
            Linkify.addLinks(cn, Linkify.PHONE_NUMBERS);
            cn.setSpan(new URLSpan(bidness.get_phone()), 0, bidness.get_phone().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            txtCN.append(cn);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            lp.setMargins(5, 5, 5, 0);
            txtCN.setLayoutParams(lp);
            txtCN.setTextColor(0xffb5b5ff);
            txtCN.setTextSize(3,8);
            txtCN.setGravity(Gravity.CENTER);

            txtCN.setMovementMethod(LinkMovementMethod.getInstance());
            llContact.addView(txtCN);
         }
         
         if(!bidness.get_mobile().equals("")){
            acIsEnabled=true;
            TextView txtMobile = new TextView(activity);
            SpannableString mob = SpannableString.valueOf(bidness.get_mobile());
            Linkify.addLinks(mob, Linkify.PHONE_NUMBERS);
            mob.setSpan(new URLSpan(bidness.get_mobile()), 0, bidness.get_mobile().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            txtMobile.append(mob);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            lp.setMargins(5, 5, 5, 0);
            txtMobile.setLayoutParams(lp);
            txtMobile.setTextColor(0xffb5b5ff);
            txtMobile.setTextSize(3,8);
            txtMobile.setGravity(Gravity.CENTER);

            txtMobile.setMovementMethod(LinkMovementMethod.getInstance());
            llContact.addView(txtMobile);
         }

         if(!bidness.get_smallInfo().equals("")){
            TextView txtSmall = new TextView(activity);
            String strSource = bidness.get_smallInfo();
            // The stored text holds literal backslash-n pairs, which become real line breaks here
            // before every link type is linkified.
            SpannableString spanSource = SpannableString.valueOf(strSource.replace("\\n", "\n"));
            Linkify.addLinks(spanSource, Linkify.ALL);
            txtSmall.setText(spanSource);
            txtSmall.setMovementMethod(LinkMovementMethod.getInstance());

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            lp.setMargins(10, 20, 10, 10);
            txtSmall.setLayoutParams(lp);
            txtSmall.setTextColor(Color.WHITE);
            txtSmall.setTextSize(3,8);
            txtSmall.setGravity(Gravity.CENTER);
            llContact.addView(txtSmall);

         }

         ImageButton cmdFavorites = (ImageButton)layout.findViewById(getResourceID(activity,"cmd_Favorites","id"));
         cmdFavorites.setTag(bidness);
         cmdFavorites.setOnClickListener(favs_clicked);


         ImageButton cmdClose = (ImageButton)layout.findViewById(getResourceID(activity,"cmd_IB_Close","id"));
         cmdClose.setOnClickListener(infoBox_Close);

         // A non-empty social_enabled string hides the social bar; only an empty value wires the
         // Connect, Tweet and Post buttons.
         String social_enabled = activity.getString(getResourceID(activity,"social_enabled","string"));
         if(!social_enabled.equals("")){
            LinearLayout socialbar = (LinearLayout)layout.findViewById(getResourceID(activity,"lllbSocialButtons","id"));
            socialbar.setVisibility(View.GONE);
         }else{
            ImageButton connect = (ImageButton)layout.findViewById(getResourceID(activity,"Connect","id"));
            connect.setTag(bidness);
            connect.setOnClickListener(infoBox_SocialConnect);

            ImageButton tweet = (ImageButton)layout.findViewById(getResourceID(activity,"Tweet","id"));
            tweet.setTag(bidness);
            tweet.setOnClickListener(infoBox_SocialTweet);
            // Captured here and reused by the tweet handlers, which read the Twitter sign-in state
            // from it.
            _socialprefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The tweet buttons are enabled only when TwitterUtils reports a signed-in user, and
            // get a matching greyed image otherwise.
            if(TwitterUtils.isSignedIn(_socialprefs)){
               tweet.setImageResource(R.drawable.social_item6);
               tweet.setEnabled(true);
            }else{
               tweet.setEnabled(false);
               tweet.setImageResource(R.drawable.social_item6_dis);  
            }

            ImageButton tweetloc = (ImageButton)layout.findViewById(getResourceID(activity,"TweetLocation","id"));
            tweetloc.setTag(bidness);
            tweetloc.setOnClickListener(infoBox_SocialTweetLocation);
            if(TwitterUtils.isSignedIn(_socialprefs)){
               tweetloc.setImageResource(R.drawable.social_item7);
               tweetloc.setEnabled(true);
            }else{
               tweetloc.setEnabled(false);
               tweetloc.setImageResource(R.drawable.social_item7_dis);  
            }

            ImageButton post = (ImageButton)layout.findViewById(getResourceID(activity,"Post","id"));
            post.setTag(bidness);
            post.setOnClickListener(infoBox_SocialPost);
            // The post buttons depend on an open Facebook Session; having no active session counts
            // as not signed in.
            Session session = Session.getActiveSession();
            if(session != null && session.isOpened()){
               post.setImageResource(R.drawable.social_item2);
               post.setEnabled(true);
            }else{
               post.setEnabled(false);
               post.setImageResource(R.drawable.social_item2_dis);   
            }

            ImageButton postloc = (ImageButton)layout.findViewById(getResourceID(activity,"PostLocation","id"));
            postloc.setTag(bidness);
            postloc.setOnClickListener(infoBox_SocialPostLocation);
            if(session != null && session.isOpened()){
               postloc.setImageResource(R.drawable.social_item4);
               postloc.setEnabled(true);
            }else{
               postloc.setEnabled(false);
               postloc.setImageResource(R.drawable.social_item4_dis);   
            }
         }

         Button cmdFacebook = (Button)layout.findViewById(getResourceID(activity,"cmdFacebook","id"));
         // Links made only of whitespace count as empty: the button is disabled and given its
         // greyed background instead of a listener.
         if(bidness.get_facebook().trim().equals("")){
            cmdFacebook.setEnabled(false);
            cmdFacebook.setBackgroundResource(getResourceID(activity,"facebook_tb_dis","drawable"));
         }else{
            cmdFacebook.setTag(bidness);
            cmdFacebook.setOnClickListener(infoBox_ShowFacebook);
         }

         Button cmdTwitter = (Button)layout.findViewById(getResourceID(activity,"cmdTwitter","id"));
         if(bidness.get_twitter().trim().equals("")){
            cmdTwitter.setEnabled(false);
            cmdTwitter.setBackgroundResource(getResourceID(activity,"twitter_tb_dis","drawable"));
         }else{
            cmdTwitter.setTag(bidness);
            cmdTwitter.setOnClickListener(infoBox_ShowTwitter);
         }

         Button cmdAddC = (Button)layout.findViewById(getResourceID(activity,"cmdAddContact","id"));
         if(!acIsEnabled){
            cmdAddC.setEnabled(false);
            cmdAddC.setBackgroundResource(getResourceID(activity,"add_contact_dis","drawable"));
         }else{
            cmdAddC.setTag(bidness);
            cmdAddC.setOnClickListener(infoBox_AddContact);
         }

         Button cmdMore = (Button)layout.findViewById(getResourceID(activity,"cmd_IB_More","id"));
         cmdMore.setTag(bidness);
         cmdMore.setOnClickListener(infoBox_ShowMoreInfo);
         // More Info always gets its listener but is enabled only when the info text has non-blank
         // content.
         if(!bidness.get_infoString().trim().equals("")){
            cmdMore.setEnabled(true);
         }else{
            cmdMore.setEnabled(false);
            cmdMore.setBackgroundResource(getResourceID(activity,"info_tb_dis","drawable"));   
         }

         Button cmdMap = (Button)layout.findViewById(getResourceID(activity,"cmdShowOnMap","id"));
         cmdMap.setTag(bidness);
         // From the map the item is already shown, so Directions replaces Show on Map. Elsewhere
         // the map button stays unless the item lacks a usable location: (-1,-1) with no address
         // disables it, (0,0) with no address hides it, and (0,0) with an address still hides it
         // for info items.
         if(fromMap){
            cmdMap.setVisibility(View.GONE);
            Button cmdDirections = (Button)layout.findViewById(getResourceID(activity,"cmdDirections","id"));
            cmdDirections.setTag(bidness);
            cmdDirections.setVisibility(View.VISIBLE);
            cmdDirections.setOnClickListener(infoBox_Directions);
         }else{
            cmdMap.setOnClickListener(infoBox_Map);
            if(bidness.get_latitude()==-1 && bidness.get_longitude() == -1){
               if(bidness.getAddress(",").equals("")){
                  cmdMap.setEnabled(false);
               }
            }else if(bidness.get_latitude()==0 && bidness.get_longitude() == 0){
               if(bidness.getAddress(",").equals("")){
                  cmdMap.setEnabled(false);
                  cmdMap.setVisibility(View.GONE);
               }else{
                  if(bidness.get_isInfo()){
                     cmdMap.setEnabled(false);
                     cmdMap.setVisibility(View.GONE);
                  }
               }
            }
         }

         _infoBox.show();
      }
   }

   /**
    * Ends the item's timed FlurryAgent event and dismisses the current info box; with no box only
    * the event is ended.
    */
   private static View.OnClickListener infoBox_Close = new View.OnClickListener() {
      public void onClick(View v) {
         FlurryAgent.endTimedEvent(currentFlurryID);
         if(_infoBox!=null){
            if(Sounds){
               Vib.vibrate(40); 
            }
            _infoBox.dismiss();
         }
      }
   };

/**
 * Opens MapClass for the item in the view tag, with type "info" and town -1. The network check
 * runs before CurrentTownItem is set and the box dismissed, so when offline the box stays open.
 */
public static View.OnClickListener infoBox_Map = new View.OnClickListener() {
      
      public void onClick(View v) {
         if(Sounds){
            Vib.vibrate(40);   
         }   
         FlurryAgent.endTimedEvent(currentFlurryID);
         Activity parent = (Activity) v.getContext();
         
         if(!amIOnline(parent)){
            requestNetwork(parent,false);
            return;
         }
         
         CurrentTownItem = (clsTownItem)v.getTag();
         if(_infoBox!=null){
            _infoBox.dismiss();
         }   
         Intent which = new Intent(parent,MapClass);
         Bundle bundle = new Bundle();
         bundle.putString("type","info");
         bundle.putInt("town",-1);
         which.putExtras(bundle);
         parent.startActivity(which);   
      }
   };
   
   /**
    * Starts a directions request from the current location to the tagged item, dismissing the box
    * first, even when offline. Order matters: the endpoints, the overlay clean-up, the progress
    * dialog and _currentActivity must all be in place before startThread(1), because the worker
    * and tHandler read those statics.
    */
   public static View.OnClickListener infoBox_Directions = new View.OnClickListener() {
      public void onClick(View v) {
         if(Sounds){
            Vib.vibrate(40);   
         }   
         FlurryAgent.endTimedEvent(currentFlurryID);
        
         if(_infoBox!=null){
            _infoBox.dismiss();
         }   
        
         Activity parent = (Activity) v.getContext();
         
         if(!amIOnline(parent)){
            requestNetwork(parent,false);
            return;
         }
        
         clsTownItem townItem = (clsTownItem)v.getTag();
         
         if(clsGeoStuff.MyLocation!=null){
            // Location degrees are scaled by 1E6 to match GeoPoint, the same unit decodePoly
            // produces.
            int fromLat = (int)(clsGeoStuff.MyLocation.getLatitude() * 1E6);
            int fromLng = (int)(clsGeoStuff.MyLocation.getLongitude() * 1E6);
            _currentFromPoint = new GeoPoint(fromLat, fromLng);
            
            int toLat = (int)(townItem.get_latitude() * 1E6);
            int toLng = (int)(townItem.get_longitude() * 1E6);
            _currentToPoint = new GeoPoint(toLat, toLng);
            
            // Old route segments come off the map and are dropped so the new route is not drawn
            // over them.
            if(DirectionOverlays!=null){
               clsGeoStuff.mapView.getOverlays().removeAll(DirectionOverlays);
               DirectionOverlays.clear();
               DirectionOverlays = null;
            }
            
            // Dismissed by tHandler once the route arrives.
            _dlgProg =  ProgressDialog.show(parent,"", "One moment please...",true);
            _currentActivity = parent;
            startThread(1);
            
         }else{
            showLocationUnavailable(parent);
         }
      }
   };

   /**
    * Asks the running clsUpdater to cancel; when no updater is set, only the vibration happens.
    */
   static View.OnClickListener cancelUpdate_Click = new View.OnClickListener() {
      public void onClick(View v) {
         Vib.vibrate(40);
         if(_updater!=null){
            _updater.cancelMe();
         }
      }      
   };
   
   /**
    * Creates a device contact from CurrentTownItem in one ContactsContract batch. The batch holds
    * a raw contact with null account type and name, then work phone, mobile, email, web site,
    * postal address and company rows, plus a photo row when an image could be loaded. It is
    * applied through clsGeoStuff.ctx's content resolver, and the outcome is reported to parent in
    * a dialog. CurrentTownItem must be set first, and each data row is inserted even when its
    * value is empty.
    */
   public static void addContact(Activity parent){
      FlurryAgent.endTimedEvent(currentFlurryID);
      String szCompany; 
      String szPhone;
      String szMobile;
      String szEmail;
      String szWeb;
      
      Bitmap itemImage = null;
      ByteArrayOutputStream iStream = null;
      
      szPhone = CurrentTownItem.get_phone();
      szMobile = CurrentTownItem.get_mobile();
      szCompany = CurrentTownItem.get_name();
      szEmail = CurrentTownItem.get_email();
      szWeb = CurrentTownItem.get_web();
      
      // Same image lookup as the info boxes, bundled drawable first and then the .jpg under
      // dataPath; the photo row is only added if decoding produced a bitmap.
      if(!CurrentTownItem.get_imageName().equals("")){
         int rID = getResourceID(parent,CurrentTownItem.get_imageName(),"drawable");
         if(rID == 0){
            String filePath = dataPath + CurrentTownItem.get_imageName() + ".jpg";
            File docFile = new File(filePath);
            if (docFile.exists()) {
               itemImage = BitmapFactory.decodeFile(filePath);
            }
         }else{
            itemImage = BitmapFactory.decodeResource(parent.getResources(),rID); 
         }
         iStream = new ByteArrayOutputStream();
         if(itemImage!=null){
            // JPEG at quality 100 gives the bytes stored in the Photo row.
            itemImage.compress(Bitmap.CompressFormat.JPEG, 100, iStream);
         }
      }
  
      //ask the contact provider to create a new contact
      ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
      // Index of the raw contact insert within the batch (0 here); every data row back-references
      // it so the provider fills in the new raw contact id.
      int opSize = ops.size();
      ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
          .withValue(RawContacts.ACCOUNT_TYPE, null)
          .withValue(RawContacts.ACCOUNT_NAME, null)
          .build());
      // adding Phone
      ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
          .withValueBackReference(Phone.RAW_CONTACT_ID, opSize)
          .withValue(Data.MIMETYPE,Phone.CONTENT_ITEM_TYPE)
          .withValue(Phone.NUMBER, szPhone)
          .withValue(Phone.TYPE, Phone.TYPE_WORK)
          .build());
      
      //adding mobile
      ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValueBackReference(Phone.RAW_CONTACT_ID, opSize)
            .withValue(Data.MIMETYPE,Phone.CONTENT_ITEM_TYPE)
            .withValue(Phone.NUMBER, szMobile)
            .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
            .build());
      
   // adding email
      ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
          .withValueBackReference(Email.RAW_CONTACT_ID, opSize)
          .withValue(Data.MIMETYPE,Email.CONTENT_ITEM_TYPE)
          .withValue(Email.DATA, szEmail)
          .withValue(Email.TYPE, Email.TYPE_WORK)
          .build());
      
   // adding web
      ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValueBackReference(Website.RAW_CONTACT_ID, opSize)
            .withValue(Data.MIMETYPE,Website.CONTENT_ITEM_TYPE)
            .withValue(Website.URL, szWeb)
            .withValue(Website.TYPE, Website.TYPE_WORK)
            .build());
       
      //adding full address
      String szFullAddr = CurrentTownItem.getAddress(", ");  
      ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValueBackReference(StructuredPostal.RAW_CONTACT_ID, opSize)
            .withValue(Data.MIMETYPE,StructuredPostal.CONTENT_ITEM_TYPE)
            .withValue(StructuredPostal.FORMATTED_ADDRESS, szFullAddr)
            .withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK)
            .withValue(StructuredPostal.STREET, CurrentTownItem.getTopAddressBit())  
            .withValue(StructuredPostal.CITY, CurrentTownItem.get_town())
            .withValue(StructuredPostal.REGION, CurrentTownItem.get_county())
            .withValue(StructuredPostal.POSTCODE, CurrentTownItem.get_postCode())
            .withValue(StructuredPostal.COUNTRY, CurrentTownItem.get_country())
            .build());
      
      //adding business name to contact list
      ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValueBackReference(Organization.RAW_CONTACT_ID, opSize)
            .withValue(Data.MIMETYPE,Organization.CONTENT_ITEM_TYPE)
            .withValue(Organization.COMPANY, szCompany)
            .withValue(Organization.TYPE, Organization.TYPE_WORK)
            .build());
      
     //did we get an image?
      if(itemImage!=null)
      {
         //adding photo
         ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
               .withValueBackReference(Photo.RAW_CONTACT_ID, opSize)
               .withValue(Data.MIMETYPE,Photo.CONTENT_ITEM_TYPE)
               .withValue(Photo.PHOTO, iStream.toByteArray())
               .build());
      }
      

      Uri newContactUri = null;
      try {
         // applyBatch runs the operations in order, so res[0] belongs to the raw contact insert
         // and its uri identifies the new contact.
         ContentProviderResult [] res = clsGeoStuff.ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
         if(res != null && res[0] != null)
         {
            newContactUri = res[0].uri;
            Log.d("Jobby","URI added contact:"+newContactUri);
         }
         else
         {
            Log.e("Jobby","Contact not added.");
         }
      } catch (RemoteException e) {
        Log.e("Jobby","Error (1) adding contact.");
        newContactUri = null;
      } catch (OperationApplicationException e) {
        Log.e("Jobby","Error (2) adding contact.");
        newContactUri = null;
      }
      Log.d("Jobby","Contact added to system contacts.");
      
      // A null uri, from either a missing result or an exception, selects the error message.
      if(newContactUri==null){
         showOKMessage(parent,"Error Adding Contact","Sorry but I was unable to add this item to your contact list.\n\nIf this problem persists, please contact support@helpdesk.example for assistance.",null);
      }else{
         showOKMessage(parent,"Success","This item has been added to your Contact List.",null);
      }
   }
   
   /**
    * Add Contact handler; showInfoBox attaches it only when the item has some contact detail.
    */
   public static View.OnClickListener infoBox_AddContact = new clsAddContactClick(); 
   
   /**
    * Opens the item's Facebook address through showWebPage after the network check; the item
    * becomes CurrentTownItem and the info box closes.
    */
   public static View.OnClickListener infoBox_ShowFacebook = new View.OnClickListener() {
      public void onClick(View v) {
         if(Sounds){
            Vib.vibrate(40);   
         }   
         FlurryAgent.endTimedEvent(currentFlurryID);
         
         Activity parent = (Activity) v.getContext();
         
         if(!amIOnline(parent)){
            requestNetwork(parent,false);
            return;
         }
         
         CurrentTownItem = (clsTownItem)v.getTag();
         if(_infoBox!=null){
            _infoBox.dismiss();
         }   
         showWebPage(parent,CurrentTownItem.get_facebook(),"Facebook");
      }      
   };
   
   /**
    * Same flow as the Facebook button, using the item's Twitter address.
    */
   public static View.OnClickListener infoBox_ShowTwitter = new View.OnClickListener() {
      public void onClick(View v) {
         if(Sounds){
            Vib.vibrate(40);   
         }   
         FlurryAgent.endTimedEvent(currentFlurryID);
         
         Activity parent = (Activity) v.getContext();
         
         if(!amIOnline(parent)){
            requestNetwork(parent,false);
            return;
         }
         
         CurrentTownItem = (clsTownItem)v.getTag();
         if(_infoBox!=null){
            _infoBox.dismiss();
         }   
         showWebPage(parent,CurrentTownItem.get_twitter(),"Twitter");
      }      
   };
   
   /**
    * Needs both the GPS and network location providers enabled; otherwise it asks clsGeoStuff to
    * prompt for location settings. With both enabled and a network, it sets CurrentTownItem and
    * hands off to clsTwitterLoc with the preferences captured by showInfoBox.
    */
   public static View.OnClickListener infoBox_SocialTweetLocation = new View.OnClickListener() {
      public void onClick(View v) {
         if(Sounds){
            Vib.vibrate(40);   
         }   
         FlurryAgent.endTimedEvent(currentFlurryID);
         
         Activity parent = (Activity) v.getContext();
         
         LocationManager lm = (LocationManager) parent.getSystemService(Context.LOCATION_SERVICE);

         if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            if(!amIOnline(parent)){
               requestNetwork(parent,true);
               return;
            }
            
            CurrentTownItem = (clsTownItem)v.getTag();
            clsTwitterLoc.tweet(parent,_socialprefs);
         }else{
            clsGeoStuff.requestLocationService(parent);
         }
      }
   };
   
   /**
    * Once online, closes the box and opens the Social activity; the tagged item becomes
    * CurrentTownItem first.
    */
   public static View.OnClickListener infoBox_SocialConnect  = new View.OnClickListener() {
      public void onClick(View v) {
         if(Sounds){
            Vib.vibrate(40);   
         }   
         FlurryAgent.endTimedEvent(currentFlurryID);
        
         Activity parent = (Activity) v.getContext();
  
         if(!amIOnline(parent)){
            requestNetwork(parent,true);
            return;
         }
        
         CurrentTownItem = (clsTownItem)v.getTag();
         if(_infoBox!=null){
            _infoBox.dismiss();
         }   
         Intent connectIntent = new Intent(parent, Social.class);
         parent.startActivity(connectIntent);
      }
   };

   /**
    * Tweets the tagged item through clsTwitter using _socialprefs, leaving the info box open.
    */
   public static View.OnClickListener infoBox_SocialTweet  = new View.OnClickListener() {
      public void onClick(View v) {
        if(Sounds){
           Vib.vibrate(40);   
        }   
        FlurryAgent.endTimedEvent(currentFlurryID);

        Activity parent = (Activity) v.getContext();
        
        if(!amIOnline(parent)){
           requestNetwork(parent,true);
           return;
        }

        CurrentTownItem = (clsTownItem)v.getTag();
        clsTwitter.tweet(parent,_socialprefs,CurrentTownItem);
      }
   };

   /**
    * Same location-provider gate as the tweet-location handler; clsFacebookLoc then publishes the
    * item.
    */
   public static View.OnClickListener infoBox_SocialPostLocation = new View.OnClickListener() {
      public void onClick(View v) {
         if(Sounds){
            Vib.vibrate(40);   
         }   
         FlurryAgent.endTimedEvent(currentFlurryID);
         
         Activity parent = (Activity) v.getContext();
         
         LocationManager lm = (LocationManager) parent.getSystemService(Context.LOCATION_SERVICE);

         if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            if(!amIOnline(parent)){
               requestNetwork(parent,true);
               return;
            }
            
            CurrentTownItem = (clsTownItem)v.getTag();
            clsFacebookLoc.publishStory(CurrentTownItem,parent);
         }else{
            clsGeoStuff.requestLocationService(parent);
         }
      }
   };
   
   /**
    * Publishes the tagged item through clsFacebook, leaving the info box open.
    */
   public static View.OnClickListener infoBox_SocialPost  = new View.OnClickListener() {
      public void onClick(View v) {
        if(Sounds){
           Vib.vibrate(40);   
        }   
        FlurryAgent.endTimedEvent(currentFlurryID);

        Activity parent = (Activity) v.getContext();
        
        if(!amIOnline(parent)){
           requestNetwork(parent,true);
           return;
        }

        CurrentTownItem = (clsTownItem)v.getTag();
        clsFacebook.publishStory(CurrentTownItem,parent);
      }
   };
  
   /**
    * Opens a second dialog at 90% of screen width over the info box, showing the item's full info
    * text with literal backslash-n pairs turned into line breaks and every link type linkified.
    */
   private static View.OnClickListener infoBox_ShowMoreInfo = new View.OnClickListener() {
      public void onClick(View v) {
         if(Sounds){
            Vib.vibrate(40);   
         }   
         Activity parent = (Activity) v.getContext();
         clsTownItem bidness = (clsTownItem)v.getTag();
         _moreInfoBox = new Dialog(parent,getResourceID(parent,"sc_info","style"));
         _moreInfoBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
         int iPadding = (int)(ScreenWidth * 0.1);
         
         LayoutInflater inflater  = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View layout = inflater.inflate(getResourceID(parent,"moreinfobox","layout"),null);
         LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ScreenWidth-iPadding,LayoutParams.MATCH_PARENT);
         _moreInfoBox.setContentView(layout,lp1);
         
         // Found through the dialog, which only works because setContentView has already run.
         TextView txtMore = (TextView)_moreInfoBox.findViewById(getResourceID(parent,"txtMore","id"));
         SpannableString spanSource = SpannableString.valueOf(bidness.get_infoString().replace("\\n", "\n"));
         Linkify.addLinks(spanSource, Linkify.ALL);
         
         txtMore.setText(spanSource);
         txtMore.setMovementMethod(LinkMovementMethod.getInstance());
  
         ImageButton cmdClose = (ImageButton)layout.findViewById(getResourceID(parent,"cmd_MIB_Close","id"));
         cmdClose.setOnClickListener(moreInfoBox_Close);
         
         _moreInfoBox.show();
      }
   };
   
   /**
    * Closes only the more-info dialog; the info box beneath stays open.
    */
   private static View.OnClickListener moreInfoBox_Close = new View.OnClickListener() {
      public void onClick(View v) {
         if(_moreInfoBox!=null){
            if(Sounds){
               Vib.vibrate(40); 
            }
            _moreInfoBox.dismiss();
         }
      }
   };

   /**
    * Closes the full-size image dialog opened by image_click.
    */
   private static View.OnClickListener bigImage_Close = new View.OnClickListener() {
      public void onClick(View v) {
         if(_bigImage!=null){
            if(Sounds){
               Vib.vibrate(40); 
            }
            _bigImage.dismiss();
         }
      }
   };
   
   /**
    * Shows a text-only item box built from the textbox layout: image, underlined name, linkified
    * info text, favourites and close buttons, and map buttons when the item has coordinates. With
    * AIView on it calls showInfoBox instead, which then opens AlternateItemView. The box is 85% of
    * screen width, so 480 px gives 408.
    */
   public static void showTextDialog(final Activity activity, clsTownItem bidness, boolean fromMap){  
      Boolean AIView = clsShared.AIView;
      if(AIView){
         showInfoBox(activity,bidness,fromMap);
      }else{
         addFlurryBidnessEvent(bidness);
         
         _infoBox = new Dialog(activity,getResourceID(activity,"sc_dialog","style"));
         _infoBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
         int iPadding = (int)(ScreenWidth * 0.15);

         LayoutInflater inflater  = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         
         final View rootLayout = inflater.inflate(getResourceID(activity,"textbox","layout"),(ViewGroup)activity.findViewById(getResourceID(activity,"lbRoot","id")));
         FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ScreenWidth-iPadding,LayoutParams.WRAP_CONTENT);
         
         _infoBox.setContentView(rootLayout,lp);
         
         ImageView imgView = (ImageView)rootLayout.findViewById(getResourceID(activity,"lbImage","id"));
         if(!bidness.get_imageName().equals("")){
           int rID = getResourceID(activity,bidness.get_imageName(),"drawable");
            if(rID == 0){
               String filePath = dataPath + bidness.get_imageName() + ".jpg";
               File documentFile = new File(filePath);
               if (documentFile.exists()) {
                  Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                  imgView.setImageBitmap(bitmap);
                  imgView.setTag(bitmap);   
               }  
            }else{
               imgView.setImageResource(rID);
               imgView.setTag(rID);
            }
            imgView.setOnClickListener(image_click); 
            imgView.setVisibility(View.VISIBLE);
         }else{
            imgView.setVisibility(View.GONE);
         }

         TextView lblName = (TextView)_infoBox.findViewById(getResourceID(activity,"lblName","id"));
         SpannableString uStr = new SpannableString(bidness.get_name()); 
         uStr.setSpan(new UnderlineSpan(), 0, uStr.length(), 0); 
         lblName.setText(uStr);
            
         TextView tv = (TextView)_infoBox.findViewById(getResourceID(activity,"lblTBInfo","id"));
         String strSource = bidness.get_infoString();
         SpannableString spanSource = SpannableString.valueOf(strSource.replace("\\n", "\n"));
         Linkify.addLinks(spanSource, Linkify.ALL);
         tv.setText(spanSource);
         tv.setMovementMethod(LinkMovementMethod.getInstance());
         
         ImageButton cmdFavorites =(ImageButton)_infoBox.findViewById(getResourceID(activity,"cmd_Favorites","id"));
         cmdFavorites.setTag(bidness);
         cmdFavorites.setOnClickListener(favs_clicked);
         
         ImageButton cmdClose = (ImageButton)_infoBox.findViewById(getResourceID(activity,"cmd_TB_Close","id"));
         cmdClose.setOnClickListener(infoBox_Close);
         
         // (-1,-1) means no coordinates, so the map row stays hidden; any other value, including
         // (0,0), shows it.
         if((bidness.get_latitude()==-1) && (bidness.get_longitude() == -1)){
            //nothing
         }else{
            LinearLayout llMapBits = (LinearLayout)_infoBox.findViewById(getResourceID(activity,"llMapBits","id"));
            llMapBits.setVisibility(View.VISIBLE);
            Button cmdMap = (Button)_infoBox.findViewById(getResourceID(activity,"cmdShowOnMap","id"));
            cmdMap.setTag(bidness);
            if(fromMap){
               cmdMap.setVisibility(View.GONE);
               Button cmdDirections = (Button)_infoBox.findViewById(getResourceID(activity,"cmdDirections","id"));
               cmdDirections.setTag(bidness);
               cmdDirections.setVisibility(View.VISIBLE);
               cmdDirections.setOnClickListener(infoBox_Directions);
            }else{
               cmdMap.setOnClickListener(infoBox_Map);
            }
         }
         
         // The box height is only known after layout, so a global layout listener reads it. It
         // caps the box at 75% of screen height (800 px allows 600) and sets the width to 85%
         // again. The listener stays registered, so it reapplies this on every later layout pass.
         ViewTreeObserver observer = rootLayout.getViewTreeObserver(); 
         observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
                 @Override 
                 public void onGlobalLayout() { 
            
                    int myHeight=rootLayout.getHeight();
                    
                    Log.d("Jobby",rootLayout.toString());
                    
                    if (myHeight > 0){
                       //cap the height at 75% of the screen height
                       myHeight = Math.min(myHeight,ScreenHeight-(int)(ScreenHeight *0.25));
                       int myWidth = ScreenWidth-(int)(ScreenWidth * 0.15);
                       
                       FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(myWidth,myHeight);
                       rootLayout.setLayoutParams(lp);
                    } 
                 } 
              }); 
         
         _infoBox.show();
      }
   }
   
   /**
    * Drops the references to the current job only; a running thread is not interrupted and still
    * completes and posts its message.
    */
   private static void killThread(){
      _thread=null;
      _threadHelper = null;
   }
   
   /**
    * Replaces the current job with a threadHelper for the given job code (1 for directions, 2 for
    * special offers) on a new thread. Callers must set the statics the job reads before calling.
    */
   private static void startThread(int when){
      killThread();
      _threadHelper = new threadHelper(when);
      _thread = new Thread(_threadHelper);
      _thread.start();
   }
   
   /**
    * Searches source from startIndex for the first item findInItem accepts and returns its index,
    * or -1. Passing the last hit plus one continues the search. For a map only the index is
    * returned; for the list view the item's table is also expanded and marked selected, and a
    * scroll to it is posted.
    */
   public static int findInList(ArrayList<clsTownItem> source, int startIndex, String toSearch,final exScrollView sView,boolean isMap){
      clsTownItem bidness;
      int retVal=-1;
      for(int i=startIndex; i<source.size();i++){
         bidness=source.get(i);
         if(findInItem(bidness,toSearch)){
            if(isMap){
               retVal=i;
               break;
            }else{
               final exTableLayout tl = bidness.get_tableParent();
               if(tl.get_parent()!=null){
                  tl.get_parent().set_isExpanded(true);    
               }
               tl.set_isSelectedLoc(true);
               // Delayed 100 ms so the expanded table is laid out before its visible position is
               // measured; the scroll stops 20 px above the row's top.
               new Handler().postDelayed(new Runnable(){
                  @Override
                  public void run(){
                     Rect rct = new Rect();
                     Point pnt= new Point();
                     sView.getChildVisibleRect(tl,rct,pnt);
                     sView.smoothScrollBy(0,pnt.y-20);
                  }
               },100);
               
               retVal=i;
               break;
            }
         }
      }
      return retVal;
   }
   
   /**
    * Case-insensitive substring test over name, category, info text and tags; an empty search
    * string matches every item, because every string contains it.
    */
   public static boolean findInItem(clsTownItem item,String searchString){
      return (item.get_name().toLowerCase().contains(searchString.toLowerCase()) ||
              item.get_categoryName().toLowerCase().contains(searchString.toLowerCase()) ||
              item.get_infoString().toLowerCase().contains(searchString.toLowerCase()) ||
              item.get_tags().toLowerCase().contains(searchString.toLowerCase()));
   }
   
   /**
    * Adds the disclaimer view to parent unless it was already accepted; ignoreSettings forces it.
    * The Continue button's tag holds "dis" or "en", and the check box flips seenDisclaimer and
    * that tag together. Continue with "en" saves seenDisclaimer under SeenDisclaimer in the
    * SettingsID preferences and removes the view.
    */
   public static void showDisclaimer(final Activity activity, final ViewGroup parent, boolean ignoreSettings){
      if(!seenDisclaimer || ignoreSettings){
         LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         final LinearLayout llDisclaimer = (LinearLayout)inflater.inflate(clsShared.getResourceID(activity, "disclaimer", "layout"),(ViewGroup)activity.findViewById(clsShared.getResourceID(activity,"viewDisclaimer","id")));
         
         final Button cmdContinue = (Button)llDisclaimer.findViewById(getResourceID(activity,"cmdContinue","id"));
         cmdContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               String tag = (String)cmdContinue.getTag();
               // "dis" means the box is unchecked: only an instruction dialog appears and the view
               // stays.
               if(tag.equals("dis")){
                  clsShared.showOKMessage(activity,"Accept Disclaimer First", "To continue, you must read the disclaimer all the way to the end. Once read, you will find a check box at the end of the text. Check the box to confirm you have read and understand this disclaimer and then press the 'Continue' button.", null);
               }else{
                  clsShared.Vib.vibrate(40); 
                  SharedPreferences sharedPrefs = activity.getSharedPreferences(SettingsID,0);
                  SharedPreferences.Editor prefEditor = sharedPrefs.edit();
                  prefEditor.putBoolean("SeenDisclaimer",seenDisclaimer);
                  prefEditor.commit();
                  
                  parent.removeView(llDisclaimer);
               }
            }
         });
        
         Button cmdCheck = (Button)llDisclaimer.findViewById(getResourceID(activity,"cmdCheck","id"));
         if(seenDisclaimer){
            cmdCheck.setBackgroundResource(getResourceID(activity,"checked","drawable"));
            cmdContinue.setBackgroundResource(getResourceID(activity,"disclaimer_button","drawable")); 
            cmdContinue.setTag("en");
         }
         cmdCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               clsShared.Vib.vibrate(40);
               if(!seenDisclaimer){
                  v.setBackgroundResource(getResourceID(activity,"checked","drawable"));
                  cmdContinue.setBackgroundResource(getResourceID(activity,"disclaimer_button","drawable")); 
                  cmdContinue.setTag("en");
               }else{
                  v.setBackgroundResource(getResourceID(activity,"unchecked","drawable"));
                  cmdContinue.setBackgroundResource(getResourceID(activity,"disclaimer_button_dis","drawable")); 
                  cmdContinue.setTag("dis");
               }
               seenDisclaimer = !seenDisclaimer;
            }
         });
         
         // getResourceID returns 0 when additionalDisclaimer is not defined and getString(0) then
         // throws; the empty catch absorbs that, so the optional text is simply skipped.
         try{
            String additional = activity.getString(getResourceID(activity,"additionalDisclaimer","string"));
            if(!additional.equals("")){ 
               TextView lblAdditional = (TextView)llDisclaimer.findViewById(getResourceID(activity,"lblAdditional","id"));
               lblAdditional.setText(additional);
               lblAdditional.setVisibility(View.VISIBLE);
            }
         }catch(Exception ex){}
         
         parent.addView(llDisclaimer);
      }
   }
   
   /**
    * Rebuilds consumer from its stored string; an empty or missing value leaves the current
    * consumer as it is rather than clearing it.
    */
   public static void refreshConsumer(SharedPreferences prefs){
      String strConsumer = prefs.getString("consumer","");
      if(!strConsumer.equals("")){
         consumer = new clsConsumer(strConsumer);
      }
   }
   
   /**
    * Stores consumer.toString() under "consumer" in the SettingsID preferences, the form
    * refreshConsumer reads back; consumer must not be null.
    */
   public static void saveConsumer(Activity activity){
      SharedPreferences sharedPrefs = activity.getSharedPreferences(SettingsID,0);
      SharedPreferences.Editor prefEditor = sharedPrefs.edit();
      prefEditor.putString("consumer",consumer.toString());
      prefEditor.commit();
   }
   
   /**
    * Shows a full-screen registration prompt only when registration is required, no consumer
    * exists, and either a voucher asked for it or the user has not declined before. The voucher
    * case uses a second background. Register Now opens the Register activity; Register Later
    * records the refusal in memory and in preferences.
    */
   public static void showRegister(final Activity parent,final boolean fromVoucher){
      if(requireRegister){
         if(!hasRegistered()){
            if(fromVoucher || !declinedRegister){
               _registerBox = new Dialog(parent,getResourceID(parent,"dlg_register","style"));
               _registerBox.requestWindowFeature(Window.FEATURE_NO_TITLE);

               LayoutInflater inflater  = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               View layout;
               
               // The voucher layout serves both paths; only the background differs.
               layout = inflater.inflate(getResourceID(parent,"registerbox_voucher","layout"),null);   
               
               LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ScreenWidth,ScreenHeight);
               _registerBox.setContentView(layout,lp);

               LinearLayout lbRegisterRoot = (LinearLayout)layout.findViewById(getResourceID(parent, "lbRegisterRoot", "id"));
               if(fromVoucher){
                  lbRegisterRoot.setBackgroundResource(getResourceID(parent, "register_dlg_two", "drawable"));
               }
               
               ImageButton cmdRegister = (ImageButton)layout.findViewById(getResourceID(parent, "cmdRegisterNow", "id"));
               cmdRegister.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                     if(Sounds){
                        Vib.vibrate(40);
                     }
                 
                     Intent which = new Intent(parent,Register.class);
                     parent.startActivity(which);
                     
                     _registerBox.dismiss();
                  }
               });
               
               ImageButton cmdRegisterLater = (ImageButton)layout.findViewById(getResourceID(parent, "cmdRegisterLater", "id"));
               cmdRegisterLater.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                     if(Sounds){
                        Vib.vibrate(40);
                     }
                     
                     SharedPreferences sharedPrefs = parent.getSharedPreferences(SettingsID,0);
                     SharedPreferences.Editor prefEditor = sharedPrefs.edit();
                     // Persisted as DeclinedRegister so the choice survives restarts, and mirrored
                     // in declinedRegister for this run.
                     prefEditor.putBoolean("DeclinedRegister",true);
                     prefEditor.commit();
                     declinedRegister = true;
                     
                     _registerBox.dismiss();
                     // Voucher requests ignore declinedRegister, so the note about being asked
                     // again is shown only outside that path.
                     if(!fromVoucher){
                        clsShared.showOKMessage(parent,"Register","You will only be prompted to register again if/when you attempt to use a feature in this app that requires registration.",null);
                     }
                     
                     
                  }
               });
               
               _registerBox.show();   
            }
         }
      }
   }
   
   public static boolean hasRegistered(){
      return consumer!=null;
   }
   
   /**
    * Syncs the registered consumer with the web service through wsAdapter. Without a guid it posts
    * the consumer, stores the returned guid and saves. With a guid and requiresupdate set, it
    * sends an update and clears the flag only when the reply does not start with ERROR. These are
    * blocking network calls, so it must run off the UI thread, as it does on startPolingTimer's
    * timer thread.
    */
   public static void postConsumer(Activity activity){
      if(requireRegister){
         if(hasRegistered()){
            if(!consumer.has_guid()){
               wsAdapter ws = new wsAdapter();
               String guid = ws.postConsumer();
               consumer.set_guid(guid);
               consumer.requiresupdate=false;
               
               saveConsumer(activity);
            }else{
               if(consumer.requiresupdate){
                  wsAdapter ws = new wsAdapter();
                  String guid = ws.updateConsumer();
                  if(!guid.startsWith("ERROR")){
                     consumer.requiresupdate=false;
                     saveConsumer(activity);
                  }
                  
               }
            }
         }
      }
   }
   
   /**
    * Starts a timed FlurryAgent event named after the item's section, with name and category as
    * parameters. Sections 1 to 4, 6 and 7 have names; any other section keeps whatever
    * currentFlurryID held before, so the event reuses the previous name, and that value is null
    * before any name has been set.
    */
   public static void addFlurryBidnessEvent(clsTownItem bidness){
      Map<String, String> params = new HashMap<String, String>();
      params.put("Name", bidness.get_name());
      params.put("Category", bidness.get_categoryName());
      switch(bidness.get_sectionID()){
         case 1:
            currentFlurryID = "About";
            break;
         case 2:
            currentFlurryID = "Food & Leisure";
            break;
         case 3:
            currentFlurryID = "Services";
            break;
         case 4:
            currentFlurryID = "Shops";
            break;
         case 6:
            currentFlurryID = "Travel & Accommodation";
            break;   
         case 7:
            currentFlurryID = "Hair & Beauty";
            break;   
         default:
            break;   
      }
      FlurryAgent.logEvent(currentFlurryID,params, true);
   }
   
   /**
    * Same scheme for vouchers, with business, offer and code parameters, but only sections 2, 3, 4
    * and 6 have names; others keep the previous currentFlurryID.
    */
   public static void addFlurryVoucherEvent(clsVoucher voucher){
      Map<String, String> params = new HashMap<String, String>();
      params.put("Business Name", voucher.get_itemName());
      params.put("Offer",voucher.get_title());
      params.put("Code",voucher.get_code());
      switch(voucher.get_sectionID()){
         case 2:
            currentFlurryID = "Food & Leisure";
            break;
         case 3:
            currentFlurryID = "Services";
            break;
         case 4:
            currentFlurryID = "Shops";
            break;
         case 6:
            currentFlurryID = "Travel & Accommodation";
            break;   
         default:
            break;   
      }
      FlurryAgent.logEvent(currentFlurryID,params, true);
   }
   
   
   /**
    * Uses the app-wide resource strings with no town suffix.
    */
   public static void initSocial(Activity activity){
      initSocial(activity,"");
   }
   
   /**
    * Wires the activity's Twitter, Facebook, local news, weather and tides buttons from string
    * resources. A town abbreviation other than empty or "all" selects suffixed resources, so "abc"
    * reads twitter_abc. An empty resource value hides its button. Each button checks the network
    * before opening its page, and cmdUpdate always gets a clsUpdateClick.
    */
   public static void initSocial(final Activity activity, final String townAbbr){
      String temp;
      Button cmdTwitter = (Button)activity.findViewById(getResourceID(activity,"cmdTwitter","id"));
      if(!townAbbr.equals("") && !townAbbr.equals("all")){
         temp = activity.getString(getResourceID(activity,"twitter_" + townAbbr,"string"));
      }else{
         temp = activity.getString(getResourceID(activity,"twitter","string"));    
      }
      if(!temp.equals("")){
         // Copied to a final local so the listener captures this value while temp is reused for
         // the next button.
         final String s = temp;
         cmdTwitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               if(Sounds){
                  Vib.vibrate(40);   
               }
               
               if(!amIOnline(activity)){
                  requestNetwork(activity,false);
                  return;
               }
               
               showWebPage(activity,s,"Twitter");
            }   
         });
      }else{
         cmdTwitter.setVisibility(View.GONE);
      }
      
      Button cmdFacebook = (Button)activity.findViewById(getResourceID(activity,"cmdFacebook","id"));
      if(!townAbbr.equals("") && !townAbbr.equals("all")){
         temp = activity.getString(getResourceID(activity,"facebook_" + townAbbr,"string"));
      }else{
         temp = activity.getString(getResourceID(activity,"facebook","string"));
      }
      if(!temp.equals("")){
         final String s = temp;
         cmdFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               if(Sounds){
                  Vib.vibrate(40);   
               }
               
               if(!amIOnline(activity)){
                  requestNetwork(activity,false);
                  return;
               }
               
               showWebPage(activity,s,"Facebook");
            }   
         });
      }else{
         cmdFacebook.setVisibility(View.GONE);    
      }
      
      Button cmdLocalNews = (Button)activity.findViewById(getResourceID(activity,"cmdLocal","id"));
      if(!townAbbr.equals("") && !townAbbr.equals("all")){
         temp = activity.getString(getResourceID(activity,"localNews_" + townAbbr,"string"));
      }else{
         temp = activity.getString(getResourceID(activity,"localNews","string"));
      }
      if(!temp.equals("")){
         final String s = temp;
         cmdLocalNews.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               if(Sounds){
                  Vib.vibrate(40);   
               }
               
               if(!amIOnline(activity)){
                  requestNetwork(activity,false);
                  return;
               }
               
               showWebPage(activity,s,"Regional News");
            }   
         });
      }else{
         cmdLocalNews.setVisibility(View.GONE);    
      }
      
      
      Button cmdWeather = (Button)activity.findViewById(getResourceID(activity,"cmdWeather","id"));
      if(!townAbbr.equals("") && !townAbbr.equals("all")){
         temp = activity.getString(getResourceID(activity,"weather_" + townAbbr,"string"));
      }else{
         temp = activity.getString(getResourceID(activity,"weather","string")); 
      }
      if(!temp.equals("")){
         final String s = temp;
         cmdWeather .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               if(Sounds){
                  Vib.vibrate(40);   
               }
               
               if(!amIOnline(activity)){
                  requestNetwork(activity,false);
                  return;
               }
               
               showWebPage(activity,s,"Local Weather");
            }   
         });
      }else{
         cmdWeather.setVisibility(View.GONE);    
      }
      
      Button cmdTides = (Button)activity.findViewById(getResourceID(activity,"cmdTides","id"));
      if(!townAbbr.equals("") && !townAbbr.equals("all")){
         temp = activity.getString(getResourceID(activity,"tides_" + townAbbr,"string"));
      }else{
         temp = activity.getString(getResourceID(activity,"tides","string")); 
      }
      // For tides the resource only decides visibility; the Tides activity receives the town
      // abbreviation, not the resource text.
      if(!temp.equals("")){
         cmdTides.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               if(Sounds){
                  Vib.vibrate(40);   
               }
               if(!amIOnline(activity)){
                  requestNetwork(activity,false);
                  return;
               }
               Intent tides = new Intent(activity, Tides.class);
               tides.setAction("com.telralor.town");
               tides.putExtra("com.telralor.town", townAbbr);
               activity.startActivity(tides);
            }   
         });
      }else{
         cmdTides.setVisibility(View.GONE);    
      }
      
      Button cmdUpdate = (Button)activity.findViewById(getResourceID(activity,"cmdUpdate","id"));
      cmdUpdate.setOnClickListener(new clsUpdateClick(activity));
   }
   
   /**
    * Dismisses and clears the shared progress dialog; calling it with none open does nothing.
    */
   static void endUpdate(){
      if(_dlgProg!=null){
         _dlgProg.dismiss();
         _dlgProg=null;
      }  
   }
   
   public static void initToolbar(final Activity activity){
      initToolbar(activity, -1);
   }
   /**
    * Wires the Favourites button. With no favourites it says so. With a positive townID it opens
    * Favourites only if at least one favourite has that app id; the default -1 skips this filter.
    * The town id goes to Favourites as an extra.
    */
   public static void initToolbar(final Activity activity, final int townID){
      Button cmdFavorites = (Button)activity.findViewById(getResourceID(activity,"cmdFavorites","id"));
      cmdFavorites.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            if(Sounds){
               Vib.vibrate(40);   
            }   
            if(clsShared.myFavourites.size()==0){
               clsShared.showOKMessage(activity,"No Favourites","You have not added any Favourites yet.",null);
            }else{
               boolean go =true;
               if(townID>0){
                  go = false;
                  for(clsFavItem favItem:myFavourites){
                     if(favItem.get_appID()==townID){
                        go = true;
                        break;
                     }
                  }
               }
               if(go){
                  Intent which = new Intent(activity,Favourites.class);
                  which.setAction("com.telralor.town");
                  which.putExtra("com.telralor.town", townID);
                  activity.startActivity(which);         
               }else{
                  clsShared.showOKMessage(activity,"No Favourites","You have not added any Favourites for this town yet.",null);
               }
            }
         }      
      });
   }
   
   /**
    * Replaces myFavourites with the entries stored as one comma-separated string; clsFavItem
    * parses each part, so an entry's own text cannot contain a comma. A missing or empty
    * preference gives an empty list.
    */
   public static void refreshFavourites(SharedPreferences prefs){
      myFavourites.clear();
      String favs = prefs.getString("favourites","");
      if(!favs.equals("")){
         for(String strFavItem:favs.split(",")){
            clsFavItem favItem = new clsFavItem(strFavItem);
            myFavourites.add(favItem);
         }
      }
   }
   
   /**
    * Joins each favourite's toString with commas and drops the trailing one, so items "a" and "b"
    * are stored as "a,b"; an empty list stores "", which refreshFavourites reads back as no
    * favourites.
    */
   public static void saveFavourites(Activity activity){
      String favs="";
      if(myFavourites.size()!=0){
         for(clsFavItem fav:myFavourites){
            favs = favs + fav.toString()+",";   
         }
         favs = favs.substring(0,favs.length()-1);
      }
      SharedPreferences sharedPrefs = activity.getSharedPreferences(SettingsID,0);
      SharedPreferences.Editor prefEditor = sharedPrefs.edit();
      prefEditor.putString("favourites",favs);
      prefEditor.commit();
   }
   
   /**
    * Adds the tagged item's favourite unless an equal one exists, then confirms and saves; the
    * confirmation and save happen for a duplicate too.
    */
   private static View.OnClickListener favs_clicked = new View.OnClickListener() {
      public void onClick(View v) {
         if(Sounds){
            Vib.vibrate(40); 
         }
         clsTownItem ti = (clsTownItem)v.getTag();
         clsFavItem favItem = ti.getFavItem();
         if(!favExists(favItem)){
            myFavourites.add(favItem);
         }
         showOKMessage((Activity)v.getContext(),"Added to Favourites","This item has been added to your favourites list.\n\nYou can view your favourites by clicking on the 'Favourites' button on the home screen.",null);
         saveFavourites((Activity)v.getContext());
      }
   };
   
   /**
    * Equality is by toString, the same form that is stored.
    */
   public static boolean favExists(clsFavItem source){
      for(clsFavItem fav:myFavourites){
         if(fav.toString().equals(source.toString())){
            return true;
         }
      }
      return false;
   }
   
   /**
    * Removes only the first entry whose toString matches; nothing happens when none does.
    */
   public static void removeFavItem(clsFavItem source){
      int index=-1;
      for(int i=0;i<myFavourites.size();i++){
         clsFavItem fav = myFavourites.get(i);
         if(fav.toString().equals(source.toString())){
            index = i;
            break;
         }
      }
      if(index!=-1){
         myFavourites.remove(index);
      }
   }
   
   /**
    * Loads each named asset, scales it to a third of the screen width less fixed margins while
    * keeping its aspect ratio, and stores it with its description in galleryItems. descriptions
    * must be at least as long as imageIDs. An asset that fails to open is skipped, and a repeated
    * name overwrites the earlier entry.
    */
   public static void setupGalleryImages(final Activity activity,String[] imageIDs,String[] descriptions) {
      galleryItems = new LinkedHashMap<String,galleryItem>();
      
      int iCount = 0; 

      int width = ScreenWidth;
      // 66 px of margins come off before dividing into three columns: 480 px gives (480-66)/3 =
      // 138.
      width = (width-40-10-4-12)/3;

      while (iCount < imageIDs.length) {
         String iName = imageIDs[iCount];
         try{
            InputStream iStream = activity.getAssets().open(iName);
            Bitmap bmp = BitmapFactory.decodeStream(iStream);
            
            // Height follows the width ratio: a 276x200 image becomes 138x100.
            float ratio = (float)width / (float)bmp.getWidth();
            int height = (int)((float)bmp.getHeight() * ratio);
            bmp = Bitmap.createScaledBitmap(bmp, width, height, false);

            galleryItem gi = new galleryItem(iName,descriptions[iCount],bmp);
            galleryItems.put(iName,gi);
         }catch(IOException ioe){
            ioe.printStackTrace();     
         }   
         iCount = iCount + 1;
      }
   }
   
   /**
    * Opens address in the in-app Web activity, passing it under PackageName + ".url" as both
    * action and extra key, after storing webTitle in currentWebTitle. When WebExt is set, it
    * starts an ACTION_VIEW intent instead.
    */
   public static void showWebPage(Activity activity,String address,String webTitle){
      if(WebExt){
         Intent i = new Intent(Intent.ACTION_VIEW);
         Uri u = Uri.parse("###" +address);
         i.setData(u);
         activity.startActivity(i);
      }else{
         Intent web = new Intent(activity, Web.class);
         web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         web.setAction(PackageName + ".url");   
         web.putExtra(PackageName + ".url", address);
         currentWebTitle = webTitle;
         activity.startActivity(web);
      }
   }
   
   /**
    * Same hand-off for ready-made HTML under the .html action and key; WebExt is not consulted.
    */
   public static void showWebPageHTML(Activity activity,String html,String webTitle){
      Intent web = new Intent(activity, Web.class);
      web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      web.setAction(PackageName + ".html");   
      web.putExtra(PackageName + ".html", html);
      currentWebTitle = webTitle;
      activity.startActivity(web);
   }
   
   /**
    * As showWebPage, except the internal path appends "#desktop" to the address.
    */
   public static void showDesktopWebPage(Activity activity,String address,String webTitle){
      if(WebExt){
         Intent i = new Intent(Intent.ACTION_VIEW);
         Uri u = Uri.parse("###" +address);
         i.setData(u);
         activity.startActivity(i);
      }else{
         Intent web = new Intent(activity, Web.class);
         web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         web.setAction(PackageName + ".url");   
         web.putExtra(PackageName + ".url", address + "#desktop");
         currentWebTitle = webTitle;
         activity.startActivity(web);
      }
   }
   
   /**
    * Looks a resource up by name and type within PackageName; Resources.getIdentifier returns 0
    * when none exists, which callers such as showInfoBox test before falling back to a file.
    */
   public static int getResourceID(Context ctx, String name, String type){
      return ctx.getResources().getIdentifier(name,type,PackageName);
   }
   
   /**
    * Builds and caches the app's external files directory, with a trailing slash, on first use;
    * clsGeoStuff.ctx must be set by then.
    */
   public static String getAppPath(){
      if(_appPath==""){
    	  _appPath = clsGeoStuff.ctx.getExternalFilesDir(null).getPath() + "/";
      }
      return _appPath;
   }
   
   /**
    * Sets phoneModel from the build fields without repeating the maker: a model that already
    * starts with the manufacturer is used alone, otherwise the two are joined. Manufacturer "acme"
    * with model "X1" gives "Acme X1". The prefix check is case-sensitive.
    */
   public static void getPhoneModel(){
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      
      if(model.startsWith(manufacturer)){
         phoneModel = capitalize(model);
      }else{
         phoneModel = capitalize(manufacturer) + " " + model;
      }
   }
   
   /**
    * Upper-cases the first character only; null or empty input gives "".
    */
   private static String capitalize(String s) {
      if (s == null || s.length() == 0) {
          return "";
      }
      char first = s.charAt(0);
      if (Character.isUpperCase(first)) {
          return s;
      } else {
          return Character.toUpperCase(first) + s.substring(1);
      }
  } 
   
   
   /**
    * Records the choice for getPushEnabled and turns push on or off in PushManager straight away.
    */
   public static void setPushEnabled(boolean value){
      isPushEnabled=value;
      if(isPushEnabled){
         PushManager.enablePush();
      }else{
         PushManager.disablePush();    
      }
   }
   
   public static boolean getPushEnabled(){
      return isPushEnabled;
   }
   
   /**
    * Picks text colour and shadow for a label from the numeric Background setting; values without
    * a case, such as 1 or 5, keep the defaults. Background must parse as an integer, or parseInt
    * throws.
    */
   public static void setLabelStyle(TextView source){
      int textColour = DefaultTextColour;
      int textShadowColour = DefaultTextShadowColour;
      float textShadowDepth = DefaultTextShadowDepth;
      
      int bg = Integer.parseInt(clsShared.Background);
      switch(bg){
         case 2:
         case 3:
            textColour = Color.LTGRAY;
            textShadowColour = Color.TRANSPARENT;
            textShadowDepth = 0.0f;
            break;
         case 4:
         case 6:
            textColour = Color.WHITE;
            textShadowColour = Color.TRANSPARENT;
            textShadowDepth = 0.0f;
            break;
         case 7:
            textColour = Color.BLACK;
            textShadowColour = Color.LTGRAY;
            textShadowDepth = 0.0f;
            break;
         case 8:
         case 9:
            textColour = Color.WHITE;
            textShadowColour = Color.BLACK;
            textShadowDepth = 1.0f;
            break;
         case 10:
         case 11:
         case 14:
            textColour = 0xffe5ffff;
            textShadowColour = Color.BLACK;
            textShadowDepth = 1.0f;
            break;   
         case 12:
         case 13:
            textColour = Color.BLACK;
            textShadowColour = Color.WHITE;
            textShadowDepth = 1.0f;
            break; 
         default:
            break;
      }
      source.setTextColor(textColour);
      // The shadow offset is fixed at 1 px right and down, and the radius is the chosen depth; a
      // radius of 0 removes the shadow layer.
      source.setShadowLayer(textShadowDepth,1.0f,1.0f,textShadowColour);
   }
   
   /**
    * Every two minutes, starting two minutes after the call, checks connectivity on the Timer's
    * background thread and syncs the consumer when online. Each call starts another Timer.
    */
   public static void startPolingTimer(final Activity activity){
      new Timer().scheduleAtFixedRate(new TimerTask(){
         @Override
         public void run(){
            if(amIOnline(activity)){
               clsShared.postConsumer(activity);
            }
         }
      },120000,120000);
   }
   
   //pixel to dp conversion
   public static int pxToDp(int px,Context context) {
      // Divides by the physical horizontal dpi over the 160 baseline rather than by the logical
      // density: with xdpi 320, 100 px gives 50.
      DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
      int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
      return dp;
   }
   
   /**
    * Receives worker results. Created without an explicit looper, it is bound to the thread that
    * loads this class, normally the UI thread, so map and dialog updates run there. Only job code
    * 1 is handled: it adds the route overlays to the map, zooms to include both endpoints and
    * dismisses the progress dialog.
    */
   static private Handler tHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         // The job has finished, so its references are dropped before the result is used.
         killThread();
         
         switch (msg.what) {
         case 1:
            @SuppressWarnings("unchecked")
            ArrayList<DirectionsOverlay> temp = (ArrayList<DirectionsOverlay>) msg.obj;
            DirectionOverlays = temp;
            clsGeoStuff.mapView.getOverlays().addAll(temp);
            // Zooms using the endpoints that were stored before the job started.
            clsGeoStuff.zoomToIncludeBoth(_currentFromPoint,_currentToPoint);
            if(_dlgProg!=null){
               _dlgProg.dismiss();   
            }
            break;
         default:
            break;
         }
         
      }
   };
   
   /**
    * Runnable for one background job: code 1 computes directions from the shared endpoint statics,
    * and code 2 fetches special offers through wsAdapter. The result is posted to tHandler with
    * the job code as what.
    */
   private static class threadHelper implements Runnable {
      private int _when;
      
      threadHelper(int when) {
         _when = when;
      }
      
      @Override
      public void run() {
         // A new Message for each run; what carries the job code so tHandler can tell results
         // apart.
         Message msg = new Message();
         msg.what = _when;
   
         switch(_when){
            case 1:
               msg.obj = setDirections(_currentActivity,_currentFromPoint, _currentToPoint, "", "");
               tHandler.sendMessage(msg);
               break;
            case 2:
               wsAdapter ws = new wsAdapter();
               final ArrayList<clsSpecialOffer> specialOffers = ws.getSpecialOffers();
               msg.obj = specialOffers;
               tHandler.sendMessage(msg);
               break;
         }
      }
   }
}

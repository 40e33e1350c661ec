/*
 * Fetches a route between two points from the Google Maps directions web service in the background
 * and hands its points to MapMainv2. The caller passes one map whose five keys, the constants
 * below, give origin, destination and travel mode. A progress dialog shows from onPreExecute until
 * onPostExecute, which then either passes the route to the activity or shows a failure message.
 */
package com.telralor.tga.shared.misc;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;
import com.telralor.tga.shared.activities.MapMainv2;
import com.telralor.tga.shared.classes.clsShared;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class GetDirectionsAsyncTask extends AsyncTask<Map<String, String>, Object, ArrayList<LatLng>> {
	public static final String USER_CURRENT_LAT = "user_current_lat";
	public static final String USER_CURRENT_LONG = "user_current_long";
	public static final String DESTINATION_LAT = "destination_lat";
	public static final String DESTINATION_LONG = "destination_long";
	public static final String DIRECTIONS_MODE = "directions_mode";
	private MapMainv2 activity;
	private ProgressDialog progressDialog;

	public GetDirectionsAsyncTask(MapMainv2 activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, "", "Calculating directions...", true);
	}

	/**************************************************************************
	 * Asks the directions service for the route and decodes its line;
	 * null when there is no route
	 **************************************************************************/
	@Override
	protected ArrayList<LatLng> doInBackground(Map<String, String>... params) {
		Map<String, String> p = params[0];
		// Values go into the query as given, without URL encoding, and a key missing from the map
		// appears as the text null.
		String url = "http://maps.googleapis.com/maps/api/directions/json?origin=" + p.get(USER_CURRENT_LAT) + "," + p.get(USER_CURRENT_LONG)
				+ "&destination=" + p.get(DESTINATION_LAT) + "," + p.get(DESTINATION_LONG) + "&sensor=true&mode=" + p.get(DIRECTIONS_MODE);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			StringBuilder builder = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null)
					builder.append(line);
			} finally {
				connection.disconnect();
			}
			// Only the first route's overview line is used. An answer with no routes throws here
			// and ends as null, like any read or parse error.
			String encoded = new JSONObject(builder.toString()).getJSONArray("routes").getJSONObject(0).getJSONObject("overview_polyline").getString("points");
			ArrayList<LatLng> points = new ArrayList<LatLng>();
			for (GeoPoint gp : clsShared.decodePoly(encoded))
				points.add(new LatLng(gp.getLatitudeE6() / 1E6, gp.getLongitudeE6() / 1E6));
			return points;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(ArrayList<LatLng> result) {
		// Runs on the UI thread, and the dialog is dismissed before either outcome.
		progressDialog.dismiss();
		if (result != null)
			activity.handleGetDirectionsResult(result);
		else
			clsShared.showOKMessage(activity, "Connection Failed", "Sorry but I could not obtain direction information at this time", null);
	}
}

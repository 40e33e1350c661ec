/*
 * Sends this device's push registration id, and a user name, as URL-encoded form POSTs to paths
 * under ElementWavePrefs.SERVER_URL. Each public method names a path and its own fields. post then
 * appends appId, userId and deviceId, taken from preferences and DeviceUuidFactory, and sends the
 * request, only logging failures, so callers never see an error. register and unregister block the
 * calling thread, while deviceRegistration starts its own.
 */
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import ie.DeviceUuidFactory;
import ie.tordenor.ElementWavePrefs;

/** Tells the ElementWave server about this device over HTTP. */
public final class ServerUtilities {
	private static final String TAG = "ServerUtilities";

	public static void register(Context context, String regId) {
		post(context, "/register", "regId=" + encode(regId));
	}

	public static void unregister(Context context, String regId) {
		post(context, "/unregister", "regId=" + encode(regId));
	}

	public static void deviceRegistration(final Context context, final String userName) {
		// the host app calls this from its screens: the request goes off their thread
		new Thread() {
			public void run() {
				post(context, "/device", "regId=" + encode(GCMRegistrar.getRegistrationId(context)) + "&user=" + encode(userName));
			}
		}.start();
	}

	private static String encode(String value) {
		try {
			// Null is sent as an empty value. For example "a b&c" becomes "a+b%26c", so a value
			// cannot split the body into extra fields.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static void post(Context context, String path, String params) {
		final String body = params + "&appId=" + encode(ElementWavePrefs.getPreference(context, "APP_ID"))
				+ "&userId=" + encode(ElementWavePrefs.getPreference(context, "USER_ID"))
				+ "&deviceId=" + encode(new DeviceUuidFactory(context).getDeviceUuid().toString());
		final String url = ElementWavePrefs.SERVER_URL + path;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// Writing the body and then asking for the response code is what sends the request. A
			// non-200 answer is only logged.
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			if (conn.getResponseCode() != 200)
				Log.w(TAG, url + " answered " + conn.getResponseCode());
		} catch (Exception e) {
			Log.w(TAG, "Could not reach " + url + ": " + e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}

/*
 * Stand-in for the GCM client library's GCMRegistrar (Google's device push service, shut
 * down and not rebuilt). register() plays the device service: it makes a registration id
 * and hands it to the app's receiver as a REGISTRATION broadcast, as GCM did.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String PREFERENCES = "com.google.android.gcm";

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0)
			intent.putExtra("error", "INVALID_SENDER");
		else
			intent.putExtra("registration_id", "APA91b" + UUID.randomUUID().toString().replace("-", ""));
		context.sendBroadcast(intent);
	}

	static void setRetryReceiverClassName(String className) {
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
	}
}

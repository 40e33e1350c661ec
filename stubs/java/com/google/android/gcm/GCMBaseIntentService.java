/*
 * Stand-in for the GCM client library's GCMBaseIntentService (Google's device push service,
 * shut down and not rebuilt): turns the REGISTRATION and RECEIVE intents the receiver passes
 * on into the app's onRegistered, onUnregistered, onError and onMessage calls.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (intent.getStringExtra("unregistered") != null) {
				String old = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, old);
			} else if (error != null && !("SERVICE_NOT_AVAILABLE".equals(error) && onRecoverableError(context, error))) {
				onError(context, error);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			// This stub always reports 0 deleted messages, unlike the GCM library, which passes
			// the count from the total_deleted extra.
			if ("deleted_messages".equals(intent.getStringExtra("message_type")))
				onDeletedMessages(context, 0);
			else
				onMessage(context, intent);
		}
	}

	/**
	 * This stub starts the service without the wake lock that the GCM library takes here.
	 */
	static void runIntentInService(Context context, Intent intent, String className) {
		intent.setClassName(context, className);
		context.startService(intent);
	}
}

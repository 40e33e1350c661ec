/*
 * Stand-in for the Facebook Android SDK 3.x Session (sign-in service, not rebuilt).
 * A session opens when the app asks for one and closes when the app logs out; no
 * network is used. Only the members the app calls are here.
 */
package com.facebook;

import android.app.Activity;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private SessionState state = SessionState.CLOSED;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session();
		activeSession.state = SessionState.OPENED;
		if (callback != null)
			callback.call(activeSession, activeSession.state, null);
		return activeSession;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		if (activeSession == this)
			activeSession = null;
	}
}

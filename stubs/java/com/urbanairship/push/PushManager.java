/*
 * Stand-in for Urban Airship's push client (com.urbanairship.push.PushManager), which no
 * registry here serves. The app only switches push on and off; both calls do nothing.
 */
package com.urbanairship.push;

public class PushManager {
	public static void enablePush() {
	}

	public static void disablePush() {
	}
}

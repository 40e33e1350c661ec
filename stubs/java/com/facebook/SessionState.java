/*
 * Stand-in for the Facebook Android SDK 3.x (sign-in service): the states a session passes.
 */
package com.facebook;

public enum SessionState {
	/**
	 * Only two states here; the SDK has seven, including OPENING.
	 */
	OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}

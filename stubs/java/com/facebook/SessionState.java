/*
 * Stand-in for the Facebook Android SDK 3.x SessionState (a sign-in service that can't be had
 * here): the states a stand-in Session goes through.
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}

/*
 * Stand-in for Google Play services' ConnectionResult (a sign-in service that can't be had here):
 * the outcome of a connection, with no resolution to start.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public PendingIntent getResolution() {
		return null;
	}
}

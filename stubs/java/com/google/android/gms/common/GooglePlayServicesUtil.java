/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (a sign-in service that can't be had
 * here): reports the stand-in services present.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}
}

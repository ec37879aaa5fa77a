/*
 * Stand-in for the Facebook Android SDK 3.x internal Utility (a sign-in service that can't be had
 * here): reads the app id from the manifest meta-data com.facebook.sdk.ApplicationId.
 */
package com.facebook.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class Utility {

	private static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

	private Utility() {
	}

	/** The app id, or null when the manifest names none. */
	public static String getMetadataApplicationId(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return ai.metaData != null ? ai.metaData.getString(APPLICATION_ID_PROPERTY) : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}

/*
 * Stand-in for the Play Games sample helper BaseGameUtils (a sign-in helper that can't be had
 * here): a failed sign-in has no resolution to start in the stand-in services, so the player is
 * shown the error in a plain dialog.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class BaseGameUtils {

	private BaseGameUtils() {
	}

	/** Shows the fallback message; returns false, as no resolution was started. */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result, int requestCode, String fallbackErrorMessage) {
		showError(activity, fallbackErrorMessage);
		return false;
	}

	public static void showActivityResultError(Activity activity, int requestCode, int actResp, int errorDescription) {
		showError(activity, activity.getString(errorDescription));
	}

	private static void showError(Activity activity, String message) {
		new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
	}
}

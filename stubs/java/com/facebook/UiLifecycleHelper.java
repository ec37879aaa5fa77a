/*
 * Stand-in for the Facebook Android SDK 3.x UiLifecycleHelper (a sign-in service that can't be
 * had here): while its activity lives, the active session's changes of state also go to the
 * activity's callback, and activity results go to the active session. No native share dialog is
 * ever presented (see FacebookDialog), so no dialog result comes back to the dialog callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private final Activity activity;
	private final Session.StatusCallback callback;
	private Session trackedSession;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		trackActiveSession();
	}

	public void onResume() {
		trackActiveSession();
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		if (trackedSession != null)
			trackedSession.removeCallback(callback);
		trackedSession = null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
		Session session = Session.getActiveSession();
		if (session != null)
			session.onActivityResult(activity, requestCode, resultCode, data);
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
	}

	private void trackActiveSession() {
		Session session = Session.getActiveSession();
		if (callback == null || session == trackedSession)
			return;
		onDestroy();
		if (session != null)
			session.addCallback(callback);
		trackedSession = session;
	}
}

/*
 * Stand-in for the Facebook Android SDK 3.x internal SessionTracker (a sign-in service that can't
 * be had here): holds a session, or follows the active one while it holds none. The app builds it
 * without starting to track, so no change of state is reported to the callback.
 */
package com.facebook.internal;

import android.content.Context;

import com.facebook.Session;

public class SessionTracker {

	private Session session;

	public SessionTracker(Context context, Session.StatusCallback callback, Session session, boolean startTracking) {
		this.session = session;
	}

	public Session getSession() {
		return session != null ? session : Session.getActiveSession();
	}

	public void setSession(Session session) {
		this.session = session;
	}
}

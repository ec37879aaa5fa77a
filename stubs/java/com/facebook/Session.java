/*
 * Stand-in for the Facebook Android SDK 3.x Session (a sign-in service that can't be had here): a
 * session opens at once as for a user who accepts the log-in and every permission asked for,
 * signed in to the stand-in's account (see Graph). Each change of state is reported to the
 * session's callbacks on the main thread, posted through a Handler on the main looper.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.Utility;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static volatile Session activeSession;
	private static int lastToken = 0;

	private final String applicationId;
	private final Set<StatusCallback> callbacks = new CopyOnWriteArraySet<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private volatile SessionState state = SessionState.CREATED;
	private String accessToken;

	Session(Context context, String applicationId) {
		this.applicationId = applicationId != null ? applicationId : Utility.getMetadataApplicationId(context);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		return openActiveSession(activity, allowLoginUI, null, callback);
	}

	/** Makes a new session active and opens it. No token is kept between runs, so without the log-in nothing opens. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
		if (!allowLoginUI)
			return null;
		Session session = new Session(activity, null);
		setActiveSession(session);
		if (callback != null)
			session.addCallback(callback);
		session.open(permissions);
		return session;
	}

	public final void openForRead(OpenRequest openRequest) {
		open(openRequest.permissions);
	}

	private void open(List<String> asked) {
		synchronized (this) {
			if (asked != null)
				permissions.addAll(asked);
			accessToken = applicationId + "|" + Graph.ME_ID + "|" + ++lastToken;
		}
		setState(SessionState.OPENED);
	}

	public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		synchronized (this) {
			for (String permission : newPermissionsRequest.permissions)
				if (!permissions.contains(permission))
					permissions.add(permission);
		}
		setState(SessionState.OPENED_TOKEN_UPDATED);
	}

	/** No log-in activity is started here, so no activity result belongs to the session. */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	public final SessionState getState() {
		return state;
	}

	public final synchronized List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public final synchronized String getAccessToken() {
		return accessToken;
	}

	public final void close() {
		if (!state.isClosed())
			setState(SessionState.CLOSED);
	}

	public final void closeAndClearTokenInformation() {
		synchronized (this) {
			accessToken = null;
		}
		close();
	}

	void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	private void setState(final SessionState newState) {
		state = newState;
		Handler main = new Handler(Looper.getMainLooper());
		for (final StatusCallback callback : callbacks) {
			main.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, null);
				}
			});
		}
	}

	public static final class Builder {

		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(context, applicationId);
		}
	}

	public static final class OpenRequest {

		private List<String> permissions;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}
	}

	public static final class NewPermissionsRequest {

		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}
}

/*
 * Stand-in for Google Play services' GoogleApiClient (a sign-in service that can't be had here):
 * connect() connects as for a signed-in player (or, with the Cast API, to the stand-in Cast
 * device) and calls each ConnectionCallbacks.onConnected on the main thread. The connection never
 * fails, so failure listeners are not called.
 */
package com.google.android.gms.common.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Map<Api<?>, Object> apis;
	private final List<ConnectionCallbacks> callbacks;
	private volatile boolean connecting;
	private volatile boolean connected;

	private GoogleApiClient(Map<Api<?>, Object> apis, List<ConnectionCallbacks> callbacks) {
		this.apis = apis;
		this.callbacks = callbacks;
	}

	public void connect() {
		if (connected || connecting)
			return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!connecting)
					return;
				connecting = false;
				connected = true;
				for (ConnectionCallbacks callback : callbacks)
					callback.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	/** Stand-in only: the options the client was built with for an API (the Cast stand-in reads its device there). */
	public Object getApiOptions(Api<?> api) {
		return apis.get(api);
	}

	public static final class Builder {

		private final Map<Api<?>, Object> apis = new HashMap<Api<?>, Object>();
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
		}

		public Builder addApi(Api<?> api) {
			apis.put(api, null);
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			apis.put(api, options);
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(apis, callbacks);
		}
	}
}

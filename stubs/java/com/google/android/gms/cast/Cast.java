/*
 * Stand-in for Google Cast's Cast (a device that can't be had here): the Cast API of a
 * GoogleApiClient built with CastOptions for a device. Through a connected client, CastApi
 * launches the receiver app on the stand-in CastDevice, stops it, registers message callbacks and
 * sends messages, which the device keeps. Without a connected client each call throws
 * IllegalStateException; results reach their callbacks on the main thread.
 */
package com.google.android.gms.cast;

import java.io.IOException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Cast {

	public static final Api<CastOptions> API = new Api<CastOptions>();
	public static final String EXTRA_APP_NO_LONGER_RUNNING = "app_no_longer_running";
	public static final CastApi CastApi = new DeviceApi();

	private static final int APP_NOT_RUNNING = 2005;

	private Cast() {
	}

	public interface CastApi {
		PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning);

		PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId);

		PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message);

		void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException;

		void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;
	}

	public interface MessageReceivedCallback {
		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}

	public interface ApplicationConnectionResult {
		Status getStatus();

		/** The id of the receiver app that runs. */
		String getApplicationMetadata();

		String getSessionId();

		String getApplicationStatus();

		boolean getWasLaunched();
	}

	/** Events of the device; the stand-in device never drops the app on its own, so none is sent. */
	public static class Listener {
		public void onApplicationDisconnected(int statusCode) {
		}
	}

	public static final class CastOptions {

		private final CastDevice device;

		private CastOptions(CastDevice device) {
			this.device = device;
		}

		public static Builder builder(CastDevice castDevice, Listener castListener) {
			return new Builder(castDevice);
		}

		public static final class Builder {

			private final CastDevice device;

			private Builder(CastDevice device) {
				this.device = device;
			}

			public Builder setVerboseLoggingEnabled(boolean enabled) {
				return this;
			}

			public CastOptions build() {
				return new CastOptions(device);
			}
		}
	}

	private static final class DeviceApi implements CastApi {

		private static CastDevice device(GoogleApiClient client) {
			Object options = client.getApiOptions(API);
			if (!client.isConnected() || !(options instanceof CastOptions) || ((CastOptions) options).device == null)
				throw new IllegalStateException("Not connected to a Cast device");
			return ((CastOptions) options).device;
		}

		@Override
		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, final String applicationId, boolean relaunchIfRunning) {
			final CastDevice device = device(client);
			final boolean launched = device.launch(applicationId, relaunchIfRunning);
			final String sessionId = device.sessionId;
			return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
				public Status getStatus() {
					return new Status(Status.SUCCESS);
				}

				public String getApplicationMetadata() {
					return applicationId;
				}

				public String getSessionId() {
					return sessionId;
				}

				public String getApplicationStatus() {
					return "";
				}

				public boolean getWasLaunched() {
					return launched;
				}
			});
		}

		@Override
		public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
			device(client).stop(sessionId);
			return new PendingResult<Status>(new Status(Status.SUCCESS));
		}

		@Override
		public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
			boolean received = device(client).receive(namespace, message);
			return new PendingResult<Status>(new Status(received ? Status.SUCCESS : APP_NOT_RUNNING));
		}

		@Override
		public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
			CastDevice device = device(client);
			synchronized (device) {
				device.channels.put(namespace, callbacks);
			}
		}

		@Override
		public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
			CastDevice device = device(client);
			synchronized (device) {
				device.channels.remove(namespace);
			}
		}
	}
}

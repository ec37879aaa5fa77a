/*
 * Stand-in for Google Cast's CastDevice (a device that can't be had here): the one Cast device on
 * this network, DEVICE. It runs one receiver app at a time and keeps the messages sent to it
 * (getMessages) and the message callbacks registered per namespace; asked to play a song, the
 * receiver answers {"event":"playing"}. Its media route (see
 * android.support.v7.media.MediaRouter) carries its id in the route extras.
 */
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class CastDevice {

	/** Stand-in only: the device the stand-in finds on the network. */
	public static final CastDevice DEVICE = new CastDevice("cast-device-1");

	private static final String EXTRA_DEVICE_ID = "cast_device_id";

	private final String deviceId;
	private final List<String> messages = new ArrayList<String>();
	final Map<String, Cast.MessageReceivedCallback> channels = new HashMap<String, Cast.MessageReceivedCallback>();
	String applicationId;
	String sessionId;
	private int sessions = 0;

	private CastDevice(String deviceId) {
		this.deviceId = deviceId;
	}

	public static CastDevice getFromBundle(Bundle extras) {
		return extras != null && DEVICE.deviceId.equals(extras.getString(EXTRA_DEVICE_ID)) ? DEVICE : null;
	}

	/** Stand-in only: the extras of this device's media route. */
	public Bundle getRouteExtras() {
		Bundle extras = new Bundle();
		extras.putString(EXTRA_DEVICE_ID, deviceId);
		return extras;
	}

	/** Stand-in only: the messages the running receiver apps got, each "namespace message", oldest first. */
	public synchronized List<String> getMessages() {
		return new ArrayList<String>(messages);
	}

	synchronized boolean launch(String appId, boolean relaunchIfRunning) {
		if (appId.equals(applicationId) && !relaunchIfRunning)
			return false;
		applicationId = appId;
		sessionId = deviceId + "-session-" + ++sessions;
		return true;
	}

	synchronized void stop(String stoppedSessionId) {
		if (sessionId != null && sessionId.equals(stoppedSessionId)) {
			applicationId = null;
			sessionId = null;
			channels.clear();
		}
	}

	synchronized boolean receive(final String namespace, String message) {
		if (sessionId == null)
			return false;
		messages.add(namespace + " " + message);
		// The receiver app plays the song it is asked to play and says so on the same channel.
		final Cast.MessageReceivedCallback channel = channels.get(namespace);
		if (channel != null && message.contains("\"command\":\"playPauseSong\"") && message.contains("\"play\":\"true\"")) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					channel.onMessageReceived(CastDevice.this, namespace, "{\"event\":\"playing\"}");
				}
			});
		}
		return true;
	}
}

/*
 * Stand-in for Google Analytics v3's EasyTracker (an analytics service that can't be had here):
 * one tracker per application keeps the hits sent, oldest first: the events built with MapBuilder,
 * and a screen view (keys type "screenview" and screen, the activity's class name) per
 * activityStart. getSentHits (stand-in only) reads them.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static EasyTracker instance;

	private final Context application;
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private EasyTracker(Context application) {
		this.application = application;
	}

	public static synchronized EasyTracker getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.application != application)
			instance = new EasyTracker(application);
		return instance;
	}

	public synchronized void send(Map<String, String> hit) {
		hits.add(new HashMap<String, String>(hit));
	}

	public void activityStart(Activity activity) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("type", "screenview");
		hit.put("screen", activity.getClass().getName());
		send(hit);
	}

	public void activityStop(Activity activity) {
	}

	/** Stand-in only: the hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getSentHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}

/*
 * Stand-in for Google Analytics v3's MapBuilder (an analytics service that can't be had here):
 * builds the hit of an event, a map with the keys type ("event"), category, action, label and
 * value.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> hit = new HashMap<String, String>();

	private MapBuilder() {
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.hit.put("type", "event");
		builder.hit.put("category", category);
		builder.hit.put("action", action);
		builder.hit.put("label", label);
		builder.hit.put("value", value != null ? value.toString() : null);
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(hit);
	}
}

/*
 * Stand-in for the Facebook Android SDK 3.x GraphObject (a sign-in service that can't be had
 * here): a Graph answer. Properties are the raw org.json values (JSONObject, JSONArray, String,
 * ...) of the answer.
 */
package com.facebook.model;

import java.util.Map;

import org.json.JSONObject;

public interface GraphObject {

	Object getProperty(String propertyName);

	JSONObject getInnerJSONObject();

	Map<String, Object> asMap();
}

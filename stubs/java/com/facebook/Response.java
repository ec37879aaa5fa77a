/*
 * Stand-in for the Facebook Android SDK 3.x Response (a sign-in service that can't be had here):
 * the answer of the stand-in Graph (see Graph) to one Request, or its error.
 */
package com.facebook;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

public class Response {

	private final JsonGraphObject graphObject;
	private final FacebookRequestError error;

	Response(JSONObject answer, FacebookRequestError error) {
		this.graphObject = answer != null ? new JsonGraphObject(answer) : null;
		this.error = error;
	}

	/** The answer; a GraphUser for a user. Null when the request failed. */
	public final GraphObject getGraphObject() {
		return graphObject;
	}

	public final FacebookRequestError getError() {
		return error;
	}

	static final class JsonGraphObject implements GraphUser {

		private final JSONObject json;

		JsonGraphObject(JSONObject json) {
			this.json = json;
		}

		@Override
		public Object getProperty(String propertyName) {
			return json.opt(propertyName);
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return json;
		}

		@Override
		public Map<String, Object> asMap() {
			Map<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, json.opt(key));
			}
			return map;
		}

		@Override
		public String getId() {
			return json.optString("id", null);
		}

		@Override
		public String getName() {
			return json.optString("name", null);
		}
	}
}

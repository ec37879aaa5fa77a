/*
 * Stand-in for the Facebook Graph API server (a sign-in service that can't be had here): the small
 * in-memory state that stand-in Requests are answered from. It holds the signed-in account, two
 * friends who use the app, two friends who don't (the invitable ones) and the app requests sent
 * while the process runs; posts get a new id each.
 */
package com.facebook;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;

final class Graph {

	static final String ME_ID = "100001";
	static final String ME_NAME = "Sam Standin";
	static final String ME_EMAIL = "sam.standin@example.com";
	private static final String[][] FRIENDS = { { "100002", "Alex Friend" }, { "100003", "Robin Friend" } };
	private static final String[][] INVITABLE = { { "invite-100004", "Kim Outsider" }, { "invite-100005", "Lee Outsider" } };

	private static final Map<String, JSONObject> requests = new HashMap<String, JSONObject>();
	private static int lastId = 0;

	private Graph() {
	}

	/** Answers one Graph call, or throws FacebookException with the reason. */
	static synchronized JSONObject call(String path, Bundle params, HttpMethod method) throws JSONException {
		path = path.startsWith("/") ? path.substring(1) : path;
		if (method == HttpMethod.GET) {
			if (path.equals("me"))
				return new JSONObject().put("id", ME_ID).put("name", ME_NAME).put("email", ME_EMAIL);
			if (path.equals("me/friends"))
				return new JSONObject().put("data", people(FRIENDS, false));
			if (path.equals("me/invitable_friends"))
				return new JSONObject().put("data", people(INVITABLE, true));
			if (requests.containsKey(path))
				return requests.get(path);
		} else if (method == HttpMethod.DELETE) {
			if (requests.remove(path) != null)
				return new JSONObject().put("success", true);
		} else if (path.equals("me/apprequests")) {
			// Without "to" the request goes to the friends who don't use the app.
			String to = params != null ? params.getString("to") : null;
			JSONArray toIds = new JSONArray();
			if (to != null) {
				for (String id : to.split(","))
					toIds.put(id);
			} else {
				for (String[] friend : INVITABLE)
					toIds.put(friend[0]);
			}
			String id = String.valueOf(500000 + ++lastId);
			JSONObject request = new JSONObject().put("id", id).put("from", new JSONObject().put("id", ME_ID).put("name", ME_NAME)).put("to", toIds);
			if (params != null) {
				request.put("message", params.getString("message"));
				request.put("data", params.getString("data"));
			}
			requests.put(id, request);
			return new JSONObject().put("request", id).put("to", toIds);
		} else if (path.startsWith("me/")) {
			// A feed post or an app action.
			return new JSONObject().put("id", ME_ID + "_" + ++lastId);
		}
		throw new FacebookException("Unknown path or object: " + path);
	}

	private static JSONArray people(String[][] list, boolean withPicture) throws JSONException {
		JSONArray data = new JSONArray();
		for (String[] person : list) {
			JSONObject item = new JSONObject().put("id", person[0]).put("name", person[1]);
			if (withPicture)
				item.put("picture", new JSONObject().put("data", new JSONObject().put("url", "http://graph.example/" + person[0] + "/picture")));
			data.put(item);
		}
		return data;
	}
}

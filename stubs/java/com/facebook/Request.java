/*
 * Stand-in for the Facebook Android SDK 3.x Request (a sign-in service that can't be had here): a
 * Graph call answered by the stand-in's in-memory Graph (see Graph) instead of the network. It
 * needs an open Session, else it answers with an error. Callbacks run on the main thread, after
 * the RequestAsyncTask that carries them.
 */
package com.facebook;

import org.json.JSONException;

import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/** Asks for the signed-in user; the callback gets null for the user when the request fails. */
	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null)
					callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	public RequestAsyncTask executeAsync() {
		return executeBatchAsync(this);
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		RequestAsyncTask task = new RequestAsyncTask(requests);
		task.execute();
		return task;
	}

	Response execute() {
		if (session == null || !session.isOpened())
			return new Response(null, new FacebookRequestError("An open session is required"));
		try {
			return new Response(Graph.call(graphPath, parameters, httpMethod), null);
		} catch (FacebookException e) {
			return new Response(null, new FacebookRequestError(e.getMessage()));
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(e.getMessage()));
		}
	}

	void complete(Response response) {
		if (callback != null)
			callback.onCompleted(response);
	}
}

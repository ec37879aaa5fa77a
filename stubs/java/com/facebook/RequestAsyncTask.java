/*
 * Stand-in for the Facebook Android SDK 3.x RequestAsyncTask (a sign-in service that can't be had
 * here): runs stand-in Requests in the background and hands each answer to its callback on the
 * main thread.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {

	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	@Override
	protected List<Response> doInBackground(Void... params) {
		List<Response> responses = new ArrayList<Response>();
		for (Request request : requests)
			responses.add(request.execute());
		return responses;
	}

	@Override
	protected void onPostExecute(List<Response> responses) {
		for (int i = 0; i < requests.length; i++)
			requests[i].complete(responses.get(i));
	}
}

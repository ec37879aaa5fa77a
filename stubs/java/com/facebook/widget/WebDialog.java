/*
 * Stand-in for the Facebook Android SDK 3.x WebDialog (a sign-in service that can't be had here):
 * the feed and app request dialogs. Shown, the dialog is sent as by a user who accepts it: its
 * parameters are posted to the stand-in Graph (me/feed or me/apprequests), and the listener gets
 * the post id, or the request id with the "to[i]" ids, on the main thread. A dialog the user
 * cancels ends with a FacebookOperationCanceledException, a failed post with a FacebookException.
 */
package com.facebook.widget;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Session session;
	private final String action;
	private final Bundle parameters;
	private final OnCompleteListener listener;
	private boolean finished;

	private WebDialog(Context context, Session session, String action, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.session = session;
		this.action = action;
		this.parameters = parameters;
		this.listener = listener;
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish(null, new FacebookOperationCanceledException("User canceled the dialog"));
			}
		});
	}

	@Override
	public void show() {
		super.show();
		// Sent once the current work of the main thread is done, so a cancel made meanwhile comes first.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				send();
			}
		});
	}

	private void send() {
		new Request(session, "me/" + action, parameters, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() != null) {
					finish(null, new FacebookException(response.getError().getErrorMessage()));
					return;
				}
				JSONObject answer = response.getGraphObject().getInnerJSONObject();
				Bundle values = new Bundle();
				if (answer.has("request")) {
					values.putString("request", answer.optString("request"));
					JSONArray to = answer.optJSONArray("to");
					for (int i = 0; to != null && i < to.length(); i++)
						values.putString("to[" + i + "]", to.optString(i));
				} else {
					values.putString("post_id", answer.optString("id"));
				}
				finish(values, null);
			}
		}).executeAsync();
	}

	private void finish(Bundle values, FacebookException error) {
		if (finished)
			return;
		finished = true;
		dismiss();
		if (listener != null)
			listener.onComplete(values, error);
	}

	public static class Builder {

		private final Context context;
		private final Session session;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		Builder(Context context, Session session, String action, Bundle parameters) {
			if (session == null || !session.isOpened())
				throw new FacebookException("Attempted to use a Session that was not open");
			this.context = context;
			this.session = session;
			this.action = action;
			this.parameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, action, parameters, listener);
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "feed", parameters);
		}
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "apprequests", parameters);
		}
	}
}

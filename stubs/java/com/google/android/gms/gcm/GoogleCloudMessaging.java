/*
 * Stand-in for Google Cloud Messaging's GoogleCloudMessaging (a push service that can't be had
 * here): register() gives a registration id made from the app's package and the sender ids.
 * A push message is an Intent whose extras are the message's data; getMessageType reads its
 * "message_type" extra, which is absent for a plain message.
 */
package com.google.android.gms.gcm;

import java.io.IOException;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		return "reg:" + context.getPackageName() + ":" + TextUtils.join(",", senderIds);
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}

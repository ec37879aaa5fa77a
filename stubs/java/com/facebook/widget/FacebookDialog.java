/*
 * Stand-in for the Facebook Android SDK 3.x FacebookDialog (a sign-in service that can't be had
 * here): the native share dialog of the Facebook app. This phone has no Facebook app, so the
 * dialog can't be presented and the app shares through WebDialog instead.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;

public class FacebookDialog {

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static final class PendingCall {
		private PendingCall() {
		}
	}

	private FacebookDialog() {
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return false;
	}

	public PendingCall present() {
		throw new FacebookException("The Facebook app is not installed");
	}

	public static class ShareDialogBuilder {

		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setName(String name) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}
}

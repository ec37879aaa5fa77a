/*
 * Stand-in for the Facebook Android SDK 3.x FacebookOperationCanceledException (a sign-in service
 * that can't be had here): a dialog that the user closed.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}

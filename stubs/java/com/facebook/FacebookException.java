/*
 * Stand-in for the Facebook Android SDK 3.x FacebookException (a sign-in service that can't be
 * had here): an unchecked error of the stand-in SDK.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}

/*
 * Stand-in for the Facebook Android SDK 3.x SessionLoginBehavior (a sign-in service that can't be
 * had here): how the log-in is shown. The stand-in session opens without showing any.
 */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}

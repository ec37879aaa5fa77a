/*
 * Stand-in for the Facebook Android SDK 3.x SessionDefaultAudience (a sign-in service that can't
 * be had here): who sees what the app posts. The stand-in session keeps no audience.
 */
package com.facebook;

public enum SessionDefaultAudience {
	FRIENDS
}

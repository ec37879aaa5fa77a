/*
 * Stand-in for Google Cast's CastMediaControlIntent (a device that can't be had here): the media
 * route category of a Cast receiver app, which the stand-in Cast device's route matches.
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

	private CastMediaControlIntent() {
	}

	public static String categoryForCast(String applicationId) {
		return "cast/" + applicationId;
	}
}

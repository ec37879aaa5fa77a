/*
 * Stand-in for Google Play Games' Games (a sign-in service that can't be had here): the Games API
 * and scope a GoogleApiClient signs the player in with, the player's Achievements, and sign-out,
 * which leaves the client disconnected.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {

	public static final Api<Void> API = new Api<Void>();
	public static final Scope SCOPE_GAMES = new Scope();
	public static final Achievements Achievements = new Achievements();

	private Games() {
	}

	public static PendingResult<Status> signOut(GoogleApiClient apiClient) {
		apiClient.disconnect();
		return new PendingResult<Status>(new Status(Status.SUCCESS));
	}
}

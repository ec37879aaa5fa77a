/*
 * Stand-in for Google Play Games' Achievements (a sign-in service that can't be had here): keeps
 * the ids the player unlocked while the process runs. The achievements screen's Intent carries
 * them in the string list extra EXTRA_UNLOCKED_IDS (a stand-in name).
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Achievements {

	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.standin.SHOW_ACHIEVEMENTS";
	public static final String EXTRA_UNLOCKED_IDS = "unlocked_ids";

	private final Set<String> unlocked = new LinkedHashSet<String>();

	public synchronized void unlock(GoogleApiClient apiClient, String id) {
		checkConnected(apiClient);
		unlocked.add(id);
	}

	public synchronized Intent getAchievementsIntent(GoogleApiClient apiClient) {
		checkConnected(apiClient);
		return new Intent(ACTION_SHOW_ACHIEVEMENTS).putStringArrayListExtra(EXTRA_UNLOCKED_IDS, new ArrayList<String>(unlocked));
	}

	private static void checkConnected(GoogleApiClient apiClient) {
		if (!apiClient.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected");
	}
}

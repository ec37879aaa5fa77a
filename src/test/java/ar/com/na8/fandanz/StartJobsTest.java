/*
 * Launches the splash screen with a view intent that carries two request ids, then checks its
 * version label, that it hands over to the log-in screen, and what it has stored in the shared
 * preferences by then.
 */
package ar.com.na8.fandanz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;

/** J01: the splash shows the version, stores the locale and hands over to the log-in screen. */
public class StartJobsTest extends JobTest {

	@Test
	public void splashHandsOverToLogIn() {
		Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("fandanz://open?request_ids=111,222"));
		LoadingActivity splash = AppHost.launch(LoadingActivity.class, deepLink);
		assertEquals("1.0.0", ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());
		Activity[] next = new Activity[1];
		// The one-element array lets the lambda keep the activity it found, since a lambda cannot
		// assign a local variable.
		AppHost.runUntil(() -> (next[0] = AppHost.next(splash)) != null, 10000);
		assertTrue(next[0] instanceof LoginActivity);
		android.content.SharedPreferences prefs = splash.getSharedPreferences("FanDanzPrefs", Context.MODE_PRIVATE);
		// Of the two comma-separated request ids, only the first, 111, is expected to be stored.
		assertEquals("111", prefs.getString("fbInvitationReqId", null));
		assertEquals("en", prefs.getString("language", null));
	}
}

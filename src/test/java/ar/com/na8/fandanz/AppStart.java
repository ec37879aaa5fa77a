package ar.com.na8.fandanz;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): boots the manifest's launcher activity under Robolectric with
 * the game server stand-in up, runs the main looper until the splash hands over, and prints the
 * activity reached and the texts it shows. Left out of the test run; started by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		AppHost.freshProcess();
		Activity splash = AppHost.launch(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity[] reached = new Activity[1];
		AppHost.runUntil(() -> (reached[0] = AppHost.next(splash)) != null, 20000);
		AppHost.runUntil(() -> true, 0);
		System.out.println("Activity reached: " + reached[0].getClass().getName());
		for (String text : AppHost.texts(reached[0].getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
	}
}

/*
 * Checks the main menu a signed-in user reaches: where each button leads, the daily coin reward,
 * the featured news item, the update prompt, offline mode and an expired session. Each test gets
 * its first menu from StoreJobsTest.menu, then often changes preferences, the installed version
 * code or connectivity and launches a fresh MenuActivity, so the menu's start-up checks run
 * against the changed state. Assertions read the next started intent, the latest dialog's text and
 * the stored preferences.
 */
package ar.com.na8.fandanz;

import static ar.com.na8.fandanz.AppHost.prefs;
import static ar.com.na8.fandanz.LoginJobsTest.nextIntent;
import static ar.com.na8.fandanz.LoginJobsTest.shows;
import static ar.com.na8.fandanz.LoginJobsTest.storedUser;
import static ar.com.na8.fandanz.StoreJobsTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import ar.com.na8.fandanz.model.Feed;
import ar.com.na8.fandanz.model.Reto;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J09–J12 and J46: the main menu, the daily reward, the featured item, the version check, no connection and server errors. */
public class MenuJobsTest extends JobTest {

	@Test
	public void menuButtonsOpenTheirScreensAfterTheFirstSyncs() {
		MenuActivity menu = menu(null);
		// The buttons are pressed only after the first syncs have stored a feed id above 0 and the
		// challenges of level 1.
		AppHost.runUntil(() -> Feed.obtenerUltimoFeedId(menu) > 0 && !Reto.obtenerLevel(1, menu).isEmpty(), 15000);
		int[] buttons = { R.id.btnProfile, R.id.btnFriends, R.id.btnRank, R.id.btnStore, R.id.btnMap, R.id.btnHelp, R.id.btn_news, R.id.btn_coins };
		Class<?>[] screens = { ProfileActivity.class, FriendsActivity.class, RankDetailActivity.class, StoreActivity.class, MapActivity.class,
				HelpActivity.class, NewsActivity.class, StoreCoinsActivity.class };
		// buttons and screens pair up by index; nextIntent consumes each click's intent before the
		// next button is pressed.
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), nextIntent(menu).getComponent().getClassName());
		}
		menu.findViewById(R.id.btnDance).performClick();
		// Dance opens no screen here; it shows a dialog carrying the song sync title.
		shows(menu.getString(R.string.songSyncTitle));
	}

	@Test
	public void dailyAccessAddsCoins() {
		MenuActivity menu = menu(null);
		// The reward is checked twice: in the stored user and in the coin label the menu draws.
		assertEquals(60, storedUser(menu).getCoins());
		assertEquals("60", ((TextView) menu.findViewById(R.id.lbl_coins)).getText().toString());
	}

	@Test
	public void featuredItemShowsAndOpensItsNews() {
		MenuActivity menu = menu(null);
		TextView title = menu.findViewById(R.id.titleLabel);
		AppHost.runUntil(() -> title.getText().toString().equals("DANCE WITH A PARTNER"), 15000);
		// The menu's entry and the item's show animation end; a tap on the item must reach it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		int[] at = new int[2];
		title.getLocationInWindow(at);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// The tap goes to the centre of the title, its window position plus half its width and
			// height, as a DOWN then an UP so the view handles it as a click.
			menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + title.getWidth() / 2f, at[1] + title.getHeight() / 2f, 0));
		}
		Intent news = nextIntent(menu);
		assertEquals(NewsDetailActivity.class.getName(), news.getComponent().getClassName());
	}

	@Test
	public void oldVersionIsAskedToUpdate() {
		menu(null);
		Context app = RuntimeEnvironment.getApplication();
		// A version code of 0 makes the installed app older than any version the server reports,
		// so the next menu start asks for an update.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		MenuActivity menu = AppHost.launch(MenuActivity.class, null);
		shows(menu.getString(R.string.updateMsg));
		ShadowDialog.getLatestDialog().findViewById(R.id.notification_btn_1).performClick();
		assertEquals(Intent.ACTION_VIEW, nextIntent(menu).getAction());
	}

	@Test
	public void withoutConnectionTheAppSaysSo() {
		MenuActivity online = menu(null);
		// A null active network is how the test takes the connection away before the next launch.
		shadowOf((ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MenuActivity menu = AppHost.launch(MenuActivity.class, null);
		shows(menu.getString(R.string.modo_offline_msg));
		assertTrue(FandanzApplication.modoOffline);
		ShadowDialog.getLatestDialog().findViewById(R.id.notification_btn_1).performClick();
		// While offline, the duel button answers with a dialog instead of opening a screen.
		LoginJobsTest.check(menu, R.id.btnDuelo, R.string.offlineDueloMsg);
		LoginActivity login = AppHost.launch(LoginActivity.class, null);
		// A stored account goes to the menu at once; the buttons of the log-in screen need a connection.
		nextIntent(login);
		login.findViewById(R.id.btnJugarYa).performClick();
		assertTrue(String.join(" ", AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
				.contains(login.getString(R.string.error_usar_reintentar)));
	}

	@Test
	public void expiredSessionLogsOut() {
		menu(null);
		prefs().edit().putString("token", "expired").commit();
		MenuActivity menu = AppHost.launch(MenuActivity.class, null);
		shows("Your session has expired, please log in again.");
		ShadowDialog.getLatestDialog().findViewById(R.id.notification_btn_1).performClick();
		AppHost.runUntil(menu::isFinishing, 5000);
		// Logging out clears user_id and sets needsLogout to "yes".
		assertEquals("", prefs().getString("user_id", ""));
		assertEquals("yes", prefs().getString("needsLogout", ""));
	}
}

/*
 * Covers the platform-facing jobs: help pages and instructions, push messages, the Cast second
 * screen, Play Games achievements, the ad-free state from billing and an artist link to a music
 * store. Tests start from StoreJobsTest.menu and walk screens with startedFrom and nextIntent,
 * while the outside events are fed in by the test itself: push sends the push receive broadcast,
 * bindBilling installs a billing stub, and the Robolectric media shadows are primed before the
 * code that plays or reads media runs. Cast messages are read back from CastDevice.DEVICE, counted
 * from its size before the route button is pressed.
 */
package ar.com.na8.fandanz;

import static ar.com.na8.fandanz.AppHost.prefs;
import static ar.com.na8.fandanz.LoginJobsTest.nextIntent;
import static ar.com.na8.fandanz.LoginJobsTest.startedFrom;
import static ar.com.na8.fandanz.StoreJobsTest.dialog;
import static ar.com.na8.fandanz.StoreJobsTest.menu;
import static ar.com.na8.fandanz.StoreJobsTest.press;
import static ar.com.na8.fandanz.StoreJobsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;

import ar.com.na8.fandanz.model.Level;
import ar.com.na8.fandanz.model.Reto;

import com.google.android.gms.cast.CastDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J41–J45 and J47: help, push notifications, the Cast second screen, Play Games, ads and VIP, the music store. */
public class PlatformJobsTest extends JobTest {

	@Test
	public void helpPagesAdvanceAndInstructionsOpenTheWeb() {
		MenuActivity menu = menu(null);
		menu.findViewById(R.id.btnHelp).performClick();
		HelpActivity help = (HelpActivity) startedFrom(menu);
		assertTrue(AppHost.texts(help.myGallery).contains(help.getString(R.string.manual_3)));
		// The fifth gallery page holds the start button, which is expected to turn visible once
		// paging reaches it.
		android.view.View start = help.myGallery.getChildAt(4).findViewById(R.id.button_start);
		AppHost.runUntil(() -> start.getVisibility() == android.view.View.VISIBLE, 20000);
		// After paging, the scroll offset is four page widths, allowing one pixel either way.
		assertEquals(4 * help.windowWidth, help.hsv.getScrollX(), 1);
		assertTrue(AppHost.texts(help.myGallery).contains(help.getString(R.string.manual_6)));
		start.performClick();
		assertTrue(help.isFinishing());

		menu.findViewById(R.id.btnProfile).performClick();
		ProfileActivity profile = (ProfileActivity) startedFrom(menu);
		profile.findViewById(R.id.rlInstrucciones).performClick();
		InstruccionActivity instructions = (InstruccionActivity) startedFrom(profile);
		assertTrue(AppHost.texts(instructions.findViewById(android.R.id.content)).contains("HOW TO PLAY"));
		instructions.findViewById(R.id.button_web).performClick();
		assertEquals(Uri.parse("http://www.studio-web.example"), nextIntent(instructions).getData());
		instructions.findViewById(R.id.button_cerrar).performClick();
		assertTrue(instructions.isFinishing());
	}

	@Test
	public void pushRegistersShowsItsDialogAndHonoursTheSetting() {
		// The media info has to be registered before the menu plays this sound resource, here with
		// a duration of 500 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.parse("android.resource://ar.com.na8.fandanz/" + R.raw.v2_update_complete)), new ShadowMediaPlayer.MediaInfo(500, 0));
		MenuActivity menu = menu(null);
		// device_id turns into digits only once the server has answered the registration.
		AppHost.runUntil(() -> prefs().getString("device_id", "").matches("\\d+"), 10000);
		assertEquals("reg:ar.com.na8.fandanz:YOUR_GCM_SENDER_ID", prefs().getString("registration_id", ""));

		// A kind 1 push with no refId shows a dialog; pressing yes opens the dance screen with
		// bailaAmigos set and stores filter 3.
		push("Lucia challenged you", 1, 0);
		shows(menu, "Lucia challenged you");
		press(menu, true);
		Intent duels = nextIntent(menu);
		assertEquals(DanceActivity.class.getName(), duels.getComponent().getClassName());
		assertTrue(duels.getBooleanExtra("bailaAmigos", false));
		assertEquals(3, prefs().getInt("ultimoFiltro", 0));

		// With the app in the background, a notification opens the menu, which opens the news item.
		LoginJobsTest.last.pause().stop();
		push("Your duel has ended", 5, 42);
		NotificationManager nm = (NotificationManager) menu.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		// The notification's saved content intent relaunches the menu, as the system would when
		// the user taps it.
		MenuActivity opened = AppHost.launch(MenuActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
		Intent news = nextIntent(opened);
		assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
		// The push's refId, 42, is handed on to the news screen.
		assertEquals(42, news.getIntExtra("refId", 0));

		// The user turns pushes off in the profile: a push shows nothing.
		opened.findViewById(R.id.btnProfile).performClick();
		ProfileActivity profile = (ProfileActivity) startedFrom(opened);
		// Waiting for the server's value to be stored first makes the click flip that value
		// instead of racing with it.
		AppHost.runUntil(() -> prefs().contains("aceptaPush"), 10000); // the setting the server holds, shown first
		profile.findViewById(R.id.activoPush).performClick();
		assertEquals(0, prefs().getInt("aceptaPush", 1));
		push("Not shown", 1, 0);
		// A zero timeout with a true condition just runs the pending work once, letting the
		// broadcast be handled.
		AppHost.runUntil(() -> true, 0);
		assertNull(dialog(profile));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	@Config(shadows = DancingJobsTest.DeviceVisualizer.class)
	public void castRouteCarriesTheMenusPickersAndDancesMessages() throws Exception {
		MenuActivity menu = menu(null);
		android.view.View route = menu.findViewById(R.id.media_route_button);
		AppHost.runUntil(route::isShown, 5000);
		// Messages before the route press are counted, so later checks read only what was sent
		// after it.
		int before = CastDevice.DEVICE.getMessages().size();
		route.performClick();
		AppHost.runUntil(() -> true, 0);
		// Without this flag the duel button would not reach the duel window.
		prefs().edit().putString("sincronizeMusica", "true").commit(); // as after the music sync (J13)
		menu.findViewById(R.id.btnDuelo).performClick();
		// The message at index before is the first sent after the route press: the duel window
		// command.
		assertEquals("urn:x-cast:ar.com.na8.fandanz {\"command\":\"showDueloWindow\"}", CastDevice.DEVICE.getMessages().get(before));

		// A phone with no music lists the server's songs; the streaming one plays on the receiver.
		String url = "http://cdn-preview.music.example/assets/music/stream-demo.mp3";
		// The preview stream gets a 3000 ms duration so the dance can play it to the end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(3000, 0));
		menu.findViewById(R.id.btnDance).performClick();
		DanceActivity songs = (DanceActivity) startedFrom(menu);
		ListView list = songs.findViewById(R.id.list);
		AppHost.runUntil(() -> SongJobsTest.titles(list).contains("STREAM DEMO"), 20000);
		shadowOf(list).performItemClick(SongJobsTest.titles(list).indexOf("STREAM DEMO"));
		DancingJobsTest dancer = new DancingJobsTest();
		DancingActivity dancing = dancer.dancingFrom(songs);
		String sent = String.join("\n", CastDevice.DEVICE.getMessages().subList(before, CastDevice.DEVICE.getMessages().size()));
		assertTrue(sent, sent.contains("{\"command\":\"showText\",\"text\":\"STREAM DEMO\"}"));
		// Inside the JSON message slashes are escaped as \/, so the URL is matched in that form.
		assertTrue(sent, sent.contains("\"command\":\"setSong\"") && sent.contains(url.replace("/", "\\/")));
		assertTrue(sent, sent.contains("{\"command\":\"setUserName\",\"username\":\"FANDANZER\"}"));
		ResultActivity result = dancer.danceToTheResults(dancing);
		assertTrue(result.findViewById(R.id.box_3rdparty).isShown());
		result.findViewById(R.id.box_3rdparty).performClick();
		// The results screen's third-party box links to a search for the song's artist.
		assertEquals("/search/DJ-DEMO", nextIntent(result).getData().getPath());

		// The song picker plays only http sources on the receiver: a song file on the phone is refused.
		File file = new File(Environment.getExternalStorageDirectory(), "Music/local.mp3");
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		// A 30000 ms duration is registered for the empty file so the song can be listed.
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "30000");
		DanceActivity picker = AppHost.launch(DanceActivity.class, new Intent().putExtra("song",
				menu.checkearSong(777001, file.getPath(), "Local Song", 501, "Studio Band", 701, "Demos", "us", 0, 30, "")));
		// A local file is refused with the Chromecast download message instead of being played.
		shows(picker, picker.getString(R.string.download_chromecast));
	}

	@Test
	public void playGamesUnlocksDoneBadgesAndShowsThem() {
		MenuActivity menu = menu("Gamer");
		// The Play Games log-in is recorded in gg_login before anything is bought.
		AppHost.runUntil(() -> prefs().getBoolean("gg_login", false), 5000);
		StoreActivity store = StoreJobsTest.openStore(menu);
		StoreJobsTest.tapItem(store, "ar.com.na8.fandanz.product.tutu");
		store.findViewById(R.id.btn_TabBuy).performClick();
		// Buying the tutu sets refreshBADGE, after which the map should store the Shopper badge as
		// done.
		AppHost.runUntil(() -> prefs().getBoolean("refreshBADGE", false), 15000);
		menu.findViewById(R.id.btnMap).performClick();
		MapActivity map = (MapActivity) startedFrom(menu);
		AppHost.runUntil(() -> shopper(map) != null && shopper(map).getDone() == 1, 15000);

		menu.findViewById(R.id.btnProfile).performClick();
		ProfileActivity profile = (ProfileActivity) startedFrom(menu);
		AppHost.runUntil(() -> profile.findViewById(R.id.btnShowGoogleGamesAchievements).isShown(), 5000);
		profile.findViewById(R.id.btnShowGoogleGamesAchievements).performClick();
		// The achievements screen is started for a result; its unlocked_ids extra lists the
		// badge's Play Games achievement id.
		Intent achievements = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertTrue(achievements.getStringArrayListExtra("unlocked_ids").contains(shopper(map).getGamesAchievementId()));
	}

	@Test
	public void aGuestIsToldToSignUpBeforePlayGames() {
		MenuActivity menu = menu(null);
		menu.findViewById(R.id.btnProfile).performClick();
		ProfileActivity profile = (ProfileActivity) startedFrom(menu);
		profile.findViewById(R.id.btnLoginGoogleGames).performClick();
		shows(profile, profile.getString(R.string.user_no_integrar_anonimo));
		assertFalse(prefs().getBoolean("gg_login", false));
	}

	/** J45: the inventory decides the ad-free state; an ad-free item the store did not sign leaves the ads on. */
	@Test
	public void adFreeStateComesFromTheInventory() {
		StoreJobsTest.bindBilling(new StoreJobsTest.PaidBilling() {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				// The stub's purchases are kept, and then its data and signature lists are
				// replaced by a single VIP purchase and the signature that sign returns for it.
				Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
				try {
					String data = "{\"productId\":\"ar.com.na8.fandanz.vip\",\"purchaseToken\":\"t\",\"developerPayload\":\"\"}";
					owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(data)));
					owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of(sign(data))));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				return owned;
			}
		});
		// vip_user starts true so the wait below sees it turned off by the inventory check.
		prefs().edit().putBoolean("vip_user", true).commit();
		MenuActivity menu = menu(null);
		AppHost.runUntil(() -> !prefs().getBoolean("vip_user", true), 10000);
		menu.findViewById(R.id.btn_coins).performClick();
		assertTrue(startedFrom(menu).findViewById(R.id.lay_ad_free).isShown());
	}

	@Test
	public void anArtistOpensInTheMusicStore() {
		MenuActivity menu = menu(null);
		menu.findViewById(R.id.btnRank).performClick();
		RankDetailActivity rank = (RankDetailActivity) startedFrom(menu);
		ListView list = rank.findViewById(R.id.ranklistview);
		AppHost.runUntil(() -> list.getAdapter() instanceof ar.com.na8.fandanz.adapter.RankArtListAdapter, 15000);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row containing LUCIA is clicked, as the loop does not stop at the first match.
			if (AppHost.texts(list.getAdapter().getView(i, null, list)).contains("LUCIA")) {
				list.performItemClick(null, i, 0);
			}
		}
		UserInfoActivity lucia = (UserInfoActivity) startedFrom(rank);
		android.view.View record = lucia.findViewById(R.id.imagen_song_artist);
		// The record's tag becomes the artist name once the profile has loaded it, which makes the
		// click meaningful.
		AppHost.runUntil(() -> "DJ Demo".equals(record.getTag()), 15000);
		record.performClick();
		shows(lucia, "DJ DEMO?");
		press(lucia, true);
		// The expected link carries the artist with spaces turned into hyphens.
		assertEquals(Uri.parse("http://m.7digital.com/search?q=DJ-Demo&partner=YOUR_7DIGITAL_PARTNER_ID"), nextIntent(lucia).getData());
	}

	/** The host's part: the push service hands the app a message. */
	private static void push(String title, int kind, int refId) {
		// kind and refId are sent as strings, like the other extras of the push message.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", title)
				.putExtra("message", title + "!").putExtra("kind", "" + kind).putExtra("refId", "" + refId));
		// Lets the broadcast and its handling run before the caller checks anything.
		AppHost.runUntil(() -> true, 0);
	}

	/** The map's Shopper badge, or null while the map has not stored it yet. */
	private static Reto shopper(MapActivity map) {
		// Returns the first challenge titled Shopper across all stored levels, or null if none is
		// stored yet.
		for (Level level : Level.obtenerTodos(map)) {
			for (Reto reto : level.getRetos()) {
				if (reto.getTitle().equals("Shopper")) {
					return reto;
				}
			}
		}
		return null;
	}
}

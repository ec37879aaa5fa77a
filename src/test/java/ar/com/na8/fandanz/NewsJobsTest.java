package ar.com.na8.fandanz;

import static ar.com.na8.fandanz.FriendsJobsTest.click;
import static ar.com.na8.fandanz.FriendsJobsTest.dialog;
import static ar.com.na8.fandanz.FriendsJobsTest.me;
import static ar.com.na8.fandanz.FriendsJobsTest.newPlayer;
import static ar.com.na8.fandanz.FriendsJobsTest.row;
import static ar.com.na8.fandanz.FriendsJobsTest.signIn;
import static ar.com.na8.fandanz.GameServerStandIn.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.na8.fandanz.model.Song;
import ar.com.na8.fandanz.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** J35–J36: the news feed and a news item's detail. */
public class NewsJobsTest extends JobTest {

	/**
	 * J35: the feed fetched from the server shows 30 items, the next ones come on scrolling to the
	 * end; an item opens; the banner opens the server's link; leaving marks the news read.
	 */
	@Test
	public void newsFeedPagesAndOpensItem() throws Exception {
		SharedPreferences prefs = signIn();
		JSONObject ema = newPlayer("Ema");
		// Ema also danced a duel and bought an item: with 3 dances that completes level 1
		JSONObject rival = newPlayer("Rival");
		int duel = call(ema, "newChallenge/", "friend_id", rival.getString("user_id"), "songCode", "/sdcard/Music/Duel.mp3").getInt("challenge_id");
		call(ema, "pushFeed/", "score", "4000", "cancion", "Duel", "artista", "Studio Band", "album", "Demos",
				"idItunes", "/sdcard/Music/Duel.mp3", "provider", "us", "duracion", "180", "challengeId", "" + duel);
		call(ema, "buyItem/", "productId", "ar.com.na8.fandanz.product.tutu", "qty", "1");
		for (int i = 0; i < 32; i++) {
			dance(ema, "Song " + i);
		}
		call(me(prefs), "followUsername/", "amigo_id", ema.getString("user_id"));
		prefs.edit().putInt("badgePendNews", 3).commit();
		AppHost.launch(MapActivity.class, new Intent()); // the levels, on the phone
		AppHost.runUntil(() -> !prefs.getBoolean("refreshLevel", true), 15000);

		NewsActivity news = AppHost.launch(NewsActivity.class, new Intent());
		ListView list = (ListView) news.findViewById(R.id.listNews);
		AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 30, 10000);
		assertTrue(AppHost.texts(row(news, R.id.listNews, 0)).contains("YOU DANCED SONG 31"));
		list.setSelection(29);
		AppHost.runUntil(() -> list.getAdapter().getCount() > 30, 5000);

		list.performItemClick(row(news, R.id.listNews, 1), 1, 1);
		NewsDetailActivity detail = (NewsDetailActivity) AppHost.next(news);
		assertEquals("You danced Song 30", text(detail, R.id.txtFeedTitle));
		assertEquals(ema.getString("user").toUpperCase(), text(detail, R.id.txtUsername));
		assertEquals("LEVEL 2 - GROOVER", text(detail, R.id.btnCorona));

		news.findViewById(R.id.banner1).performClick();
		assertEquals("http://www.newsapp.example/", shadowOf(news).getNextStartedActivity().getDataString());
		news.onBackPressed();
		assertTrue(news.isFinishing());
		assertEquals(0, prefs.getInt("badgePendNews", -1));
	}

	/** J35: opened on a news item (as from a push), the feed opens that item's detail once, also after the server's reply. */
	@Test
	public void newsOpenedOnAnItemOpensItOnce() throws Exception {
		SharedPreferences prefs = signIn();
		int feedId = dance(me(prefs), "Salsa").getInt("feed_id");
		ListView list = (ListView) AppHost.launch(NewsActivity.class, new Intent()).findViewById(R.id.listNews);
		AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
		NewsActivity news = AppHost.launch(NewsActivity.class, new Intent().putExtra("refId", feedId));
		AppHost.endBackgroundWork();
		int opened = 0;
		for (Intent i; (i = shadowOf(news).getNextStartedActivity()) != null;) {
			opened += i.getComponent().getClassName().equals(NewsDetailActivity.class.getName()) ? 1 : 0;
		}
		assertEquals(1, opened);
	}

	/**
	 * J36: items opened by id (as from the menu's featured item) and by duel (as from a finished
	 * duel): another player's duel, dance with them, see their profile; the game's news on an
	 * artist opens the dance screen on that artist.
	 */
	@Test
	public void newsItemByIdAndByDuel() throws Exception {
		SharedPreferences prefs = signIn();
		JSONObject fede = newPlayer("Fede");
		int duelId = call(fede, "newChallenge/", "friend_id", prefs.getString("user_id", ""), "songCode", "/sdcard/Music/Mambo.mp3")
				.getInt("challenge_id");
		JSONObject duel = call(fede, "pushFeed/", "score", "4000", "cancion", "Mambo", "artista", "Studio Band", "album", "Demos",
				"idItunes", "/sdcard/Music/Mambo.mp3", "provider", "us", "duracion", "180", "challengeId", "" + duelId);
		String title = duel.getString("title");

		NewsDetailActivity byId = AppHost.launch(NewsDetailActivity.class, new Intent().putExtra("feedId", duel.getInt("feed_id")));
		AppHost.runUntil(() -> text(byId, R.id.txtFeedTitle).equals(title), 10000);
		assertEquals(View.GONE, byId.findViewById(R.id.btnDance).getVisibility());
		byId.findViewById(R.id.btnSambita).performClick();
		Intent dance = shadowOf(byId).getNextStartedActivity();
		assertEquals(DanceActivity.class.getName(), dance.getComponent().getClassName());
		assertEquals(fede.getInt("user_id"), ((User) dance.getSerializableExtra("user")).getIduser());
		byId.findViewById(R.id.imgAvatar2).performClick();
		UserInfoActivity profile = (UserInfoActivity) AppHost.next(byId);
		String name = fede.getString("user").toUpperCase();
		AppHost.runUntil(() -> text(profile, R.id.text_user_nombre).equals(name), 10000);

		NewsDetailActivity byDuel = AppHost.launch(NewsDetailActivity.class, new Intent().putExtra("feedChallengeId", duelId));
		AppHost.runUntil(() -> text(byDuel, R.id.txtFeedTitle).equals(title), 10000);

		// the game's news on new songs: its picture opens the dance screen on that artist
		JSONArray feeds = call(me(prefs), "userFeed/0").getJSONArray("feeds");
		int newsId = 0;
		for (int i = 0; i < feeds.length(); i++) {
			newsId = feeds.getJSONObject(i).getInt("subkind") == 23 ? feeds.getJSONObject(i).getInt("id") : newsId;
		}
		NewsDetailActivity news = AppHost.launch(NewsDetailActivity.class, new Intent().putExtra("feedId", newsId));
		AppHost.runUntil(() -> text(news, R.id.txtFeedTitle).length() > 0, 10000);
		news.findViewById(R.id.imgFeedBadge).performClick();
		assertEquals("Studio Band", shadowOf(news).getNextStartedActivity().getStringExtra("artist"));
	}

	/**
	 * J36: the user's own dance: without the song on the phone, "dance it" tells so; share asks
	 * which network to link, each button labelled with the network it starts.
	 */
	@Test
	public void ownNewsItemButtons() throws Exception {
		SharedPreferences prefs = signIn();
		dance(me(prefs), "Rumba");
		NewsActivity news = AppHost.launch(NewsActivity.class, new Intent());
		ListView list = (ListView) news.findViewById(R.id.listNews);
		AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				&& AppHost.texts(row(news, R.id.listNews, 0)).contains("4000 POINTS"), 10000);
		// the "for me" tab holds the user's own dance alone
		news.findViewById(R.id.for_me_btn).performClick();
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(row(news, R.id.listNews, 0), 0, 0);
		NewsDetailActivity detail = (NewsDetailActivity) AppHost.next(news);
		assertEquals(View.GONE, detail.findViewById(R.id.btnSambita).getVisibility());

		detail.findViewById(R.id.btnDance).performClick();
		AppHost.runUntil(() -> dialog(detail) != null, 5000);
		assertEquals(detail.getString(R.string.badSongI).toUpperCase(), text(dialog(detail).getDialog(), R.id.tv_content));
		click(dialog(detail), R.id.notification_btn_1);

		detail.findViewById(R.id.btnEmShare).performClick();
		AppHost.runUntil(() -> dialog(detail) != null, 5000);
		Dialog share = dialog(detail).getDialog();
		assertEquals(detail.getString(R.string.linkFb), text(share, R.id.notification_btn_1));
		assertEquals(detail.getString(R.string.linkTwitter), text(share, R.id.notification_btn_2));
		click(dialog(detail), R.id.notification_btn_2);
		AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != share && ShadowDialog.getLatestDialog().isShowing(), 10000);
		WebView page = AppHost.findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("/oauth/authorize"));
	}

	/** J36: "dance it" on the user's own dance of a phone song whose file has no tags and no extension. */
	@Test
	public void ownNewsItemOfAnUntaggedSongOpensTheDance() throws Exception {
		SharedPreferences prefs = signIn();
		String name = "Rumba" + System.nanoTime();
		File file = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
		file.getParentFile().mkdirs();
		file.createNewFile();
		call(me(prefs), "pushFeed/", "score", "4000", "cancion", name, "artista", "Studio Band", "album", "Demos",
				"idItunes", file.getPath(), "provider", "us", "duracion", "180");
		NewsActivity news = AppHost.launch(NewsActivity.class, new Intent());
		ListView list = (ListView) news.findViewById(R.id.listNews);
		AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				&& AppHost.texts(row(news, R.id.listNews, 0)).contains("4000 POINTS"), 10000);
		list.performItemClick(row(news, R.id.listNews, 0), 0, 0);
		NewsDetailActivity detail = (NewsDetailActivity) AppHost.next(news);
		detail.findViewById(R.id.btnDance).performClick();
		Song song = (Song) shadowOf(detail).getNextStartedActivity().getSerializableExtra("song");
		assertEquals(name.toUpperCase(), song.getTitle());
		assertEquals(60, song.getLength());
	}

	// ---- helpers ----

	/** A dance the player sends to the game server (as their app does at the end of a song): a news item. */
	private static JSONObject dance(JSONObject player, String song) throws Exception {
		return call(player, "pushFeed/", "score", "4000", "cancion", song, "artista", "Studio Band", "album", "Demos",
				"idItunes", "/sdcard/Music/" + song + ".mp3", "provider", "us", "duracion", "180");
	}

	private static String text(Object from, int id) {
		View view = from instanceof Dialog ? ((Dialog) from).findViewById(id) : ((android.app.Activity) from).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}

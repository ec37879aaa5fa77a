package ar.com.na8.fandanz;

import static ar.com.na8.fandanz.AppHost.prefs;
import static ar.com.na8.fandanz.GameServerStandIn.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.na8.fandanz.adapter.DuelosListAdapter;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Buy;
import ar.com.na8.fandanz.model.Dance;
import ar.com.na8.fandanz.model.Feed;
import ar.com.na8.fandanz.model.Product;
import ar.com.na8.fandanz.model.Song;
import ar.com.na8.fandanz.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J13 J14 J15 J16 J21: the phone's music, picking a song, downloading, favourites, items. */
public class SongJobsTest extends JobTest {

	@Test
	public void syncMusicFromMenu() throws Exception {
		MenuActivity menu = signInAsGuest();
		placeSong("Music/one.mp3", "First Tune", "Local Band", "Home Album", 95000);
		// scanned, sent with syncMusic/ and renumbered with the server's ids (danceAfterSync waits for that)
		DanceActivity dance = danceAfterSync(menu).get();
		assertEquals(Arrays.asList("FIRST TUNE"), titles((ListView) dance.findViewById(R.id.list)));
		assertEquals("true", prefs().getString("sincronizeMusica", null));
	}

	@Test
	public void favouriteSong() throws Exception {
		MenuActivity menu = signInAsGuest();
		String second = "Second Tune " + System.nanoTime();
		placeSong("Music/one.mp3", "First Tune", "Local Band", "Home Album", 95000);
		placeSong("Music/two.mp3", second, "Local Band", "Home Album", 95000);
		ActivityController<DanceActivity> controller = danceAfterSync(menu);
		DanceActivity dance = controller.get();
		ListView list = dance.findViewById(R.id.list);
		shadowOf(list).performItemClick(titles(list).indexOf(second.toUpperCase()));
		// the dancing screen ends, its feed entry stored, and the song screen comes back
		Intent dancing = shadowOf(dance).getNextStartedActivity();
		Feed feed = new Feed();
		feed.setIdlocal(-1);
		feed.setFecha(new Date());
		feed.setDance((Dance) dancing.getSerializableExtra("currentDance"));
		feed.setKind(3);
		feed.setSubKind(31);
		feed.setUser(feed.getDance().getUser());
		feed.save(dance);
		controller.pause().stop().restart().resume();
		ResultActivity result = next(dance, ResultActivity.class).get();
		result.findViewById(R.id.btn_fav).performClick();
		View disk = result.findViewById(R.id.disk_favorito);
		AppHost.runUntil(() -> disk.getVisibility() == View.VISIBLE, 20000);
		result.findViewById(R.id.btnCerrar).performClick();
		// the favourites list, as the server now holds it
		dance.findViewById(R.id.btnListaSuperTrending).performClick();
		AppHost.runUntil(() -> titles(list).equals(Arrays.asList(second.toUpperCase())), 20000);
	}

	@Test
	@Config(shadows = AsyncFilter.class)
	public void pickSongAndDanceSolo() throws Exception {
		MenuActivity menu = signInAsGuest();
		for (int i = 0; i < 51; i++) {
			placeSong(String.format("Music/track-%02d.mp3", i), null, null, null, 0);
		}
		placeSong("Download/tune.mp3", "Summer Tune", "Local Band", "Home Album", 95000);
		// no local songs yet: the screen scans the phone
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent(menu, DanceActivity.class).putExtra("bailaAmigos", false));
		ListView list = dance.findViewById(R.id.list);
		AppHost.runUntil(() -> titles(list).size() == 52, 20000);
		// the latest dances (none), then all songs again: a page of 50, the rest on reaching the end
		dance.findViewById(R.id.btnListaSuperLast).performClick();
		dance.findViewById(R.id.btnListaSuper).performClick();
		assertEquals(50, titles(list).size());
		list.setSelection(49);
		AppHost.runUntil(() -> titles(list).size() == 52, 5000);
		// a search the phone's songs miss goes to the server; the shown list stays until its result
		EditText search = dance.findViewById(R.id.activity_peliculas_et_buscar);
		search.setText("funk");
		assertEquals(52, AppHost.countWhileFiltering(list, () -> dance.findViewById(R.id.btnBuscar).performClick()));
		AppHost.runUntil(() -> titles(list).equals(Arrays.asList("FUNK DEMO")), 20000);
		search.setText("summer");
		dance.findViewById(R.id.btnBuscar).performClick();
		AppHost.runUntil(() -> titles(list).equals(Arrays.asList("SUMMER TUNE")), 5000);
		shadowOf(list).performItemClick(0);
		Intent started = shadowOf(dance).getNextStartedActivity();
		assertEquals(DancingActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("SUMMER TUNE", ((Dance) started.getSerializableExtra("currentDance")).getSong().getTitle());
	}

	/** J13: the screen's own scan runs behind its dialog, which closes once the list is there. */
	@Test
	public void scanRunsBehindItsDialog() throws Exception {
		MenuActivity menu = signInAsGuest();
		placeSong("Music/tune.mp3", null, null, null, 0);
		SlowMediaStore store = Robolectric.setupContentProvider(SlowMediaStore.class, MediaStore.AUTHORITY);
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent(menu, DanceActivity.class).putExtra("bailaAmigos", false));
		ListView list = dance.findViewById(R.id.list);
		// the screen is up, its dialog showing, while the music store has not answered yet
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && !titles(list).contains("TUNE"));
		store.answer.countDown();
		AppHost.runUntil(() -> titles(list).equals(Arrays.asList("TUNE")), 20000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	@Config(shadows = AsyncFilter.class)
	public void downloadDemoSongs() throws Exception {
		MenuActivity menu = signInAsGuest();
		// a phone with no music: the scan finds nothing and the server's free songs are listed
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent(menu, DanceActivity.class).putExtra("bailaAmigos", false));
		ListView list = dance.findViewById(R.id.list);
		AppHost.runUntil(() -> titles(list).contains("FUNK DEMO"), 20000);
		// a full phone: the app says so
		shadowOf(list).performItemClick(titles(list).indexOf("FUNK DEMO"));
		assertEquals(dance.getString(R.string.download_file_nospace).toUpperCase(), message(dance, "alert"));
		press(dance, "alert");
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		shadowOf(list).performItemClick(titles(list).indexOf("FUNK DEMO"));
		press(dance, "download");
		// the file lands in Music/ and the rebuilt list (a new scan) holds it
		AppHost.runUntil(() -> titles(list).equals(Arrays.asList("FUNK-DEMO")), 20000);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Music/funk-demo.mp3").length() > 0);
		// another demo song, found on the server: downloaded, then danced at once
		EditText search = dance.findViewById(R.id.activity_peliculas_et_buscar);
		search.setText("rock");
		dance.findViewById(R.id.btnBuscar).performClick();
		AppHost.runUntil(() -> titles(list).equals(Arrays.asList("ROCK DEMO")), 20000);
		shadowOf(list).performItemClick(0);
		press(dance, "download");
		Intent started = started(dance, DancingActivity.class);
		File rock = new File(Environment.getExternalStorageDirectory(), "Music/rock-demo.mp3");
		assertTrue(rock.length() > 0);
		assertEquals(rock.getPath(), ((Dance) started.getSerializableExtra("currentDance")).getSong().getIditunes());
		assertEquals(rock.getPath(), Song.obtenerId(9861, dance).getIditunes());
		// a duel on another demo song, its download put off: the song found next is the one downloaded
		String pop = "http://www.demo-tracks.example/assets/music/track-dj-pop.mp3";
		JSONObject friend = FriendsJobsTest.newPlayer("Duelist");
		int duel = call(friend, "newChallenge/", "friend_id", prefs().getString("user_id", ""), "songCode", pop, "songId", "9862").getInt("challenge_id");
		call(friend, "pushFeed/", "challengeId", "" + duel, "score", "1", "idItunes", pop);
		dance.findViewById(R.id.btnListaSuperInviteFriends).performClick();
		AppHost.runUntil(() -> list.getAdapter() instanceof DuelosListAdapter && list.getAdapter().getCount() > 0, 20000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppHost.runUntil(() -> dialog(dance, "download") != null, 20000);
		dialog(dance, "download").getDialog().findViewById(R.id.notification_btn_2).performClick();
		dance.findViewById(R.id.btnListaSuper).performClick();
		search.setText("hip hop");
		dance.findViewById(R.id.btnBuscar).performClick();
		AppHost.runUntil(() -> titles(list).equals(Arrays.asList("HIP HOP DEMO")), 20000);
		shadowOf(list).performItemClick(0);
		press(dance, "download");
		AppHost.runUntil(() -> new File(Environment.getExternalStorageDirectory(), "Music/hip-hop-demo.mp3").length() > 0, 20000);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Music/dj-pop-demo.mp3").exists());
	}

	@Test
	public void buyAndEquipItem() throws Exception {
		MenuActivity menu = signInAsGuest();
		placeSong("Music/tune.mp3", "Summer Tune", "Local Band", "Home Album", 95000);
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent(menu, DanceActivity.class).putExtra("bailaAmigos", false));
		ListView list = dance.findViewById(R.id.list);
		AppHost.runUntil(() -> titles(list).size() == 1, 20000);
		TextView coins = dance.findViewById(R.id.lbl_coins);
		assertEquals("60", coins.getText().toString());
		dance.findViewById(R.id.btnGift).performClick();
		ListView products = dance.findViewById(R.id.listProducts);
		AppHost.runUntil(() -> products.getAdapter() != null, 20000);
		productImage(products, "ar.com.na8.fandanz.product.tutu").performClick();
		press(dance, "comprarItem");
		AppHost.runUntil(() -> "ar.com.na8.fandanz.product.tutu".equals(prefs().getString("lastItemUsed", null)), 20000);
		assertEquals("40", coins.getText().toString());
		assertEquals(3, Buy.obtenerId("ar.com.na8.fandanz.product.tutu", dance).getQty());
		shadowOf(list).performItemClick(0);
		Intent started = shadowOf(dance).getNextStartedActivity();
		assertEquals(DancingActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("ar.com.na8.fandanz.product.tutu", ((Product) started.getSerializableExtra("accesory")).getIdproduct());
	}

	@Test
	public void itemBoughtAfterAnotherSectionWasShown() throws Exception {
		MenuActivity menu = signInAsGuest();
		String path = placeSong("Music/tune.mp3", "Summer Tune", "Local Band", "Home Album", 95000);
		// the weapons, seen once on the duel screen (the products fetched then)
		DanceActivity duel = AppHost.launch(DanceActivity.class, new Intent(menu, DanceActivity.class).putExtra("bailaAmigos", true));
		duel.findViewById(R.id.btnWeapon).performClick();
		AppHost.runUntil(() -> ((ListView) duel.findViewById(R.id.listProducts)).getAdapter() != null, 20000);
		duel.finish();
		// an accessory bought later for a solo dance is worn in it
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent(menu, DanceActivity.class).putExtra("bailaAmigos", false));
		ListView list = dance.findViewById(R.id.list);
		AppHost.runUntil(() -> titles(list).size() == 1, 20000);
		dance.findViewById(R.id.btnGift).performClick();
		productImage((ListView) dance.findViewById(R.id.listProducts), "ar.com.na8.fandanz.product.tutu").performClick();
		press(dance, "comprarItem");
		AppHost.runUntil(() -> "ar.com.na8.fandanz.product.tutu".equals(prefs().getString("lastItemUsed", null)), 20000);
		shadowOf(list).performItemClick(0);
		Intent started = shadowOf(dance).getNextStartedActivity();
		assertEquals("ar.com.na8.fandanz.product.tutu", ((Product) started.getSerializableExtra("accesory")).getIdproduct());
		// and one bought on the dancing screen before the countdown ends, too
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(95000, 0));
		DancingActivity dancing = AppHost.launch(DancingActivity.class, started);
		dancing.findViewById(R.id.imgAccesory).performClick();
		ListView items = dancing.findViewById(R.id.lvProductos);
		AppHost.runUntil(() -> items.getAdapter() != null, 20000);
		productImage(items, "ar.com.na8.fandanz.product.cinta").performClick();
		press(dancing, "comprarItem");
		AppHost.runUntil(() -> "ar.com.na8.fandanz.product.cinta".equals(dancing.getAccesory().getIdproduct()), 20000);
	}

	@Test
	public void notEnoughCoins() throws Exception {
		MenuActivity menu = signInAsGuest();
		placeSong("Music/tune.mp3", "Summer Tune", "Local Band", "Home Album", 95000);
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent(menu, DanceActivity.class).putExtra("bailaAmigos", false));
		ListView list = dance.findViewById(R.id.list);
		AppHost.runUntil(() -> titles(list).size() == 1, 20000);
		// a player down to 10 coins
		User me = User.obtenerId(Integer.parseInt(prefs().getString("user_id", "")), dance);
		me.restarMonedas(me.getCoins() - 10);
		me.updateOnDb(dance);
		shadowOf(list).performItemClick(0);
		assertEquals(dance.getString(R.string.txt_no_hay_coins_bailar).toUpperCase(), message(dance, "noEnoughCoins"));
		press(dance, "noEnoughCoins");
		started(dance, StoreCoinsActivity.class);
		dance.findViewById(R.id.btnGift).performClick();
		ListView products = dance.findViewById(R.id.listProducts);
		AppHost.runUntil(() -> products.getAdapter() != null, 20000);
		productImage(products, "ar.com.na8.fandanz.product.tutu").performClick();
		assertEquals(dance.getString(R.string.txt_no_hay_coins).toUpperCase(), message(dance, "noEnoughCoins"));
		press(dance, "noEnoughCoins");
		started(dance, StoreCoinsActivity.class);
	}

	@Test
	@Config(shadows = AsyncFilter.class)
	public void songNotFound() throws Exception {
		MenuActivity menu = signInAsGuest();
		placeSong("Music/tune.mp3", "Summer Tune", "Local Band", "Home Album", 95000);
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent(menu, DanceActivity.class).putExtra("bailaAmigos", false));
		AppHost.runUntil(() -> titles((ListView) dance.findViewById(R.id.list)).size() == 1, 20000);
		// typed, then the keyboard's send key
		EditText search = dance.findViewById(R.id.activity_peliculas_et_buscar);
		search.setText("no such song");
		search.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals(dance.getString(R.string.no_reportes_mensaje).toUpperCase(), message(dance, "alert"));
	}

	/** A scanned batch with a row that cannot be stored is kept whole or not at all. */
	@Test
	public void failedBatchOfSongsIsNotReturned() {
		HashMap<String, String> good = new HashMap<>();
		good.put("idItunes", "/music/one.mp3");
		good.put("title", "One");
		good.put("artist", "Local Band");
		good.put("lenght", "95");
		HashMap<String, String> bad = new HashMap<>(good);
		bad.put("lenght", "");
		assertNull(Song.insertMassive(new ArrayList<>(Arrays.asList(good, bad)), RuntimeEnvironment.getApplication()));
	}

	/** The product's picture in the item list, as the list's adapter builds its row. */
	static View productImage(ListView products, String productId) {
		for (int i = 0; i < products.getAdapter().getCount(); i++) {
			View found = withTag(products.getAdapter().getView(i, null, products), productId);
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError("no " + productId);
	}

	private static View withTag(View v, String productId) {
		if (v.getTag() instanceof Product && productId.equals(((Product) v.getTag()).getIdproduct())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withTag(((ViewGroup) v).getChildAt(i), productId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static List<String> titles(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			out.add(item instanceof Song ? ((Song) item).getTitle() : String.valueOf(item));
		}
		return out;
	}

	/** The phone's music store, slow: it answers a query once the test lets it, or after 5 s. */
	public static class SlowMediaStore extends ContentProvider {
		final CountDownLatch answer = new CountDownLatch(1);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			try {
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The platform's Filter, which filters on its own thread (Robolectric's runs it at once). */
	@Implements(Filter.class)
	public static class AsyncFilter {
		@RealObject
		private Filter real;

		@Implementation
		protected void filter(CharSequence constraint, Filter.FilterListener listener) {
			reflector(FilterReflector.class, real).filter(constraint, listener);
		}
	}

	@ForType(Filter.class)
	interface FilterReflector {
		@Direct
		void filter(CharSequence constraint, Filter.FilterListener listener);
	}

	// ---- the host's part and the user's sign-in ----

	/** Splash, log-in as a guest, terms accepted, the day's reward seen: the menu, as a new user reaches it. */
	private static MenuActivity signInAsGuest() {
		LoadingActivity splash = AppHost.launch(LoadingActivity.class, new Intent());
		LoginActivity login = next(splash, LoginActivity.class).get();
		login.findViewById(R.id.btnJugarYa).performClick();
		LegalActivity legal = next(login, LegalActivity.class).get();
		View accept = legal.findViewById(R.id.buttonAcceptAgree);
		AppHost.runUntil(() -> accept.getVisibility() == View.VISIBLE, 20000);
		accept.performClick();
		MenuActivity menu = next(legal, MenuActivity.class).get();
		// the day's access reward, closed as the user does
		press(menu, "accesos");
		return menu;
	}

	/** The menu's Dance button on a phone never synced: the app's offer to sync, accepted. */
	private static ActivityController<DanceActivity> danceAfterSync(MenuActivity menu) {
		menu.findViewById(R.id.btnDance).performClick();
		press(menu, "sincro");
		Intent start = started(menu, DanceActivity.class);
		// syncMusic/ answered (the scan's first local id, 1, gave way to the server's) before the screen shows
		AppHost.runUntil(() -> Song.obtenerId(1, menu) == null, 20000);
		return Robolectric.buildActivity(DanceActivity.class, start).setup();
	}

	/** Builds the first activity of the given class that {@code from} starts, skipping others. */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		return Robolectric.buildActivity(cls, started(from, cls)).setup();
	}

	private static Intent started(Activity from, Class<? extends Activity> cls) {
		Intent[] found = new Intent[1];
		AppHost.runUntil(() -> {
			Intent i = shadowOf(from).getNextStartedActivity();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				found[0] = i;
			}
			return found[0] != null;
		}, 20000);
		return found[0];
	}

	/** A song file in the emulated external storage, its tags known to the media retriever. */
	private static String placeSong(String rel, String title, String artist, String album, int millis) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), rel);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		String path = file.getPath();
		if (title == null) {
			return path;
		}
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
		return path;
	}

	/** Waits for the app's dialog with this tag and presses its first button. */
	private static void press(FragmentActivity activity, String tag) {
		AppHost.runUntil(() -> dialog(activity, tag) != null, 20000);
		dialog(activity, tag).getDialog().findViewById(R.id.notification_btn_1).performClick();
	}

	/** Waits for the app's dialog with this tag and returns its message. */
	private static String message(FragmentActivity activity, String tag) {
		AppHost.runUntil(() -> dialog(activity, tag) != null, 20000);
		return ((TextView) dialog(activity, tag).getDialog().findViewById(R.id.tv_content)).getText().toString();
	}

	private static NotificationDialog dialog(FragmentActivity activity, String tag) {
		NotificationDialog d = (NotificationDialog) activity.getSupportFragmentManager().findFragmentByTag("NotificationDialog");
		return d != null && tag.equals(d.getTagId()) && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
	}
}

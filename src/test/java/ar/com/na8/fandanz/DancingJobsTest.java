package ar.com.na8.fandanz;

import static ar.com.na8.fandanz.DuelJobsTest.account;
import static ar.com.na8.fandanz.DuelJobsTest.awaitDialog;
import static ar.com.na8.fandanz.DuelJobsTest.pressOk;
import static ar.com.na8.fandanz.DuelJobsTest.runFor;
import static ar.com.na8.fandanz.DuelJobsTest.signIn;
import static ar.com.na8.fandanz.DuelJobsTest.text;
import static ar.com.na8.fandanz.GameServerStandIn.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import ar.com.na8.fandanz.adapter.DuelosListAdapter;
import ar.com.na8.fandanz.adapter.SongsListAdapter;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Buy;
import ar.com.na8.fandanz.model.Challenge;
import ar.com.na8.fandanz.model.Dance;
import ar.com.na8.fandanz.model.Feed;
import ar.com.na8.fandanz.model.Logro;
import ar.com.na8.fandanz.model.Reto;
import ar.com.na8.fandanz.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J22 and J23: dancing a song, its score, and the results screen. */
@Config(shadows = DancingJobsTest.DeviceVisualizer.class)
public class DancingJobsTest extends JobTest {

	private static final String TUTU = "ar.com.na8.fandanz.product.tutu";
	private static final List<Integer> SOUNDS = List.of(R.raw.aplauso_1, R.raw.aplauso_2, R.raw.aplauso_3, R.raw.silbido_1,
			R.raw.silbido_2, R.raw.silbido_3);

	private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
	private long clock = 1_000_000_000L;

	/** J22: expert mode and an accessory bought before the countdown ends; the moves score; the dance is saved. */
	@Test
	public void danceScoresTheMovesAndSavesTheDance() throws Exception {
		JSONObject me = signIn("dancer");
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		DancingActivity dancing = startSoloDance("Shake It", 10000);
		assertEquals("5", text(dancing, R.id.txtCuentaAtras));
		dancing.findViewById(R.id.imgExpertMode).performClick();
		dancing.findViewById(R.id.imgAccesory).performClick();
		ListView items = dancing.findViewById(R.id.lvProductos);
		AppHost.runUntil(() -> items.getAdapter() != null && items.getAdapter().getCount() > 0, 10000);
		SongJobsTest.productImage(items, "ar.com.na8.fandanz.product.tutu").performClick();
		awaitDialog(dancing, "comprarItem");
		pressOk(dancing);
		AppHost.runUntil(() -> dancing.getAccesory() != null && !dancing.findViewById(R.id.llProductos).isShown(), 10000);
		int before = coinsOnServer(me);
		Intent result = danceUntilTheEnd(dancing);
		int score = Integer.parseInt(text(dancing, R.id.txtScore));
		assertTrue(score > 0);
		// The moves against a silent song drop the score bar: a tip's sound or, at the bottom, the whistle plays.
		assertTrue(players.stream().anyMatch(p -> SOUNDS.stream().anyMatch(id -> p.getDataSource().equals(raw(id)))));

		Dance dance = ((Feed) result.getSerializableExtra("feed")).getDance();
		assertEquals(score, dance.getScore());
		assertTrue(dance.getExtrascore() > 0);
		assertEquals(score * 0.052, dance.getExtrascore(), 1.0);
		assertTrue(dance.getExpertscore() > 0);
		assertEquals(1, Dance.getLastDances(1, dancing).get(0).getDone());
		assertEquals(2, Buy.obtenerId(TUTU, dancing).getQty());
		assertEquals(50 - 20 - 15, User.obtenerId(dancing.getUsuario().getIduser(), dancing).getCoins());
		AppHost.runUntil(() -> coinsOnServer(me) == before - 15 && boughtOnServer(me, TUTU) == 2, 10000);
	}

	/** J22: back pauses the dance and the play button resumes it; back twice cancels it and drops the dance. */
	@Test
	public void backPausesThenCancelsTheDance() throws Exception {
		signIn("quitter");
		DancingActivity dancing = startSoloDance("Quit Song", 10000);
		AppHost.runUntil(() -> dancing.findViewById(R.id.txtCuentaAtras).getVisibility() != View.VISIBLE, 20000);
		int danceId = dancing.currentDance.getIddance();
		dancing.onBackPressed();
		assertFalse(dancing.mainMediaPlayer.isPlaying());
		assertFalse(shadowOf(sensorManager()).hasListener(dancing));
		assertEquals(dancing.getString(R.string.score_label_pausa), text(dancing, R.id.txtScoreLabel));
		dancing.findViewById(R.id.imgPlayPause).performClick();
		assertTrue(dancing.mainMediaPlayer.isPlaying());
		assertTrue(shadowOf(sensorManager()).hasListener(dancing));
		dancing.onBackPressed();
		dancing.onBackPressed();
		assertTrue(dancing.isFinishing());
		assertNull(Dance.obtenerId(danceId, dancing));
		runFor(12000);
		assertNull(shadowOf(dancing).getNextStartedActivity());
	}

	/** J22: back during the countdown closes the dance and releases its song player. */
	@Test
	public void backDuringTheCountdownReleasesThePlayer() throws Exception {
		signIn("early");
		DancingActivity dancing = startSoloDance("Early Song", 10000);
		MediaPlayer player = dancing.mainMediaPlayer;
		dancing.onBackPressed();
		assertTrue(dancing.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	/** J22: leaving the app holds the countdown and the round; coming back goes on with them, not from the start. */
	@Test
	public void leavingTheScreenHoldsTheRound() throws Exception {
		signIn("leaver");
		DancingActivity dancing = startSoloDance("Leave Song", 30000);
		host.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("5", text(dancing, R.id.txtCuentaAtras));
		assertFalse(dancing.mainMediaPlayer.isPlaying());
		host.restart().resume();
		AppHost.runUntil(() -> dancing.mainMediaPlayer.isPlaying(), 20000);
		host.pause().stop().restart().resume();
		assertEquals(View.GONE, dancing.findViewById(R.id.txtCuentaAtras).getVisibility());
		assertEquals(dancing.getString(R.string.score_label_pausa), text(dancing, R.id.txtScoreLabel));
		String left = text(dancing, R.id.txtTimer);
		dancing.findViewById(R.id.imgPlayPause).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(dancing.mainMediaPlayer.isPlaying());
		assertFalse(left.equals(text(dancing, R.id.txtTimer)));
	}

	/** J22: the song's file cannot be played: the app says so, and OK closes the dance screen. */
	@Test
	public void songThatCannotPlayShowsTheMessage() throws Exception {
		signIn("nosong");
		ShadowMediaPlayer.addException(song(placeSong("Broken Song", 10000)), new IOException("unreadable"));
		DancingActivity dancing = startSoloDance("Broken Song", 10000);
		NotificationDialog dialog = awaitDialog(dancing, "alert");
		assertEquals(dancing.getString(R.string.error_reproducir_cancion).toUpperCase(), text(dialog.getDialog().getWindow().getDecorView(), R.id.tv_content));
		pressOk(dancing);
		assertTrue(dancing.isFinishing());
	}

	/** J22: a phone whose motion sensor cannot be used: the app says so when the dance would start, and closes. */
	@Test
	public void noMotionSensorShowsTheMessage() throws Exception {
		signIn("nosensor");
		DancingActivity dancing = startSoloDance("Still Song", 10000);
		shadowOf(sensorManager()).setForceListenersToFail(true);
		NotificationDialog dialog = awaitDialog(dancing, "acelerometer_failed_init");
		assertEquals(dancing.getString(R.string.error_acelerometro).toUpperCase(), text(dialog.getDialog().getWindow().getDecorView(), R.id.tv_content));
		assertNull(dancing.mainMediaPlayer);
		pressOk(dancing);
		assertTrue(dancing.isFinishing());
	}

	/** J22: with fewer than 15 coins the song does not start: the app says so and offers the coin shop. */
	@Test
	public void noCoinsShowsTheMessage() throws Exception {
		JSONObject me = account("poor");
		call(me, "buyItem/", "productId", TUTU, "qty", "3");
		call(me, "buyItem/", "productId", "ar.com.na8.fandanz.product.cinta", "qty", "3");
		signIn(me);
		placeSong("Free Song", 10000);
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent());
		ListView list = dance.findViewById(R.id.list);
		AppHost.runUntil(() -> list.getAdapter() instanceof SongsListAdapter && list.getAdapter().getCount() > 0, 15000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		NotificationDialog dialog = awaitDialog(dance, "noEnoughCoins");
		assertEquals(dance.getString(R.string.txt_no_hay_coins_bailar).toUpperCase(), text(dialog.getDialog().getWindow().getDecorView(), R.id.tv_content));
		pressOk(dance);
		assertEquals(StoreCoinsActivity.class.getName(), shadowOf(dance).getNextStartedActivity().getComponent().getClassName());
	}

	/** J23: the results of a solo dance: the server's title and coins won, the feed saved under the server's id. */
	@Test
	public void resultsShowTheRewardsAndSaveTheFeed() throws Exception {
		JSONObject me = signIn("resulter");
		ResultActivity result = danceToTheResults(startSoloDance("Result Song", 3000));
		Dance dance = result.getFeed().getDance();
		assertEquals("" + dance.totalScore(), text(result, R.id.score));
		AppHost.runUntil(() -> text(result, R.id.txtEstado).length() > 0, 20000);
		int feedId = result.getFeed().getIdfeed();
		JSONObject pushed = call(me, "userFeedId/" + feedId).getJSONArray("feeds").getJSONObject(0);
		assertEquals(pushed.getString("title"), text(result, R.id.txtEstado));
		assertEquals(pushed.getString("title"), Feed.obtenerId(feedId, result).getTitle());
		assertTrue(result.findViewById(R.id.panel_coins_won).isShown());
		AppHost.runUntil(() -> text(result, R.id.lbl_coins).equals("" + coinsOnServer(me)), 10000);
	}

	/** J23: a badge won that is already stored is updated in place (the server names it again). */
	@Test
	public void storedBadgeIsUpdated() {
		Context ctx = RuntimeEnvironment.getApplication();
		Logro logro = new Logro();
		logro.setIdlogro(7);
		logro.saveOrUpdate(ctx);
		Reto reto = new Reto();
		reto.setIdreto(5);
		logro.setReto(reto);
		logro.saveOrUpdate(ctx);
		assertEquals(7, Logro.yaExisteLogroParaReto(5, ctx).getIdlogro());
	}

	/** J23 (and J18's tap on a received challenge): the second dancer of a duel sees who won; the duel is finished. */
	@Test
	public void duelResultShowsTheWinner() throws Exception {
		JSONObject me = signIn("second");
		JSONObject friend = account("first");
		String challenge = "" + call(friend, "newChallenge/", "friend_id", "" + me.getInt("user_id"), "songCode",
				"http://www.demo-tracks.example/assets/music/track-funk.mp3", "songId", "9860").getInt("challenge_id");
		call(friend, "pushFeed/", "challengeId", challenge, "score", "1", "idItunes", "http://www.demo-tracks.example/assets/music/track-funk.mp3");
		hostMedia(new File(Environment.getExternalStorageDirectory(), "Music/funk-demo.mp3").getPath(), 3000);
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent().putExtra("bailaAmigos", true));
		dance.findViewById(R.id.btnListaSuperInviteFriends).performClick();
		ListView list = dance.findViewById(R.id.list);
		AppHost.runUntil(() -> list.getAdapter() instanceof DuelosListAdapter, 10000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		awaitDialog(dance, "download");
		pressOk(dance);
		shadowOf(sensorManager()).addSensor(sensor);
		Activity[] dancing = new Activity[1];
		AppHost.runUntil(() -> (dancing[0] = AppHost.next(dance)) != null, 20000);
		ResultActivity result = danceToTheResults((DancingActivity) dancing[0]);
		int mine = result.getFeed().getDance().totalScore();
		AppHost.runUntil(() -> text(result, R.id.txtEstado).length() > 0, 20000);
		assertEquals(result.getString(R.string.get_gggg, mine, 1), text(result, R.id.txtEstado));
		assertEquals(6, Challenge.obtenerId(Integer.parseInt(challenge), result).getStatus());
		assertEquals(6, call(friend, "userChallenges/3").getJSONArray("host").getJSONObject(0).getInt("status"));
	}

	// ---- helpers ----

	/** Puts a song in the phone's music folder, picks it in the song list and returns the dance screen. */
	private DancingActivity startSoloDance(String title, int millis) throws Exception {
		if (!new File(Environment.getExternalStorageDirectory(), "Music/" + fileName(title)).exists()) {
			placeSong(title, millis);
		}
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent());
		ListView list = dance.findViewById(R.id.list);
		AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				&& AppHost.texts(list.getAdapter().getView(0, null, list)).contains(title.toUpperCase()), 15000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return dancingFrom(dance);
	}

	/** The host's hold on the last dance screen opened, to leave it and come back. */
	private ActivityController<DancingActivity> host;

	/** Opens the dance the song screen asked for, on a phone with a motion sensor. */
	DancingActivity dancingFrom(DanceActivity dance) {
		shadowOf(sensorManager()).addSensor(sensor);
		host = Robolectric.buildActivity(DancingActivity.class, shadowOf(dance).getNextStartedActivity()).setup();
		return host.get();
	}

	/** Runs the countdown and the dance, moving the phone every 250 ms, until the results are asked for. */
	private Intent danceUntilTheEnd(DancingActivity dancing) {
		AppHost.runUntil(() -> dancing.findViewById(R.id.txtCuentaAtras).getVisibility() != View.VISIBLE, 20000);
		Intent[] next = new Intent[1];
		AppHost.runUntil(() -> {
			float v = (clock / 250_000_000L) % 2 == 0 ? 6f : -6f;
			shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setValues(new float[] { v, v / 2, 0.5f }).setTimestamp(clock += 250_000_000L).build());
			return (next[0] = shadowOf(dancing).getNextStartedActivity()) != null;
		}, 60000);
		assertEquals(ResultActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Dances to the end and opens the results screen the dance asked for. */
	ResultActivity danceToTheResults(DancingActivity dancing) {
		return AppHost.launch(ResultActivity.class, danceUntilTheEnd(dancing));
	}

	private static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	private static int coinsOnServer(JSONObject me) {
		try {
			return call(me, "syncUserInfo/", "get", "coins").getInt("coins");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String fileName(String title) {
		return title.toLowerCase().replace(' ', '-') + ".mp3";
	}

	/** The data source the dance screen's player gets for a song file. */
	static DataSource song(String path) {
		return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path));
	}

	private static int boughtOnServer(JSONObject me, String product) {
		try {
			JSONArray all = call(me, "getProducts/").getJSONArray("products");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getString("id").equals(product)) {
					return all.getJSONObject(i).getInt("buyed");
				}
			}
			return 0;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static DataSource raw(int id) {
		return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("android.resource://ar.com.na8.fandanz/" + id));
	}

	/**
	 * The host's part: a song file in the phone's music folder with its tags, and the length of
	 * it and of the app's sound effects for the media player.
	 */
	static String placeSong(String title, int millis) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Music");
		dir.mkdirs();
		File f = new File(dir, fileName(title));
		Files.write(f.toPath(), Files.readAllBytes(new File("stubs/server/data/silence.mp3").toPath()));
		String path = f.getPath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Band");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
		hostMedia(path, millis);
		return path;
	}

	/** The host's part: the media player knows the song file's length and the app's sound effects. */
	static void hostMedia(String path, int millis) {
		ShadowMediaPlayer.addMediaInfo(song(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
		for (int id : SOUNDS) {
			ShadowMediaPlayer.addMediaInfo(raw(id), new ShadowMediaPlayer.MediaInfo(500, 0));
		}
	}

	/** The device's audio capture (Robolectric leaves Visualizer's capture range and rate unset). */
	@Implements(Visualizer.class)
	public static class DeviceVisualizer extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] { 128, 1024 };
		}

		@Implementation
		protected static int getMaxCaptureRate() {
			return 20000;
		}
	}
}

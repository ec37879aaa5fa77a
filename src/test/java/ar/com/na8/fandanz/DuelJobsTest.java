package ar.com.na8.fandanz;

import static ar.com.na8.fandanz.AppHost.prefs;
import static ar.com.na8.fandanz.GameServerStandIn.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.na8.fandanz.adapter.DuelosListAdapter;
import ar.com.na8.fandanz.adapter.FriendsListAdapter;
import ar.com.na8.fandanz.adapter.PartnersListAdapter;
import ar.com.na8.fandanz.adapter.SongsListAdapter;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Challenge;
import ar.com.na8.fandanz.model.Partner;
import ar.com.na8.fandanz.model.Product;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;


/** J17–J20: duels with a friend, the challenge lists, a random duel and a partner dance. */
public class DuelJobsTest extends JobTest {

	private static final String FUNK = "http://www.demo-tracks.example/assets/music/track-funk.mp3";
	private static final String ROCK = "http://www.demo-tracks.example/assets/music/track-rock.mp3";

	/** J17: the friends tab, a friend's challenge button, a shared song (downloaded) and the duel's dance. */
	@Test
	public void duelAFriendStartsTheDance() throws Exception {
		JSONObject me = signIn("duelist");
		JSONObject friend = account("rival");
		DanceActivity dance = tapOnFriendsRow(me, friend, R.id.btnDesafiar);
		ListView list = dance.findViewById(R.id.list);
		assertEquals(friend.getString("user").toUpperCase(), text(dance, R.id.tv_second_user_name1));
		Challenge challenge = danceFirstSongChallenge(dance, list);
		assertEquals(friend.getInt("user_id"), challenge.getRival().getIduser());
		JSONObject pending = call(friend, "userChallenges/1").getJSONArray("guest").getJSONObject(0);
		assertEquals(challenge.getIdchallenge(), pending.getInt("id"));
		assertEquals(me.getInt("user_id"), pending.getInt("host_id"));
	}

	/** J17: a search in the friend's shared songs that only the server answers lists the server's songs. */
	@Test
	@Config(shadows = SongJobsTest.AsyncFilter.class)
	public void searchInAFriendsSongsListsTheServersSongs() throws Exception {
		DanceActivity dance = tapOnFriendsRow(signIn("seeker"), account("sharer"), R.id.btnDesafiar);
		ListView list = dance.findViewById(R.id.list);
		AppHost.runUntil(() -> list.getAdapter() instanceof SongsListAdapter, 10000);
		((EditText) dance.findViewById(R.id.activity_peliculas_et_buscar)).setText("rock");
		dance.findViewById(R.id.btnBuscar).performClick();
		AppHost.runUntil(() -> SongJobsTest.titles(list).equals(List.of("ROCK DEMO")), 20000);
	}

	/** J18 and J14: a received duel whose download is put off, then a song of the phone picked: a solo dance, not the duel's. */
	@Test
	public void songPickedAfterAPutOffDuelIsASoloDance() throws Exception {
		JSONObject me = signIn("putoff");
		call(account("waiter"), "newChallenge/", "friend_id", "" + me.getInt("user_id"), "songCode", ROCK, "songId", "9861");
		DancingJobsTest.placeSong("Own Song", 10000);
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent());
		ListView list = dance.findViewById(R.id.list);
		dance.findViewById(R.id.btnListaSuperInviteFriends).performClick();
		AppHost.runUntil(() -> list.getAdapter() instanceof DuelosListAdapter && list.getAdapter().getCount() > 0, 10000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		awaitDialog(dance, "download").getDialog().findViewById(R.id.notification_btn_2).performClick();
		dance.findViewById(R.id.btnListaSuper).performClick();
		AppHost.runUntil(() -> SongJobsTest.titles(list).contains("OWN SONG"), 10000);
		int own = SongJobsTest.titles(list).indexOf("OWN SONG");
		list.performItemClick(list.getAdapter().getView(own, null, list), own, 0);
		assertNull(startedDance(dance).getSerializableExtra("challenge"));
	}

	/**
	 * J18: the received tab lists a friend's challenge and deletes it; the sent tab lists the duel
	 * waiting for the friend's turn; the finished tab lists a finished duel.
	 */
	@Test
	public void receivedSentAndFinishedChallenges() throws Exception {
		JSONObject me = signIn("challenged");
		JSONObject friend = account("challenger");
		String meId = "" + me.getInt("user_id");
		int received = call(friend, "newChallenge/", "friend_id", meId, "songCode", FUNK, "songId", "9860").getInt("challenge_id");
		String waiting = "" + call(me, "newChallenge/", "friend_id", "" + friend.getInt("user_id"), "songCode", FUNK, "songId", "9860").getInt("challenge_id");
		call(me, "pushFeed/", "challengeId", waiting, "score", "300", "idItunes", FUNK);
		String done = "" + call(me, "newChallenge/", "friend_id", "" + friend.getInt("user_id"), "songCode", FUNK, "songId", "9860").getInt("challenge_id");
		call(me, "pushFeed/", "challengeId", done, "score", "300", "idItunes", FUNK);
		call(friend, "pushFeed/", "challengeId", done, "score", "200", "idItunes", FUNK);
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent().putExtra("bailaAmigos", true));
		ListView list = dance.findViewById(R.id.list);
		dance.findViewById(R.id.btnListaSuperInviteFriends).performClick();
		AppHost.runUntil(() -> list.getAdapter() instanceof DuelosListAdapter, 10000);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(AppHost.texts(row).contains(friend.getString("user").toUpperCase()));
		row.findViewById(R.id.btnDelete).performClick();
		awaitDialog(dance, "deleteDuelo");
		pressOk(dance);
		AppHost.runUntil(() -> !(list.getAdapter() instanceof DuelosListAdapter), 5000);
		assertEquals(0, Challenge.obtenerId(received, dance).getStatus());
		AppHost.runUntil(() -> statusOf(friend, received) == 7, 10000);
		assertListsOneDuelWith(dance, R.id.btnListaSuperChallenges, Integer.parseInt(waiting), friend);
		assertListsOneDuelWith(dance, R.id.rbListaSuperFinalizados, Integer.parseInt(done), friend);
	}

	private static void assertListsOneDuelWith(DanceActivity dance, int tab, int challengeId, JSONObject friend) throws Exception {
		ListView list = dance.findViewById(R.id.list);
		dance.findViewById(tab).performClick();
		AppHost.runUntil(() -> list.getAdapter() instanceof DuelosListAdapter, 10000);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(challengeId, ((Challenge) list.getAdapter().getItem(0)).getIdchallenge());
		assertTrue(AppHost.texts(list.getAdapter().getView(0, null, list)).contains(friend.getString("user").toUpperCase()));
	}

	/** J19: an empty received tab asks for a random rival; accepting starts the duel's dance. */
	@Test
	public void randomDuel() throws Exception {
		JSONObject me = signIn("lonely");
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent().putExtra("bailaAmigos", true));
		dance.findViewById(R.id.btnListaSuperInviteFriends).performClick();
		String rival = text(awaitDialog(dance, "randomDuelo").getDialog().getWindow().getDecorView(), R.id.tv_title);
		pressOk(dance);
		awaitDialog(dance, "download");
		pressOk(dance);
		Challenge challenge = (Challenge) startedDance(dance).getSerializableExtra("challenge");
		assertEquals(rival, challenge.getRival().getName().toUpperCase());
		JSONObject sent = call(me, "userChallenges/0").getJSONArray("host").getJSONObject(0);
		assertEquals(challenge.getIdchallenge(), sent.getInt("id"));
		assertEquals(challenge.getRival().getIduser(), sent.getInt("guest_id"));
	}

	/** J20: a partner dance needs a gift: buy one, pick a shared song, dance; the partners tab lists it. */
	@Test
	public void partnerDanceWithAGift() throws Exception {
		JSONObject friend = account("dancemate");
		DanceActivity dance = tapOnFriendsRow(signIn("partner"), friend, R.id.btnDesafiar2);
		ListView list = dance.findViewById(R.id.list);
		ListView gifts = dance.findViewById(R.id.listProducts);
		AppHost.runUntil(() -> gifts.getAdapter() != null && gifts.getAdapter().getCount() > 0, 10000);
		SongJobsTest.productImage(gifts, "ar.com.na8.fandanz.product.rosa").performClick();
		awaitDialog(dance, "comprarItem");
		pressOk(dance);
		AppHost.runUntil(() -> list.getAdapter() instanceof SongsListAdapter && list.getAdapter().getCount() > 0, 10000);
		dance.findViewById(R.id.btnBuscar).performClick(); // an empty search keeps the shared songs
		Intent started = danceFirstSongIntent(dance, list);
		Partner partner = (Partner) started.getSerializableExtra("partner");
		assertEquals("ar.com.na8.fandanz.product.rosa", ((Product) started.getSerializableExtra("gift")).getIdproduct());
		JSONObject received = call(friend, "userPartners/0").getJSONArray("guest").getJSONObject(0);
		assertEquals(partner.getIdpartner(), received.getInt("id"));
		assertEquals("ar.com.na8.fandanz.product.rosa", received.getString("weapon_id"));

		dance.findViewById(R.id.btnListaSuperPartners).performClick();
		AppHost.runUntil(() -> list.getAdapter() instanceof PartnersListAdapter, 10000);
		assertTrue(AppHost.texts(list.getAdapter().getView(0, null, list)).contains(friend.getString("user").toUpperCase()));
	}

	/**
	 * J17, J18: the searches of the friends and challenges tabs. The friends shown stay until the
	 * search's result reaches the main thread; a sent challenge is found by the rival's name its
	 * row shows.
	 */
	@Test
	@Config(shadows = SongJobsTest.AsyncFilter.class)
	public void friendsAndChallengesSearches() throws Exception {
		JSONObject me = signIn("seeker");
		JSONObject friend = account("sought");
		call(me, "followUsername/", "amigo_id", "" + friend.getInt("user_id"));
		call(me, "newChallenge/", "friend_id", "" + friend.getInt("user_id"), "songCode", FUNK, "songId", "9860");
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent().putExtra("bailaAmigos", true));
		ListView list = dance.findViewById(R.id.list);
		dance.findViewById(R.id.btnListaSuperRandomSong).performClick();
		AppHost.runUntil(() -> list.getAdapter() instanceof FriendsListAdapter && list.getAdapter().getCount() == 2, 10000);
		((EditText) dance.findViewById(R.id.activity_peliculas_et_buscar)).setText(friend.getString("user"));
		assertEquals(2, AppHost.countWhileFiltering(list, () -> dance.findViewById(R.id.btnBuscar).performClick()));
		AppHost.runUntil(() -> list.getAdapter().getCount() == 1, 5000);

		dance.findViewById(R.id.btnListaSuperInviteFriends).performClick();
		AppHost.runUntil(() -> list.getAdapter() instanceof DuelosListAdapter && list.getAdapter().getCount() == 1, 10000);
		((EditText) dance.findViewById(R.id.activity_peliculas_et_buscar)).setText(friend.getString("user"));
		AppHost.countWhileFiltering(list, () -> dance.findViewById(R.id.btnBuscar).performClick());
		AppHost.runUntil(() -> true, 0);
		assertEquals(1, list.getAdapter().getCount());
	}

	/**
	 * J20: a partner dance received on a song this phone lacks is danced once the song is
	 * downloaded; a duel on the downloaded song then starts without a second download.
	 */
	@Test
	public void receivedPartnerDanceIsDancedAfterItsDownload() throws Exception {
		JSONObject me = signIn("invited");
		JSONObject friend = account("inviter");
		String meId = "" + me.getInt("user_id");
		int sent = call(friend, "newPartnerDance/", "friend_id", meId, "songCode", ROCK, "songId", "9861", "gift", "ar.com.na8.fandanz.product.rosa").getInt("partner_id");
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent().putExtra("bailaAmigos", true));
		ListView list = dance.findViewById(R.id.list);
		dance.findViewById(R.id.btnListaSuperPartners).performClick();
		AppHost.runUntil(() -> list.getAdapter() instanceof PartnersListAdapter, 10000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		awaitDialog(dance, "download");
		pressOk(dance);
		File song = new File(Environment.getExternalStorageDirectory(), "Music/rock-demo.mp3");
		AppHost.runUntil(() -> song.exists() && list.getAdapter() instanceof PartnersListAdapter, 20000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(sent, ((Partner) startedDance(dance).getSerializableExtra("partner")).getIdpartner());

		int duel = call(friend, "newChallenge/", "friend_id", meId, "songCode", ROCK, "songId", "9861").getInt("challenge_id");
		dance = AppHost.launch(DanceActivity.class, new Intent().putExtra("bailaAmigos", true));
		ListView duels = dance.findViewById(R.id.list);
		dance.findViewById(R.id.btnListaSuperInviteFriends).performClick();
		AppHost.runUntil(() -> duels.getAdapter() instanceof DuelosListAdapter, 10000);
		duels.performItemClick(duels.getAdapter().getView(0, null, duels), 0, 0);
		assertEquals(duel, ((Challenge) startedDance(dance).getSerializableExtra("challenge")).getIdchallenge());
	}

	/** The player follows the friend, opens the duel screen's friends tab and taps the button on the friend's row. */
	private static DanceActivity tapOnFriendsRow(JSONObject me, JSONObject friend, int button) throws Exception {
		call(me, "followUsername/", "amigo_id", "" + friend.getInt("user_id"));
		DanceActivity dance = AppHost.launch(DanceActivity.class, new Intent().putExtra("bailaAmigos", true));
		dance.findViewById(R.id.btnListaSuperRandomSong).performClick();
		ListView list = dance.findViewById(R.id.list);
		AppHost.runUntil(() -> list.getAdapter() instanceof FriendsListAdapter && list.getAdapter().getCount() == 2, 10000);
		list.getAdapter().getView(1, null, list).findViewById(button).performClick();
		return dance;
	}

	/** Taps the first shared song, accepts its download and returns the dance it starts. */
	private static Intent danceFirstSongIntent(DanceActivity dance, ListView list) {
		AppHost.runUntil(() -> list.getAdapter() instanceof SongsListAdapter && list.getAdapter().getCount() > 0, 10000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		awaitDialog(dance, "download");
		pressOk(dance);
		return startedDance(dance);
	}

	private static Challenge danceFirstSongChallenge(DanceActivity dance, ListView list) {
		return (Challenge) danceFirstSongIntent(dance, list).getSerializableExtra("challenge");
	}

	/** Waits for the dance screen the app starts and checks it is the only one. */
	private static Intent startedDance(DanceActivity dance) {
		Intent[] started = new Intent[1];
		AppHost.runUntil(() -> (started[0] = shadowOf(dance).getNextStartedActivity()) != null, 20000);
		runFor(1000);
		assertEquals(DancingActivity.class.getName(), started[0].getComponent().getClassName());
		assertNull(shadowOf(dance).getNextStartedActivity());
		return started[0];
	}

	private static int statusOf(JSONObject who, int challengeId) {
		try {
			JSONObject all = call(who, "userChallenges/3");
			for (String side : new String[] { "guest", "host" }) {
				for (int i = 0; i < all.getJSONArray(side).length(); i++) {
					if (all.getJSONArray(side).getJSONObject(i).getInt("id") == challengeId) {
						return all.getJSONArray(side).getJSONObject(i).getInt("status");
					}
				}
			}
			return 0;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	// ---- helpers, also used by DancingJobsTest ----

	/** Creates an account on the game server stand-in (the host's part) and returns its log-in reply. */
	static JSONObject account(String name) throws Exception {
		String nanos = Long.toString(System.nanoTime(), 36);
		String unique = name + nanos.substring(nanos.length() - 7);
		JSONObject acc = GameServerStandIn.post("newUser", "username", unique, "email", unique + "@test.example", "password", "pass1234");
		acc.put("email", unique + "@test.example");
		return acc;
	}

	/** Creates an account and signs in with it through the app's e-mail log-in screen. */
	static JSONObject signIn(String name) throws Exception {
		return signIn(account(name));
	}

	/** Signs in with the account through the app's e-mail log-in screen. */
	static JSONObject signIn(JSONObject acc) throws Exception {
		LoginDataActivity login = AppHost.launch(LoginDataActivity.class, new Intent());
		((EditText) login.findViewById(R.id.etEmailLoginData)).setText(acc.getString("email"));
		((EditText) login.findViewById(R.id.etPasswordLoginData)).setText("pass1234");
		login.findViewById(R.id.btnLogin).performClick();
		AppHost.runUntil(() -> prefs().getString("token", "").equals(acc.optString("token")), 30000);
		shadowOf(login).getNextStartedActivity();
		// The host's part: free space on the phone's storage, for the song downloads.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		return acc;
	}

	/** Runs the main looper, its clock and the background work for about the given time. */
	static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		AppHost.runUntil(() -> System.currentTimeMillis() > end, millis + 5000);
	}

	static NotificationDialog latestDialog(FragmentActivity a) {
		return (NotificationDialog) a.getSupportFragmentManager().findFragmentByTag("NotificationDialog");
	}

	/** Waits until the app shows its dialog with the given tag, and returns it. */
	static NotificationDialog awaitDialog(FragmentActivity a, String tag) {
		AppHost.runUntil(() -> latestDialog(a) != null && tag.equals(latestDialog(a).getTagId()) && latestDialog(a).getDialog() != null, 10000);
		return latestDialog(a);
	}

	/** Taps the positive button of the app's dialog. */
	static void pressOk(FragmentActivity a) {
		DialogFragment d = latestDialog(a);
		d.getDialog().findViewById(R.id.notification_btn_1).performClick();
		AppHost.runUntil(() -> true, 0);
	}
}

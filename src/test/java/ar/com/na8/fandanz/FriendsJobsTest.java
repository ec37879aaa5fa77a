package ar.com.na8.fandanz;

import static ar.com.na8.fandanz.GameServerStandIn.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.User;


import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J31–J34: friends and followers, finding and inviting people, Facebook invitations, another user's profile. */
public class FriendsJobsTest extends JobTest {

	/** J31: a follower shows under "followers"; following back lists them as a friend; unfollowing drops them. */
	@Test
	public void friendsAndFollowersFollowAndUnfollow() throws Exception {
		SharedPreferences prefs = signIn();
		JSONObject bea = newPlayer("Bea");
		call(bea, "followUsername/", "amigo_id", prefs.getString("user_id", ""));

		FriendsActivity friends = AppHost.launch(FriendsActivity.class, new Intent());
		AppHost.runUntil(() -> dialog(friends) != null, 10000);
		assertEquals("addFriends", dialog(friends).getTagId());
		click(dialog(friends), R.id.notification_btn_2);

		friends.findViewById(R.id.button_seguidores).performClick();
		String beaRow = bea.getString("user").toUpperCase();
		String beaId = "," + bea.getInt("user_id") + ",";
		AppHost.runUntil(() -> rowTexts(friends, R.id.listView, 1).contains(beaRow), 10000);
		row(friends, R.id.listView, 1).findViewById(R.id.btnFollow).performClick();
		AppHost.runUntil(() -> friendIds(prefs).contains(beaId), 10000);
		assertTrue(rowTexts(friends, R.id.listView, 1).contains(beaRow));

		row(friends, R.id.listView, 1).findViewById(R.id.btnUnfollow).performClick();
		AppHost.runUntil(() -> dialog(friends) != null, 5000);
		assertEquals("unfollow", dialog(friends).getTagId());
		click(dialog(friends), R.id.notification_btn_1);
		AppHost.runUntil(() -> !friendIds(prefs).contains(beaId), 10000);
		assertEquals(0, ((ListView) friends.findViewById(R.id.listView)).getAdapter().getCount());
	}

	/** J32: search a player by name and follow them from the list; invite by e-mail through the send intent. */
	@Test
	public void findPeopleFollowAndInviteByEmail() throws Exception {
		SharedPreferences prefs = signIn();
		JSONObject cleo = newPlayer("Cleo");
		FriendsActivity friends = AppHost.launch(FriendsActivity.class, new Intent());
		friends.findViewById(R.id.button_invitar).performClick();
		InvitarActivity invitar = (InvitarActivity) AppHost.next(friends);
		AppHost.runUntil(() -> !rowTexts(invitar, R.id.listInvitar, 0).isEmpty(), 10000);

		// The suggestions may list Cleo too: wait for the search's own list.
		android.widget.ListAdapter suggested = ((ListView) invitar.findViewById(R.id.listInvitar)).getAdapter();
		((EditText) invitar.findViewById(R.id.inviteInputBuscar)).setText(cleo.getString("user"));
		invitar.findViewById(R.id.buttonInviteBuscar).performClick();
		String cleoRow = cleo.getString("user").toUpperCase();
		AppHost.runUntil(() -> ((ListView) invitar.findViewById(R.id.listInvitar)).getAdapter() != suggested
				&& rowTexts(invitar, R.id.listInvitar, 0).contains(cleoRow), 10000);
		assertEquals(1, ((ListView) invitar.findViewById(R.id.listInvitar)).getAdapter().getCount());
		row(invitar, R.id.listInvitar, 0).findViewById(R.id.button_desafiar).performClick();
		AppHost.runUntil(() -> ((ListView) invitar.findViewById(R.id.listInvitar)).getAdapter().getCount() == 0, 10000);
		assertTrue(friendIds(prefs).contains("," + cleo.getInt("user_id") + ","));

		invitar.findViewById(R.id.buttonInviteEmail).performClick();
		Intent chooser = shadowOf(invitar).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(invitar.getString(R.string.invite_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** J32: a reply whose second player lacks a field lists the first, not the rows of the list before. */
	@Test
	public void searchReplyShortOfAFieldListsWhatItRead() {
		signIn();
		InvitarActivity invitar = AppHost.launch(InvitarActivity.class, new Intent());
		AppHost.runUntil(() -> !rowTexts(invitar, R.id.listInvitar, 0).isEmpty(), 10000);
		invitar.finishedOk(119, "{\"usuarios\":[{\"id\":990001,\"level\":1,\"xp\":0,\"score\":0,\"shares\":0,\"rank\":1,"
				+ "\"name\":\"Zoe Partial\",\"avatar\":\"\",\"pais\":\"Chile\",\"iso\":\"CL\"},{\"id\":990002,\"name\":\"Yan\"}]}");
		assertEquals(1, ((ListView) invitar.findViewById(R.id.listInvitar)).getAdapter().getCount());
		assertTrue(rowTexts(invitar, R.id.listInvitar, 0).contains("ZOE PARTIAL"));
	}

	/**
	 * J32: a search under 4 letters shows the app's message and asks the server nothing; the
	 * message stays when the screen is made anew (the phone turned).
	 */
	@Test
	public void shortSearchShowsMessage() {
		signIn();
		ActivityController<InvitarActivity> controller = Robolectric.buildActivity(InvitarActivity.class, new Intent()).setup();
		InvitarActivity invitar = controller.get();
		((EditText) invitar.findViewById(R.id.inviteInputBuscar)).setText("Bea");
		invitar.findViewById(R.id.buttonInviteBuscar).performClick();
		AppHost.runUntil(() -> dialog(invitar) != null, 5000);
		String message = invitar.getString(R.string.invite_error_buscar_username).toUpperCase();
		assertEquals(message, ((TextView) dialog(invitar).getDialog().findViewById(R.id.tv_content)).getText().toString());
		InvitarActivity turned = controller.recreate().get();
		AppHost.runUntil(() -> dialog(turned) != null, 5000);
		assertEquals(message, ((TextView) dialog(turned).getDialog().findViewById(R.id.tv_content)).getText().toString());
		assertEquals("alert", dialog(turned).getTagId());
	}

	/**
	 * J33: a Facebook user filters the invitable friends and sends one an app request; opened from
	 * the request's link, the app reads the invitation, reports it and deletes the request; the
	 * menu's daily invitation earns coins.
	 */
	@Test
	@Config(shadows = SongJobsTest.AsyncFilter.class)
	public void inviteFacebookFriendAndAcceptInvitation() throws Exception {
		SharedPreferences prefs = signIn(R.id.btnConectarFacebook);
		FriendsActivity friends = AppHost.launch(FriendsActivity.class, new Intent());
		ListView list = (ListView) friends.findViewById(R.id.listView);
		AppHost.runUntil(() -> list.getAdapter() != null && (list.getAdapter().getCount() > 0 || dialog(friends) != null), 10000);
		if (dialog(friends) != null) {
			click(dialog(friends), R.id.notification_btn_2); // "no friends yet": not now
		}
		friends.findViewById(R.id.button_invitar_fb).performClick();
		ActivityController<InvitarFbActivity> shown = Robolectric.buildActivity(InvitarFbActivity.class, shadowOf(friends).getNextStartedActivity()).setup();
		InvitarFbActivity invitarFb = shown.get();
		AppHost.runUntil(() -> rowTexts(invitarFb, R.id.listInvitar, 1).contains("LEE OUTSIDER"), 10000);
		// Back from another screen, the list is read again and holds each friend once.
		ListView invitable = (ListView) invitarFb.findViewById(R.id.listInvitar);
		ListAdapter before = invitable.getAdapter();
		shown.pause().stop().restart().resume();
		AppHost.runUntil(() -> invitable.getAdapter() != before, 10000);
		assertEquals(2, invitable.getAdapter().getCount());
		((EditText) invitarFb.findViewById(R.id.inviteInputBuscar)).setText("kim");
		assertEquals(2, AppHost.countWhileFiltering(invitable, () -> invitarFb.findViewById(R.id.buttonInviteBuscar).performClick()));
		AppHost.runUntil(() -> invitable.getAdapter().getCount() == 1, 5000);
		assertTrue(rowTexts(invitarFb, R.id.listInvitar, 0).contains("KIM OUTSIDER"));
		row(invitarFb, R.id.listInvitar, 0).findViewById(R.id.btnDesafiar).performClick();
		AppHost.runUntil(() -> ShadowToast.showedToast(invitarFb.getString(R.string.invite_fb_to_sended)), 10000);
		String requestId = null;
		for (java.util.Map<String, String> hit : EasyTracker.getInstance(invitarFb).getSentHits()) {
			String label = String.valueOf(hit.get("label"));
			if (label.startsWith("Success ")) {
				requestId = label.substring(8);
			}
		}

		// The app starts anew from the request's link: no session yet, the user still signed in
		// (and already rewarded for today's visit).
		call(me(prefs), "checkAccess/");
		Session.setActiveSession(null);
		AppHost.launch(LoadingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("fandanz://open?request_ids=" + requestId)));
		MenuActivity menu = AppHost.launch(MenuActivity.class, new Intent());
		AppHost.runUntil(() -> ShadowToast.showedToast("Request deleted"), 15000);
		assertTrue(ShadowToast.showedToast("Por aceptar la Invitaci\ufffdn de Sam Standin has ganado 300 Fichas!!"));
		assertFalse(prefs.contains("fbInvitationReqId"));

		// The menu's daily invitation: friends who don't play yet are invited, for coins.
		int coins = coins(prefs);
		View invite = menu.findViewById(R.id.rlInvitarFacebook);
		AppHost.runUntil(() -> invite.getVisibility() == View.VISIBLE, 5000);
		menu.findViewById(R.id.btnInvitarFacebook).performClick();
		AppHost.runUntil(() -> dialog(menu) != null, 5000);
		assertEquals("inviteFbFriend", dialog(menu).getTagId());
		click(dialog(menu), R.id.notification_btn_1);
		AppHost.runUntil(() -> menu.getUsuario().getCoins() == coins + 10, 10000);
		assertEquals(coins + 10, coins(prefs));
		assertEquals(menu.getSystemDate(), prefs.getString("fb_user_daily_invited_last_date", ""));
	}

	/** J34: another player's profile, opened from a search: follow, challenge, block. */
	@Test
	public void otherUsersProfileFollowChallengeBlock() throws Exception {
		SharedPreferences prefs = signIn();
		InvitarActivity invitar = AppHost.launch(InvitarActivity.class, new Intent());
		((EditText) invitar.findViewById(R.id.inviteInputBuscar)).setText("Lucia");
		invitar.findViewById(R.id.buttonInviteBuscar).performClick();
		AppHost.runUntil(() -> rowTexts(invitar, R.id.listInvitar, 0).contains("LUCIA"), 10000);
		ListView found = (ListView) invitar.findViewById(R.id.listInvitar);
		found.performItemClick(row(invitar, R.id.listInvitar, 0), 0, 0);
		UserInfoActivity profile = (UserInfoActivity) AppHost.next(invitar);
		String lucia = "," + profile.getUser_2().getIduser() + ",";
		AppHost.runUntil(() -> ((ListView) profile.findViewById(R.id.my_dances)).getAdapter() != null, 10000);
		assertEquals("LUCIA", ((TextView) profile.findViewById(R.id.text_user_nombre)).getText().toString());
		assertTrue(((ListView) profile.findViewById(R.id.my_dances)).getAdapter().getCount() > 0);

		Button follow = (Button) profile.findViewById(R.id.button_follow);
		follow.performClick();
		AppHost.runUntil(() -> friendIds(prefs).contains(lucia), 10000);
		assertEquals(profile.getString(R.string.message_unfollow), follow.getText().toString());

		profile.findViewById(R.id.button_desafiame).performClick();
		Intent duel = shadowOf(profile).getNextStartedActivity();
		assertEquals(DanceActivity.class.getName(), duel.getComponent().getClassName());
		assertEquals("Lucia", ((User) duel.getSerializableExtra("user")).getName());

		profile.findViewById(R.id.button_block).performClick();
		AppHost.runUntil(() -> dialog(profile) != null, 5000);
		assertEquals("block", dialog(profile).getTagId());
		click(dialog(profile), R.id.notification_btn_1);
		AppHost.runUntil(() -> !friendIds(prefs).contains(lucia), 10000);
		assertEquals(0, call(me(prefs), "searchUsername/", "username", "Lucia").getJSONArray("usuarios").length());
		assertEquals(99, User.obtenerId(profile.getUser_2().getIduser(), profile).getFollow());
	}

	// ---- helpers ----

	/** Plays as a guest through the log-in screen, as a user does; returns the app's preferences. */
	static SharedPreferences signIn() {
		return signIn(R.id.btnJugarYa);
	}

	/** Signs in through the log-in screen's button (guest or Facebook). */
	static SharedPreferences signIn(int button) {
		LoginActivity login = AppHost.launch(LoginActivity.class, new Intent());
		login.findViewById(button).performClick();
		SharedPreferences prefs = login.getSharedPreferences("FanDanzPrefs", Context.MODE_PRIVATE);
		AppHost.runUntil(() -> prefs.contains("user_id"), 20000);
		while (shadowOf(login).getNextStartedActivity() != null) {
			// the screens the log-in opened (help, terms) are left aside
		}
		return prefs;
	}

	/** Another player, made on the game server (not through this app). */
	static JSONObject newPlayer(String name) throws Exception {
		return GameServerStandIn.post("newUser/skip", "username", name + System.nanoTime() % 100000000, "password", "pw");
	}

	static int coins(SharedPreferences prefs) throws Exception {
		return call(me(prefs), "syncUserInfo/", "get", "coins").getInt("coins");
	}

	static JSONObject me(SharedPreferences prefs) throws Exception {
		return new JSONObject().put("user_id", prefs.getString("user_id", "")).put("token", prefs.getString("token", ""));
	}

	/** The ids of the players the game server holds as this user's friends. */
	static String friendIds(SharedPreferences prefs) {
		try {
			JSONArray amigos = call(me(prefs), "syncUserInfo/", "get", "amigos").getJSONArray("amigos");
			StringBuilder ids = new StringBuilder(",");
			for (int i = 0; i < amigos.length(); i++) {
				ids.append(amigos.getJSONObject(i).getInt("id")).append(',');
			}
			return ids.toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static NotificationDialog dialog(Activity activity) {
		NotificationDialog d = (NotificationDialog) ((android.support.v4.app.FragmentActivity) activity)
				.getSupportFragmentManager().findFragmentByTag("NotificationDialog");
		return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
	}

	static void click(NotificationDialog dialog, int button) {
		dialog.getDialog().findViewById(button).performClick();
		AppHost.runUntil(() -> true, 0);
	}

	static View row(Activity activity, int list, int position) {
		ListView listView = (ListView) activity.findViewById(list);
		return listView.getAdapter().getView(position, null, listView);
	}

	/** The texts a user sees on one row of a list, or none while the list is shorter. */
	static java.util.List<String> rowTexts(Activity activity, int list, int position) {
		ListView listView = (ListView) activity.findViewById(list);
		if (listView.getAdapter() == null || listView.getAdapter().getCount() <= position) {
			return java.util.Collections.emptyList();
		}
		return AppHost.texts(row(activity, list, position));
	}
}

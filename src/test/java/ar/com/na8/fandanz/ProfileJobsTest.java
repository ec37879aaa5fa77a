/*
 * Drives the own profile screen end to end under Robolectric against GameServerStandIn, checking
 * both what the screen shows and what the server holds afterwards. The static helpers run in a
 * fixed order: newAccount registers an account, dance and postBody seed server data for it, signIn
 * goes through the log-in screens to the menu, and openProfile closes the menu's first dialog and
 * waits for the profile to load. message waits for the dialog fragment tagged "NotificationDialog"
 * and press clicks one of its buttons and waits for it to go, so tests read a dialog with message
 * and close it with press before the next click. The tests share the app's preferences through
 * prefs(), and ShareJobsTest imports several of these helpers.
 */
package ar.com.na8.fandanz;

import static ar.com.na8.fandanz.AppHost.prefs;
import static ar.com.na8.fandanz.GameServerStandIn.postBody;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.na8.fandanz.adapter.RetosListAdapter;
import ar.com.na8.fandanz.adapter.TopFanListAdapter;
import ar.com.na8.fandanz.model.Country;
import ar.com.na8.fandanz.model.Reto;
import ar.com.na8.fandanz.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** J25–J30: the own profile, its settings, avatar, password, Facebook link and friend code. */
public class ProfileJobsTest extends JobTest {

	/** A new e-mail account on the stand-in that has accepted the terms: its sign-up reply. */
	static JSONObject newAccount() throws Exception {
		// The nanoTime suffix gives each call a username and e-mail not used by earlier calls in
		// the same run.
		long n = System.nanoTime();
		// The reply is kept whole because later steps read user_id, token, email, user and
		// codigo_invitacion from it, and "secret1" is the password that openProfile and
		// ShareJobsTest sign in with.
		JSONObject u = postBody("newUser", "username=P" + n + "&email=p" + n + "@test.example&password=secret1");
		postBody("syncUserAgree/", auth(u));
		return u;
	}

	/** A dance of the account's, sent from another device (pushFeed/): its record and own news. */
	static void dance(JSONObject account, String song, String artist, int score) throws Exception {
		postBody("pushFeed/", auth(account) + "&score=" + score + "&idItunes=http://media.example/" + score + ".mp3&cancion=" + song
				+ "&artista=" + artist + "&album=Album&provider=us&duracion=30");
	}

	/**
	 * Builds the user_id and token pair that the authenticated endpoints take, and callers append
	 * further fields after an '&'; user_id 7 with token abc gives "user_id=7&token=abc".
	 */
	static String auth(JSONObject u) throws Exception {
		return "user_id=" + u.getInt("user_id") + "&token=" + u.getString("token");
	}

	/** Logs in with e-mail from the log-in screen (J05), reaching the menu. */
	static Activity signIn(String email, String password) {
		LoginActivity login = AppHost.launch(LoginActivity.class, new Intent());
		// Draining this queued intent keeps it from being taken for the screen that btnLoginLogin
		// opens.
		shadowOf(login).getNextStartedActivity(); // the help pages of a first run
		login.findViewById(R.id.btnLoginLogin).performClick();
		Activity data = AppHost.next(login);
		type(data, R.id.etEmailLoginData, email);
		type(data, R.id.etPasswordLoginData, password);
		data.findViewById(R.id.btnLogin).performClick();
		// Waits for the screen the log-in button starts, which callers cast to BaseActivity as the
		// menu.
		return awaitNext(data);
	}

	static Activity awaitNext(Activity from) {
		// A one-element array lets the lambda store the activity it finds, because a lambda can
		// only capture effectively final locals.
		Activity[] next = new Activity[1];
		// Polls for up to 20 seconds and returns whatever the last poll stored in next[0].
		AppHost.runUntil(() -> (next[0] = AppHost.next(from)) != null, 20000);
		return next[0];
	}

	/**
	 * Signs in, closes the menu's daily reward as a user does, opens the profile from the menu and
	 * waits for the server's profile (userInfo/).
	 */
	static ProfileActivity openProfile(JSONObject account) throws Exception {
		// The password must match the one newAccount registers.
		BaseActivity menu = (BaseActivity) signIn(account.getString("email"), "secret1");
		// Closes the daily reward dialog with its first button before the menu's profile button is
		// clicked.
		press(menu, R.id.notification_btn_1);
		menu.findViewById(R.id.btnProfile).performClick();
		ProfileActivity profile = (ProfileActivity) awaitNext(menu);
		// A non-empty wins label is taken as the sign that the userInfo/ reply has been bound to
		// the screen.
		AppHost.runUntil(() -> text(profile, R.id.user_wins).length() > 0, 20000);
		return profile;
	}

	static String text(Activity a, int id) {
		// The cast means the id must name a TextView or a subclass of it.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of the app's message dialog once it shows. */
	static String message(BaseActivity a) {
		// Waits for up to 20 seconds for the dialog fragment to be attached before reading it.
		AppHost.runUntil(() -> a.getSupportFragmentManager().findFragmentByTag("NotificationDialog") != null, 20000);
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("NotificationDialog");
		// All texts of the dialog are joined with single spaces, which is why tests match
		// substrings such as "WHERE DO YOU WANT TO SHARE? Facebook Twitter".
		return String.join(" ", AppHost.texts(d.getDialog().getWindow().getDecorView()));
	}

	/** Presses a button of the app's message dialog. */
	static void press(BaseActivity a, int button) {
		// Called only for its wait, so the click below finds a dialog that is already showing.
		message(a);
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("NotificationDialog");
		d.getDialog().findViewById(button).performClick();
		// Waiting for the tag to clear keeps a later message or press from finding this closing
		// dialog.
		AppHost.runUntil(() -> a.getSupportFragmentManager().findFragmentByTag("NotificationDialog") == null, 5000);
	}

	/**
	 * Sets the text directly, without key events.
	 */
	static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/**
	 * The badge and top-fan rows, four entries a row (no screen here shows a short row after a
	 * full one): a short row bound into a full row's recycled view keeps none of its entries.
	 */
	@Test
	public void shortRowInARecycledRowView() throws Exception {
		// A plain Activity only supplies the Context and parent that the adapters need.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(screen);
		ArrayList<ArrayList<Reto>> badges = new ArrayList<>();
		ArrayList<ArrayList<JSONObject>> fans = new ArrayList<>();
		// Builds two rows, the first with four entries and the second with one, so that row 1 can
		// be bound into the view made for row 0.
		for (int n : new int[] { 4, 1 }) {
			badges.add(new ArrayList<>());
			fans.add(new ArrayList<>());
			for (int i = 0; i < n; i++) {
				Reto reto = new Reto();
				// Titles join the row size and index, so the first entry of the full row is "Badge
				// 40" and the one entry of the short row is "Badge 10".
				reto.setTitle("Badge " + n + i);
				badges.get(badges.size() - 1).add(reto);
				fans.get(fans.size() - 1).add(new JSONObject().put("artist", "Artist " + n + i).put("artistImage", ""));
			}
		}
		RetosListAdapter retos = new RetosListAdapter(screen, 0, badges);
		// getView(0, null) builds a full row, and passing it back as the convertView of the
		// one-entry row 1 checks that the second slot's tag ends up null.
		assertNull(retos.getView(1, retos.getView(0, null, list), list).findViewById(R.id.retoBadge2).getTag());
		TopFanListAdapter top = new TopFanListAdapter(screen, 0, fans);
		// The same check for the top-fan adapter, using the second fan's image.
		assertNull(top.getView(1, top.getView(0, null, list), list).findViewById(R.id.imgV_fan2nd).getTag());
	}

	@Test
	public void ownProfileShowsServerInfo() throws Exception {
		JSONObject account = newAccount();
		// The score 4321 is what lbl_score must start with below.
		dance(account, "Profile Song", "Profile Band", 4321);
		postBody("followUsername/", auth(account) + "&amigo_id=1"); // the seeded Lucia
		ProfileActivity profile = openProfile(account);
		// The profile shows the username from the sign-up reply in upper case.
		assertEquals(account.getString("user").toUpperCase(), text(profile, R.id.user_name));
		assertEquals("PROFILE SONG", text(profile, R.id.item_title));
		assertEquals("PROFILE BAND", text(profile, R.id.item_subtitle));
		assertTrue(text(profile, R.id.lbl_score).startsWith("4321"));
		assertEquals(1, ((ListView) profile.findViewById(R.id.listViewDances)).getCount());
		ListView following = (ListView) profile.findViewById(R.id.listViewFollowing);
		assertTrue(AppHost.texts(following.getAdapter().getView(0, null, following)).contains("LUCIA"));
		// getBoolean defaults to true, so a missing refreshBADGE key still counts as a badge
		// refresh that has not finished.
		AppHost.runUntil(() -> !prefs().getBoolean("refreshBADGE", true), 20000);
		assertTrue(((ListView) profile.findViewById(R.id.listview2)).getCount() > 0);
	}

	@Test
	public void settingsCountryAndLogOut() throws Exception {
		JSONObject account = newAccount();
		ProfileActivity profile = openProfile(account);
		// Each click toggles one setting stored in preferences; the expected values assume that
		// expert mode starts off and that sound effects and push start on for a new account.
		profile.findViewById(R.id.activarModoExperto).performClick();
		profile.findViewById(R.id.activoSFX).performClick();
		profile.findViewById(R.id.activoPush).performClick();
		assertEquals(1, prefs().getInt("modoExperto", 0));
		assertEquals(0, prefs().getInt("enableSFX", 1));
		assertEquals(0, prefs().getInt("aceptaPush", 1));

		profile.findViewById(R.id.imgFlag).performClick();
		AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter list = countries.getListView().getAdapter();
		// Spain's position is found by its ISO code rather than a fixed index, so the check does
		// not depend on the order of the country list.
		int spain = 0;
		while (!((Country) list.getItem(spain)).getCode().equals("ES")) {
			spain++;
		}
		shadowOf(countries).clickOnItem(spain);
		// Waits for the user model to take the new country before asking the server for its
		// record.
		AppHost.runUntil(() -> "ES".equals(profile.getUsuario().getPais_iso()), 20000);
		JSONObject held = postBody("userInfo/" + account.getInt("user_id"), auth(account));
		assertEquals("ES", held.getString("iso"));
		// "NO" follows from turning push off above.
		assertEquals("NO", held.getString("notific"));

		profile.findViewById(R.id.btnLogout).performClick();
		assertTrue(message(profile).startsWith("LOG OUT?"));
		press(profile, R.id.notification_btn_1);
		assertTrue(profile.isFinishing());
		assertFalse(prefs().contains("user_id"));
		// After logging out, the local user record for this id is expected to be gone.
		assertNull(User.obtenerId(account.getInt("user_id"), profile, true));
		LoginActivity login = AppHost.launch(LoginActivity.class, new Intent());
		// A relaunched log-in screen that starts no help pages and shows its log-in button is back
		// at the signed-out start, not at a first run.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(View.VISIBLE, login.findViewById(R.id.btnLoginLogin).getVisibility());
	}

	@Test
	public void changeAvatarUploadsPickedImage() throws Exception {
		JSONObject account = newAccount();
		ProfileActivity profile = openProfile(account);
		profile.findViewById(R.id.btnCambiarAvatar).performClick();
		// The avatar button must ask for a picker with ACTION_PICK.
		Intent pick = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A real PNG is written to external storage so that the Uri returned below points at a
		// readable image.
		File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The avatar shows the picked 400x300 photo at half size.
		assertEquals(200, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imgUserAvatar)).getDrawable()).getBitmap().getWidth());
		String avatar = profile.getUsuario().getAvatar();
		assertTrue(avatar.startsWith("http://www.app.example/assets/images/avatar/f-1-"));
		// A file named after the last path segment of the avatar URL must exist in external
		// storage and hold data.
		assertTrue(new File(Environment.getExternalStorageDirectory(), avatar.substring(avatar.lastIndexOf('/') + 1)).length() > 0);
		AppHost.runUntil(() -> {
			try {
				// The server's avatar_image must come to equal the URL the screen holds.
				return avatar.equals(postBody("userInfo/" + account.getInt("user_id"), auth(account)).getString("avatar_image"));
			} catch (Exception e) {
				// Checked exceptions are rethrown as AssertionError because the lambda cannot
				// throw them.
				throw new AssertionError(e);
			}
		}, 20000);
	}

	@Test
	public void changePassword() throws Exception {
		JSONObject account = newAccount();
		ProfileActivity profile = openProfile(account);
		profile.findViewById(R.id.btnChangePass).performClick();
		type(profile, R.id.email_old_pass, "secret1");
		type(profile, R.id.email_new_pass, "newpass9");
		type(profile, R.id.email_new_pass_2, "newpass9");
		profile.findViewById(R.id.btnRequestChangePass).performClick();
		assertTrue(message(profile).contains("YOUR PASSWORD WAS CHANGED."));
		// A direct login with the new password must succeed, and its token is expected to equal
		// the one the app stored.
		JSONObject login = postBody("login", "email=" + account.getString("email") + "&password=newpass9");
		assertEquals(login.getString("token"), prefs().getString("token", ""));
	}

	@Test
	public void changePasswordShowsMistakes() throws Exception {
		ProfileActivity profile = openProfile(newAccount());
		profile.findViewById(R.id.btnChangePass).performClick();
		type(profile, R.id.email_old_pass, "secret1");
		// "abcd" is four characters, one fewer than the minimum the message names.
		type(profile, R.id.email_new_pass, "abcd");
		type(profile, R.id.email_new_pass_2, "abcd");
		profile.findViewById(R.id.btnRequestChangePass).performClick();
		assertTrue(message(profile).contains("AT LEAST 5 CHARACTERS"));
		// The error dialog is closed first so that the next message call waits for the new one.
		press(profile, R.id.notification_btn_1);
		type(profile, R.id.email_new_pass, "newpass9");
		// Both new passwords are long enough but differ, so only the mismatch message can show.
		type(profile, R.id.email_new_pass_2, "newpass8");
		profile.findViewById(R.id.btnRequestChangePass).performClick();
		assertTrue(message(profile).contains("DO NOT MATCH"));
	}

	@Test
	public void linkFacebookAccount() throws Exception {
		JSONObject friend = newAccount();
		// The friend account gets a Facebook id and a Facebook friend list before the tested
		// account links its own Facebook login.
		postBody("joinFbAccount/", auth(friend) + "&fbid=100002");
		postBody("syncFbFriends", auth(friend) + "&friends=[{\"id\":\"100001\"}]");
		JSONObject account = newAccount();
		ProfileActivity profile = openProfile(account);
		profile.findViewById(R.id.btnFBLogin).performClick();
		AppHost.runUntil(() -> profile.findViewById(R.id.btnFBLogin).getVisibility() == View.GONE, 20000);
		assertEquals(4, prefs().getInt("tipoLogin", 0));
		assertEquals("Done!", ShadowToast.getTextOfLatestToast());
		AppHost.runUntil(() -> {
			try {
				// Searches each side's JSON text for "\"id\":<other id>,"; the trailing comma
				// keeps an id of 12 from matching 123, so each account must list the other among
				// its friends.
				return postBody("syncUserInfo/", auth(account) + "&get=amigos").toString().contains("\"id\":" + friend.getInt("user_id") + ",")
						&& postBody("syncUserInfo/", auth(friend) + "&get=amigos").toString().contains("\"id\":" + account.getInt("user_id") + ",");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 20000);
	}

	@Test
	public void useFriendInvitationCode() throws Exception {
		JSONObject friend = newAccount();
		ProfileActivity profile = openProfile(newAccount());
		profile.findViewById(R.id.btnUsarCodigoAmigo).performClick();
		// The friend's invitation code is typed as text.
		type(profile, R.id.etCodigoAmigo, "" + friend.getInt("codigo_invitacion"));
		profile.findViewById(R.id.btnAceptarUsarCodigoAmigo).performClick();
		assertTrue(message(profile).contains("YOU GOT 50 COINS!"));
		// On success the code entry area is hidden, while a refused code leaves it visible, as the
		// last test checks.
		assertEquals(View.GONE, profile.findViewById(R.id.llBotonCarjarCodigoAmigo).getVisibility());
		assertTrue(prefs().getBoolean("used_friend_code", false));
		// The owner of the code is expected to hold 100 coins on the server afterwards.
		assertEquals(100, postBody("userInfo/" + friend.getInt("user_id"), auth(friend)).getInt("coins"));
	}

	@Test
	public void ownFriendCodeIsRefused() throws Exception {
		JSONObject account = newAccount();
		ProfileActivity profile = openProfile(account);
		profile.findViewById(R.id.btnUsarCodigoAmigo).performClick();
		type(profile, R.id.etCodigoAmigo, "" + account.getInt("codigo_invitacion"));
		profile.findViewById(R.id.btnAceptarUsarCodigoAmigo).performClick();
		assertTrue(message(profile).contains("YOU CANNOT USE YOUR OWN CODE."));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.llBotonCarjarCodigoAmigo).getVisibility());
	}
}

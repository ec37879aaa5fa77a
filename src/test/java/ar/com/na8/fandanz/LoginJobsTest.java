/*
 * Drives the log-in screens under Robolectric as a user would, clicking buttons and typing into
 * fields, then checks the intent each screen hands on, the dialog it shows and what it writes to
 * shared preferences and the stored user. Most tests begin with firstStart, which launches the
 * log-in screen and consumes its help intent, so the next nextIntent call sees the screen the
 * clicked button asked for. startedFrom builds that screen and keeps its controller in last, which
 * other job tests read. Dialog checks go through check and shows, which compare the latest
 * dialog's text in capitals. Background replies are awaited with AppHost.runUntil and a timeout.
 */
package ar.com.na8.fandanz;

import static ar.com.na8.fandanz.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import ar.com.na8.fandanz.model.Country;
import ar.com.na8.fandanz.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J02–J08: the log-in gate, Facebook, guest, e-mail log-in, password reset, sign-up, terms. */
public class LoginJobsTest extends JobTest {

	@Test
	public void gateOpensHelpFirstThenRoutesAStoredAccount() {
		// firstStart has already taken the help intent, so the intent read after the click is the
		// one the button produced.
		LoginActivity login = firstStart();
		login.findViewById(R.id.btnJugarYa).performClick();
		assertTrue(startedFrom(login) instanceof LegalActivity);
		// The next start, with the account stored at status 1, goes straight to the terms.
		assertTrue(startedFrom(AppHost.launch(LoginActivity.class, null)) instanceof LegalActivity);
		// With the stored status raised from 1 to 2, the gate is expected to skip the terms and
		// route straight to the menu.
		prefs().edit().putInt("status", 2).commit();
		// Only the intent is read here; the menu activity is never built.
		assertEquals(MenuActivity.class.getName(), nextIntent(AppHost.launch(LoginActivity.class, null)).getComponent().getClassName());
	}

	@Test
	public void facebookLogInSavesTheAccount() {
		LoginActivity login = firstStart();
		login.findViewById(R.id.btnConectarFacebook).performClick();
		Intent next = nextIntent(login);
		SharedPreferences p = prefs();
		assertEquals("100001", p.getString("fbloginId", null));
		assertEquals(1, p.getInt("tipoLogin", 0));
		Class<?> expected = p.getInt("status", 0) == 2 ? MenuActivity.class : LegalActivity.class;
		assertEquals(expected.getName(), next.getComponent().getClassName());
		assertNotNull(storedUser(login));
	}

	@Test
	public void guestPlaysAtOnce() {
		LoginActivity login = firstStart();
		login.findViewById(R.id.btnJugarYa).performClick();
		assertTrue(startedFrom(login) instanceof LegalActivity);
		assertEquals(1, prefs().getInt("status", 0));
		// A guest is stored at status 1 with the default name, so the terms still come before the
		// menu.
		assertEquals("Fandanzer", storedUser(login).getName());
	}

	@Test
	public void emailLogInOpensTheMenu() {
		LoginDataActivity form = openFrom(R.id.btnLoginLogin, LoginDataActivity.class);
		type(form, R.id.etEmailLoginData, "lucia@dancers.example");
		type(form, R.id.etPasswordLoginData, "lucia123");
		form.findViewById(R.id.btnLogin).performClick();
		assertEquals(MenuActivity.class.getName(), nextIntent(form).getComponent().getClassName());
		assertEquals("lucia@dancers.example", prefs().getString("user_login_email", null));
		assertEquals(2, prefs().getInt("status", 0));
		assertEquals("Lucia", storedUser(form).getName());
		assertEquals("AR", storedUser(form).getPais_iso());
	}

	@Test
	public void emailLogInShowsEachMistake() {
		LoginDataActivity form = openFrom(R.id.btnLoginLogin, LoginDataActivity.class);
		// Each call isolates one mistake: "abc" fails the e-mail format check, "lucia-at-dancers"
		// has no @ and gets the register e-mail message, and a three-letter password fails the
		// length check.
		submit(form, R.id.btnLogin, "abc", "lucia123", R.string.error_email_invalid);
		submit(form, R.id.btnLogin, "lucia-at-dancers", "lucia123", R.string.error_register_email);
		submit(form, R.id.btnLogin, "lucia@dancers.example", "abc", R.string.error_password_length);
		// A plain string rather than a resource id, because this text comes from the server's
		// reply and is shown as sent.
		submit(form, R.id.btnLogin, "lucia@dancers.example", "wrong-one", "Wrong e-mail or password.");
	}

	@Test
	public void forgottenPasswordIsSent() {
		LoginDataActivity form = openFrom(R.id.btnLoginLogin, LoginDataActivity.class);
		// The reset uses the same e-mail field; the password is left empty since only the e-mail
		// is sent.
		submit(form, R.id.btnForgot, "nobody-at-all", "", R.string.error_register_email);
		submit(form, R.id.btnForgot, "nobody@dancers.example", "", "That e-mail is not registered.");
		submit(form, R.id.btnForgot, "marco@dancers.example", "", R.string.mensaje_password_send);
	}

	@Test
	public void signUpOverHttpsOpensTheTerms() {
		RegisterActivity form = openFrom(R.id.btnRegisterLogin, RegisterActivity.class);
		String email = "new" + System.nanoTime() + "@dancers.example";
		// The repeated address is typed in upper case, so the match must ignore case; the name
		// suffix is at most five digits because of the modulo.
		fill(form, "Newcomer" + System.nanoTime() % 100000, email, email.toUpperCase(), "secret1");
		form.findViewById(R.id.btnSubmitReg).performClick();
		assertEquals(LegalActivity.class.getName(), nextIntent(form).getComponent().getClassName());
		// The stored e-mail is the lower-case one typed first, not the upper-case repeat.
		assertEquals(email, storedUser(form).getEmail());
		assertEquals(1, prefs().getInt("status", 0));
	}

	@Test
	public void signUpShowsEachMistake() {
		RegisterActivity form = openFrom(R.id.btnRegisterLogin, RegisterActivity.class);
		fill(form, "Dancer", "", "", "secret1");
		check(form, R.id.btnSubmitReg, R.string.msj_campos_vacios);
		fill(form, "Dancer", "d@dancers.example", "d@dancers.example", "abc");
		check(form, R.id.btnSubmitReg, R.string.msj_fmt_pass);
		fill(form, "Dancer", "d@dancers.example", "e@dancers.example", "secret1");
		check(form, R.id.btnSubmitReg, R.string.emails_no_coinciden);
		// An e-mail typed as the user name is refused with its own message.
		fill(form, "d@dancers.example", "d@dancers.example", "d@dancers.example", "secret1");
		check(form, R.id.btnSubmitReg, R.string.msj_user_invalido);
		fill(form, "Another", "lucia@dancers.example", "lucia@dancers.example", "secret1");
		check(form, R.id.btnSubmitReg, "That e-mail is already registered.");
	}

	@Test
	public void termsAcceptedWithACountryOpenTheMenu() {
		LoginActivity login = firstStart();
		login.findViewById(R.id.btnJugarYa).performClick();
		LegalActivity legal = (LegalActivity) startedFrom(login);
		// The accept button stays hidden until a country has been picked.
		assertFalse(legal.findViewById(R.id.buttonAcceptAgree).isShown());
		pickCountry(legal, "Argentina");
		AppHost.runUntil(() -> legal.findViewById(R.id.buttonAcceptAgree).isShown(), 10000);
		// Picking a country shows its name in capitals on the button and stores its ISO code under
		// "iso".
		assertEquals("ARGENTINA", ((TextView) legal.findViewById(R.id.buttonCountryNotList)).getText().toString());
		assertEquals("AR", prefs().getString("iso", null));
		legal.findViewById(R.id.buttonAcceptAgree).performClick();
		Activity menu = startedFrom(legal);
		assertTrue(menu instanceof MenuActivity);
		// The menu tells the server of the agreement; its reply clears the pending status.
		AppHost.runUntil(() -> prefs().getInt("pendingStatus", 0) == 0, 10000);
		assertEquals(2, prefs().getInt("status", 0));
	}

	// ---- what a user does, and what the app shows ----

	static User storedUser(Context ctx) {
		// user_id is stored as a string; the default "0" parses to id 0 when no account is stored.
		return User.obtenerId(Integer.parseInt(prefs().getString("user_id", "0")), ctx);
	}

	/** The next intent the activity hands to the system, waiting for background work. */
	static Intent nextIntent(Activity from) {
		// A one-element array lets the lambda hand out the intent it found, since a lambda cannot
		// assign a local variable.
		Intent[] out = new Intent[1];
		try {
			// getNextStartedActivity consumes what it returns, so each poll yields a later intent,
			// and the loop repeats until one appears or 15 seconds pass.
			AppHost.runUntil(() -> (out[0] = shadowOf(from).getNextStartedActivity()) != null, 15000);
		} catch (AssertionError e) {
			// A timeout is replaced by the text of the dialog on screen, which shows what the app
			// said instead of opening a screen.
			throw new AssertionError("no screen opened; shown: " + dialogText());
		}
		return out[0];
	}

	/** The last screen that startedFrom built. */
	static ActivityController<? extends Activity> last;

	/** Starts the next activity the given one asked for. */
	static Activity startedFrom(Activity from) {
		Intent intent = nextIntent(from);
		try {
			// setup runs the full start-up lifecycle, and the intent is passed on so the new
			// activity sees the extras it was started with.
			last = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			return last.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The log-in screen of a first start, which opens the help first. */
	static LoginActivity firstStart() {
		LoginActivity login = AppHost.launch(LoginActivity.class, null);
		// Asserting on the help intent also consumes it.
		assertEquals(HelpActivity.class.getName(), nextIntent(login).getComponent().getClassName());
		return login;
	}

	private static <T extends Activity> T openFrom(int button, Class<T> cls) {
		LoginActivity login = firstStart();
		login.findViewById(button).performClick();
		return cls.cast(startedFrom(login));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void fill(Activity a, String name, String email, String email2, String password) {
		type(a, R.id.txtNameReg, name);
		type(a, R.id.txtEmailReg, email);
		type(a, R.id.txtRepeatEmailReg, email2);
		type(a, R.id.txtPasswordReg, password);
	}

	private static void submit(Activity a, int button, String email, String password, Object message) {
		type(a, R.id.etEmailLoginData, email);
		type(a, R.id.etPasswordLoginData, password);
		check(a, button, message);
	}

	/** Clicks the button, expects the app's dialog with the message (a string id or a text) and closes it. */
	static void check(Activity a, int button, Object message) {
		a.findViewById(button).performClick();
		// An Integer is read as a string resource id; anything else is used as the literal text.
		String text = message instanceof Integer ? a.getString((Integer) message) : (String) message;
		shows(text);
		// The dialog is closed with its first button, and the wait below ensures a following check
		// cannot match this old dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.notification_btn_1).performClick();
		AppHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
	}

	/** Waits until the latest dialog shows the text (dialogs show it in capitals). */
	static void shows(String text) {
		try {
			// Both sides are compared in upper case, because dialogText upper-cases everything it
			// reads.
			AppHost.runUntil(() -> dialogText().contains(text.toUpperCase()), 15000);
		} catch (AssertionError e) {
			throw new AssertionError("expected \"" + text + "\", shown: " + dialogText());
		}
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// With no dialog, or a closed one, the result is empty, so shows keeps waiting rather than
		// matching stale text.
		return d == null || !d.isShowing() ? "" : String.join(" | ", AppHost.texts(d.getWindow().getDecorView())).toUpperCase();
	}

	/** Opens the country picker and picks the country by name. */
	static void pickCountry(Activity legal, String name) {
		legal.findViewById(R.id.buttonCountryNotList).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = picker.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// The picker's adapter holds Country objects; the name must match exactly, case
			// included.
			if (((Country) items.getItem(i)).getName().equals(name)) {
				shadowOf(picker).clickOnItem(i);
				return;
			}
		}
		// Reached only when no row carries the name.
		throw new AssertionError(name + " not in the country list");
	}
}

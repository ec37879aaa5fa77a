/*
 * Checks that a user's own news can be shared on Facebook and on Twitter, and that the server's
 * share count then goes up. askToShareOwnNews creates an account with one dance, signs in, opens
 * the news and presses the share button of the own item, leaving the share-target dialog open. It
 * stores the account in a field that awaitShares then uses to poll the server's share count, so
 * each test calls it first. The Twitter test also drives the log-in WebView dialog by fetching its
 * page and passing the page's link to the view's client.
 */
package ar.com.na8.fandanz;

import static ar.com.na8.fandanz.GameServerStandIn.postBody;
import static ar.com.na8.fandanz.ProfileJobsTest.auth;
import static ar.com.na8.fandanz.ProfileJobsTest.awaitNext;
import static ar.com.na8.fandanz.ProfileJobsTest.dance;
import static ar.com.na8.fandanz.ProfileJobsTest.message;
import static ar.com.na8.fandanz.ProfileJobsTest.newAccount;
import static ar.com.na8.fandanz.ProfileJobsTest.press;
import static ar.com.na8.fandanz.ProfileJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J24: the user's own news shared on Facebook or Twitter, counted by the server (newShares/). */
public class ShareJobsTest extends JobTest {

	/**
	 * Set by askToShareOwnNews and read by awaitShares, so awaitShares needs askToShareOwnNews to
	 * have run.
	 */
	private JSONObject account;

	/** A new account with one dance of its own (made on another device), its news open, the share asked for. */
	private NewsActivity askToShareOwnNews() throws Exception {
		account = newAccount();
		dance(account, "Share Song", "Share Band", 1200);
		BaseActivity menu = (BaseActivity) signIn(account.getString("email"), "secret1");
		// Closes the menu's first dialog before the news button is clicked.
		press(menu, R.id.notification_btn_1);
		menu.findViewById(R.id.btn_news).performClick();
		NewsActivity news = (NewsActivity) awaitNext(menu);
		ListView list = (ListView) news.findViewById(R.id.listNews);
		View[] share = new View[1];
		// Polls until a row with a visible share button has been laid out.
		AppHost.runUntil(() -> (share[0] = visibleShareButton(list)) != null, 20000);
		share[0].performClick();
		assertTrue(message(news).contains("WHERE DO YOU WANT TO SHARE? Facebook Twitter"));
		return news;
	}

	private static View visibleShareButton(ListView list) {
		// populateItems lays out the list's children so that getChildAt finds rows.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			View button = list.getChildAt(i).findViewById(R.id.btn_email);
			// Only rows whose share button is visible count, which here is the account's own news.
			if (button != null && button.getVisibility() == View.VISIBLE) {
				return button;
			}
		}
		return null;
	}

	private void awaitShares(int shares) {
		AppHost.runUntil(() -> {
			try {
				// Polls the server until its share count for the account equals the expected
				// number.
				return postBody("userInfo/" + account.getInt("user_id"), auth(account)).getInt("shares") == shares;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 20000);
	}

	@Test
	public void shareOnFacebook() throws Exception {
		NewsActivity news = askToShareOwnNews();
		press(news, R.id.notification_btn_1);
		// Waits for the Facebook confirmation toast before checking the count.
		AppHost.runUntil(() -> "Shared on your wall".equals(ShadowToast.getTextOfLatestToast()), 20000);
		awaitShares(1);
		// The user model on the screen must show the same single share.
		assertEquals(1, news.getUsuario().getShares());
	}

	@Test
	public void shareOnTwitter() throws Exception {
		NewsActivity news = askToShareOwnNews();
		press(news, R.id.notification_btn_2);
		Dialog[] login = new Dialog[1];
		// Waits for the Twitter log-in dialog to be showing.
		AppHost.runUntil(() -> (login[0] = ShadowDialog.getLatestDialog()) != null && login[0].isShowing(), 20000);
		// Under Robolectric the WebView loads nothing: the host fetches the page and follows its link.
		WebView web = AppHost.findWebView(login[0].getWindow().getDecorView());
		String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		// Takes the first href of the fetched page.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(link.find());
		// The link is unescaped from "&amp;" and handed to the view's client as though the WebView
		// had navigated to it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&"));
		// Once the log-in completes, the app asks whether to share on Twitter.
		assertTrue(message(news).contains("SHARE ON TWITTER"));
		press(news, R.id.notification_btn_1);
		AppHost.runUntil(() -> "Posted to Twitter".equals(ShadowToast.getTextOfLatestToast()), 20000);
		awaitShares(1);
	}
}

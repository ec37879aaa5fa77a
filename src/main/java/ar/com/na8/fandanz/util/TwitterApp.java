package ar.com.na8.fandanz.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in and the signed-in user, on twitter4j (its URLs come from its own settings). The
 * log-in shows the authorisation page in a dialog and catches the callback URL to get the
 * oauth_verifier. The access token, the user's id, name, screen name and picture are kept in the
 * preferences. Network calls run off the UI thread; the listener is called on the UI thread.
 */
public class TwitterApp {

	public interface TwDialogListener {
		void onComplete(String value);

		void onError(String value);
	}

	static final String CALLBACK_URL = "oauth://twitter-callback";
	private static final String PREFS = "TwitterPrefs";

	private final Activity act;
	private final Twitter twitter;
	private final SharedPreferences prefs;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private TwDialogListener listener;
	private Dialog dialog;

	public TwitterApp(Activity act, String consumerKey, String consumerSecret) {
		this.act = act;
		prefs = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		twitter = new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey(consumerKey).setOAuthConsumerSecret(consumerSecret).build())
				.getInstance();
	}

	public void setListener(TwDialogListener l) {
		listener = l;
	}

	public boolean hasAccessToken() {
		return getToken() != null;
	}

	public void resetAccessToken() {
		prefs.edit().clear().commit();
	}

	/** The user's name, or "". */
	public String getUsername() {
		return prefs.getString("name", "");
	}

	public String getScreenName() {
		return prefs.getString("screen_name", null);
	}

	public long getUserId() {
		return prefs.getLong("user_id", 0);
	}

	public String getToken() {
		return prefs.getString("token", null);
	}

	public String getTokenSecret() {
		return prefs.getString("token_secret", null);
	}

	/** Asks Twitter for the user's picture (blocking); the one kept at log-in if that fails or nobody is logged in. */
	public String getProfileImageURL(long twitterUserId) {
		try {
			return cliente().showUser(twitterUserId).getProfileImageURL();
		} catch (TwitterException | IllegalStateException e) {
			return prefs.getString("image", "");
		}
	}

	/** Posts a status (blocking). */
	void updateStatus(String status) throws TwitterException {
		cliente().updateStatus(status);
	}

	/** The twitter4j client with the token kept in the preferences, which another TwitterApp may have changed. */
	private Twitter cliente() {
		twitter.setOAuthAccessToken(hasAccessToken() ? new AccessToken(getToken(), getTokenSecret(), getUserId()) : null);
		return twitter;
	}

	/** Logs in, unless already logged in, and then calls the listener. */
	public void authorize() {
		if (hasAccessToken()) {
			completar();
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					final RequestToken requestToken = cliente().getOAuthRequestToken(CALLBACK_URL);
					handler.post(new Runnable() {
						public void run() {
							mostrarDialogo(requestToken.getAuthorizationURL());
						}
					});
				} catch (TwitterException e) {
					fallar(e.getMessage());
				}
			}
		}).start();
	}

	private void mostrarDialogo(String url) {
		WebView web = new WebView(act);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				dialog.dismiss();
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null) {
					fallar("denied");
				} else {
					obtenerAccessToken(verifier);
				}
				return true;
			}
		});
		dialog = new Dialog(act);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(web);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				fallar("cancelled");
			}
		});
		dialog.show();
		web.loadUrl(url);
	}

	private void obtenerAccessToken(final String verifier) {
		new Thread(new Runnable() {
			public void run() {
				try {
					AccessToken at = twitter.getOAuthAccessToken(verifier);
					SharedPreferences.Editor e = prefs.edit();
					e.putString("token", at.getToken());
					e.putString("token_secret", at.getTokenSecret());
					e.putLong("user_id", at.getUserId());
					e.putString("screen_name", at.getScreenName());
					e.putString("name", at.getScreenName());
					e.commit();
				} catch (TwitterException ex) {
					fallar(ex.getMessage());
					return;
				}
				try {
					User user = twitter.verifyCredentials();
					prefs.edit().putString("name", user.getName()).putString("image", user.getProfileImageURL()).commit();
				} catch (TwitterException ex) {
					// signed in all the same; the name stays the screen name
				}
				completar();
			}
		}).start();
	}

	private void completar() {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onComplete(getUsername());
				}
			}
		});
	}

	private void fallar(final String error) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onError(error);
				}
			}
		});
	}
}

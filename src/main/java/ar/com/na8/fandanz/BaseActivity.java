package ar.com.na8.fandanz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ar.com.na8.fandanz.adapter.CountryListAdapter;
import ar.com.na8.fandanz.cast.ChromecastChannel;
import ar.com.na8.fandanz.config.Constantes;
import ar.com.na8.fandanz.helper.ConnectionDetector;
import ar.com.na8.fandanz.helper.MyDbHelper;
import ar.com.na8.fandanz.helper.animation.MonsterSurface;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.inappbilling.IabHelper;
import ar.com.na8.fandanz.inappbilling.IabResult;
import ar.com.na8.fandanz.inappbilling.Inventory;
import ar.com.na8.fandanz.inappbilling.Purchase;
import ar.com.na8.fandanz.model.Album;
import ar.com.na8.fandanz.model.Artist;
import ar.com.na8.fandanz.model.Buy;
import ar.com.na8.fandanz.model.Challenge;
import ar.com.na8.fandanz.model.Country;
import ar.com.na8.fandanz.model.Level;
import ar.com.na8.fandanz.model.Partner;
import ar.com.na8.fandanz.model.Product;
import ar.com.na8.fandanz.model.Reto;
import ar.com.na8.fandanz.model.Song;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.tasks.CallSilenceWebServiceTask;
import ar.com.na8.fandanz.tasks.CallWebServiceLoadingTask;
import ar.com.na8.fandanz.tasks.CallWebServiceTask;
import ar.com.na8.fandanz.tasks.MyAsyncTask;
import ar.com.na8.fandanz.tasks.ReadSongsAsync;
import ar.com.na8.fandanz.tasks.ReadingFilesRunnable;
import ar.com.na8.fandanz.util.NeedsLogoutException;
import ar.com.na8.fandanz.util.ObscuredSharedPreferences;
import ar.com.na8.fandanz.util.TwitterApp;
import ar.com.na8.fandanz.util.TwitterShare;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.mobeleader.sps.SpsLib;
import com.mobeleader.sps.SpsListener;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Comparator<Country> so getAllCountries can sort the country list by name with this
 * activity as the comparator; the click and dialog listener interfaces route the shared navigation
 * buttons and the NotificationDialog buttons back here.
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener, NotificationDialog.NotificationDialogListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, Comparator<Country> {

	private static GoogleApiClient apiClient;

	private static ChromecastChannel castChannel;
	/**
	 * Static, so every onCreate rebuilds it, and the most recently created screen's client, with
	 * its callbacks, replaces the previous one for all screens.
	 */
	public static GoogleApiClient mGoogleApiClient;
	/**
	 * Static references to particular screens, set through the setters below; the Google
	 * connection callbacks reach ProfileActivity through getProfileActivity, and onResume reaches
	 * MenuActivity through getMenuActivity.
	 */
	private static DancingActivity da;
	private static MenuActivity ma;
	private static ProfileActivity pa;
	private static final String TAG = BaseActivity.class.getSimpleName();
	private MyAsyncTask task;
	/**
	 * onActivityResult ignores results with this request code while the stored login type counts
	 * as Facebook.
	 */
	protected static int FB_REQUEST_CODE = 64207;
	/**
	 * Shared across screens. estaCargandoFB is cleared whenever a Facebook login attempt ends in
	 * failure or cancel, and after finishedFbOk parses a reply. estaRegistrandoDevice is set when
	 * GCM registration starts and stops onStart from starting another one.
	 */
	public static boolean estaCargandoFB = false;
	public static boolean estaCargandoGoogle = false;
	public static boolean estaRegistrandoDevice = false;
	private static boolean isUsingChromecast = false;
	/**
	 * Request code handed to BaseGameUtils.resolveConnectionFailure; onActivityResult matches it
	 * to finish the Google sign-in resolution.
	 */
	protected static int GOOGLE_REQUEST_CODE = 9001;

	/**
	 * Static store for all screens, wrapping the private "FanDanzPrefs" file in
	 * ObscuredSharedPreferences; every onCreate replaces it, and onStart recreates it if it is
	 * still null.
	 */
	protected static SharedPreferences mSharedPreferences;
	
	/**
	 * Reset to false by each onCreate and set true by the interstitial callbacks; while it is
	 * false, showAdmobInterstitial asks for a load on any screen.
	 */
	protected static boolean mostradoAdmobIntersitial = false;
	
	protected Typeface FONT_REGULAR, FONT_LIGHT, FONT_BOLD;

	/**
	 * True between onStart or onResume and onPause or onStop, that is, while this screen is
	 * started.
	 */
	public boolean check_running = false;
	/**
	 * When false, onStart neither shows the offline pop-up nor switches to offline mode on losing
	 * connectivity, because both sit under the same condition.
	 */
	public boolean permitePopup = true;

	/**
	 * Song limit saved by startSyncOnServer and handed to ReadSongsAsync once the server answers
	 * with return key 110.
	 */
	int limit = 0;

	/**
	 * Display density, read in onCreate and sent as the "density" parameter with every server
	 * call.
	 */
	protected float density = 1;

	/**
	 * Facebook session used by signInWithFacebook and onActivityResult; logoutApp sets it to null
	 * after closing the active session.
	 */
	Session mCurrentSession;

	SessionTracker mSessionTracker;
	protected TwitterApp mTwitter;
	protected TwitterShare twShare = null;
	private User danzer = null;

	private String userId = "";

	private String token = "";

	/**
	 * Policy saved by setPermissiveThreadPolicy so resetThreadPolicy can restore it; while it is
	 * null, the reset does nothing.
	 */
	static StrictMode.ThreadPolicy oldThreadPolicy = null;

	private GoogleCloudMessaging gcm;
	private String regid;

	static int maxFullScreenAds = 3;
	static boolean YaPidio = false;

	/**
	 * Google sign-in guards. mAutoStartSignInflow lets the first connection failure start a
	 * resolution by itself; mSignInClicked lets a later failure do so after
	 * setSignInClicked(true); mResolvingConnectionFailure blocks a second resolution until
	 * onActivityResult returns with GOOGLE_REQUEST_CODE.
	 */
	private boolean mSignInClicked = false;
	private boolean mAutoStartSignInflow = true;
	private boolean mResolvingConnectionFailure = false;

	/**
	 * Gate for loadAd. connectGoogleApiClient sets it false, so no interstitial is requested while
	 * the Google client connects; onConnected (MenuActivity only), onConnectionSuspended and any
	 * failure other than SIGN_IN_REQUIRED set it true again and load.
	 */
	protected boolean canShowAd = true;

	/**
	 * Twitter login callback. On success it logs an analytics event and stores the Twitter user id
	 * and screen name, using "No Name" for an empty name or for an empty or null screen name; it
	 * then posts the credentials to the server through twitterSuccess. On error it only logs an
	 * analytics event.
	 */
	protected final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {
		@Override
		public void onComplete(String value) {
			Map<String, String> gaEvent = MapBuilder.createEvent("Login", "Login TW", "Success", 1L).build();
			EasyTracker.getInstance(BaseActivity.this).send(gaEvent);

			String username = mTwitter.getUsername();
			username = (username.equals("")) ? "No Name" : username;

			String usertw = mTwitter.getScreenName();
			usertw = (usertw == null || usertw.equals("")) ? "No Name" : usertw;

			SharedPreferences.Editor miEditor = mSharedPreferences.edit();
			miEditor.putLong("tw_user_id", mTwitter.getUserId());
			miEditor.putString("tw_screen_name", usertw);
			miEditor.commit();

			twitterSuccess(username);
		}

		@Override
		public void onError(String value) {
			Map<String, String> gaEvent = MapBuilder.createEvent("Login", "Login FB", "Fail", 1L).build();
			EasyTracker.getInstance(BaseActivity.this).send(gaEvent);
		}
	};


	/**
	 * Built once per onCreate and reused for every interstitial load.
	 */
	private AdRequest adRequest;

	private InterstitialAd mInterstitialAd;

	/**
	 * Set the first time onStart reaches the ad step, so agregarPublicidad(0) runs at most once
	 * per screen instance.
	 */
	private boolean unaVezPubli = false;

	/**
	 * Last server error number, set by alertaErrorServer, and -1 until then. Accepting an "error"
	 * dialog while it is 111 logs the user out.
	 */
	protected int errorNumber = -1;

	/**
	 * Current music scan, set by obtenerMusicaDelMovil; the progress getters fall back to defaults
	 * while it is null.
	 */
	ReadingFilesRunnable readingFilesRunnable = null;

	/**
	 * notificationDialog holds the last dialog from the five-string showNoticeDialog so onDestroy
	 * can dismiss it. refId is stored by showUserNotification and passed on to NewsActivity.
	 */
	NotificationDialog notificationDialog = null;
	DialogFragment newFragment = null;
	protected int refId = 0;

	/**
	 * Created by agregarPublicidad; mNextRunnable calls cleanAds on it.
	 */
	SpsLib sps = null;

	public MyAsyncTask getTask() {
		return task;
	}

	public void setTask(MyAsyncTask task) {
		this.task = task;
	}

	public String getUserId_2() {
		return userId;
	}

	public void setUserId(String userIde) {
		this.userId = userIde;
	}
	
	public void setApiClient(GoogleApiClient apiClient) {
		BaseActivity.apiClient = apiClient;
	}

	public void setChromecastChannel(ChromecastChannel castChannel) {
		BaseActivity.castChannel = castChannel;
	}

	public void setIsUsingChromecast(boolean isUsingChromecast) {
		BaseActivity.isUsingChromecast = isUsingChromecast;
	}

	public static boolean isUsingChromecast() {
		return BaseActivity.isUsingChromecast;
	}
	
	public void setDancingActivity(DancingActivity da) {
		BaseActivity.da = da;
	}

	public static DancingActivity getDancingActivity() {
		return da;
	}

	public void setMenuActivity(MenuActivity ma) {
		BaseActivity.ma = ma;
	}

	public static MenuActivity getMenuActivity() {
		return ma;
	}

	public void setProfileActivity(ProfileActivity pa) {
		BaseActivity.pa = pa;
	}

	public static ProfileActivity getProfileActivity() {
		return pa;
	}

	public SharedPreferences getFandanzSharedPreferences() {
		return mSharedPreferences;
	}

	/**
	 * Order matters here: the preferences wrapper is built before getRegistrationId and the user
	 * load read it, and the relaxed thread policy is restored before GCM work and the user load
	 * begin.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// On API 10 and older the thread policy is relaxed to allow network and disk work on the
		// main thread until the restore below; newer versions keep their policy.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			setPermissiveThreadPolicy();
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final DisplayMetrics dm = getResources().getDisplayMetrics();
		density = dm.density;

		// Replacing the static store here means every screen created after this one reads and
		// writes through this wrapper.
		mSharedPreferences = new ObscuredSharedPreferences(this, this.getSharedPreferences("FanDanzPrefs", Context.MODE_PRIVATE));

		FONT_REGULAR = Typeface.createFromAsset(getAssets(), "fonts/Brandon_med.otf");
		FONT_LIGHT = Typeface.createFromAsset(getAssets(), "fonts/Brandon_light.otf");
		FONT_BOLD = Typeface.createFromAsset(getAssets(), "fonts/Brandon_bld.otf");

		// The client asks for the Games scope plus the Plus profile and login scopes and reports
		// connection events to this screen; it connects only later, through
		// connectGoogleApiClient.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Games.API)
				.addScope(Games.SCOPE_GAMES).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_PROFILE).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();

		// Reset so that the new screen may request an interstitial again.
		mostradoAdmobIntersitial = false;
		adRequest = new AdRequest.Builder().build();
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
		
		// Twitter helper built with the app's consumer key and secret. The listener above reacts
		// to its login result, and twShare reuses the same helper for sharing.
		mTwitter = new TwitterApp(this, Constantes.TWITTER_CONSUMER_KEY, Constantes.TWITTER_CONSUMER_SECRET);
		mTwitter.setListener(mTwLoginDialogListener);
		twShare = new TwitterShare(this, mTwitter);

		// The hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			resetThreadPolicy();

		// Application context used later by isNetworkConnected, loadFlagIcon and GCM registration.
		context = getApplicationContext();

		// With Play Services, a stored registration id is reused unless getRegistrationId rejects
		// it (empty, or saved under another app version), in which case registration starts.
		// Without Play Services, the server receives device id "-1" instead.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);

			if (regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			updateDeviceId("-1");
		}
		// Login and onboarding screens skip loading the user. On every other screen, a stored user
		// id that cannot be turned into a user, or any other failure while loading, logs out and
		// finishes the screen.
		if (!(this instanceof LoadingActivity) && !(this instanceof LoginActivity) && !(this instanceof RegisterActivity) && !(this instanceof HelpActivity)
				&& !(this instanceof LegalActivity) && !(this instanceof InstruccionActivity) && !(this instanceof LoginDataActivity)) {
			showLog(TAG, "Carga user");
			try {
				setUsuario(miUsuario());
			} catch (NeedsLogoutException e) {
				logoutApp();
			} catch (Exception e) {
				logoutApp();
			}
		} else {
			showLog(TAG, "No carga user");
		}
	}

	/**
	 * Called on every onResume, so each call puts a new IabHelper in mHelper. Setup runs
	 * asynchronously; when it finishes, even unsuccessfully, a MenuActivity queries the inventory
	 * for the VIP product, and mGotInventoryListener stores whether it is owned. The encoded key
	 * string is passed to IabHelper unchanged.
	 */
	public void initializeInAppBilling() {
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnP2hGn1u2ET9WXhMQIfSFkQO9LQX/oGifJL4IEU5ja4Ha0Rv98F9G+ReVJ5M0nhAVdj5SOvLU2cfSXDesxS3ZA9aOYaOeGFnxc7+8jn5+lADhDDZAo9IuiO9wlfLFO1mOAGfCTXCjhiJrBrdrpaco/Li2Di8inNbRq58HXReTpnZIVu2zjU7uAg3sFDjkRCLhrbZ0MP49uXYkUb7o0Gh2lCB0bIUtYVyXpWgd1dvflTuhD7CKGm+l07WH/R067djOY8hPZmzMBMsEbTZ/fHHvTGAZSuAGJ/v96H7xV3lScVPafUTbXG2h4ptxpeyQbXSraDPRC1yL1AU9CaUlR+IKwIDAQAB";

		mHelper = new IabHelper(this, base64EncodedPublicKey);

		mHelper.enableDebugLogging(false);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				// A failed setup is only logged; the inventory query below is still attempted.
				if (!result.isSuccess()) {
					BaseActivity.showLog(TAG, "Error IAB. Problem setting up in-app billing: " + result);
				}

				List<String> moreSkus = new ArrayList<String>();
				moreSkus.add("ar.com.na8.fandanz.vip");

				if (mHelper != null) {
					if ((BaseActivity.this instanceof MenuActivity)) {
						mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
					}
				}

			}
		});
	}

	/**
	 * Returns true only when Play Services report SUCCESS. A user-recoverable error also yields
	 * false, and no resolution dialog is shown.
	 */
	private boolean checkPlayServices() {
		boolean isAvailable = false;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
			} else {
				isAvailable = false;
			}
		} else {
			isAvailable = true;
		}
		return isAvailable;
	}

	/**
	 * Returns the stored GCM id only when the versionCode saved with it matches the running app.
	 * For example, an id stored under versionCode 12 and read by versionCode 13 gives "", which
	 * makes onCreate register again. The Integer.MIN_VALUE default keeps a missing version from
	 * matching.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = mSharedPreferences;
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			registrationId = "";
		} else {
			int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) {
				registrationId = "";
			}
		}
		return registrationId;
	}

	/**
	 * Returns the versionCode of this package. A NameNotFoundException for the app's own package
	 * is rethrown unchecked.
	 */
	protected static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registration is skipped on the listed screens. Elsewhere it sets estaRegistrandoDevice and
	 * registers on a background thread; the id is then sent to the server on the UI thread and
	 * saved with the current app version.
	 */
	private void registerInBackground() {
		if (!(this instanceof LoadingActivity) && !(this instanceof LoginActivity) && !(this instanceof RegisterActivity) && !(this instanceof HelpActivity)
				&& !(this instanceof LegalActivity) && !(this instanceof InstruccionActivity) && !(this instanceof StoreCoinsActivity)
				&& !(this instanceof MapActivity) && !(this instanceof DancingActivity) && !(this instanceof FriendsActivity)
				&& !(this instanceof NewsDetailActivity) && !(this instanceof InvitarActivity) && !(this instanceof RankDetailActivity)
				&& !(this instanceof RankScoreActivity) && !(this instanceof ResultActivity) && !(this instanceof UserInfoActivity)
				&& !(this instanceof LoginDataActivity)) {
			estaRegistrandoDevice = true;
			new AsyncTask<Void, Void, String>() {
				final long timeSleep = 900L;

				@Override
				protected String doInBackground(Void... params) {
					String msg = "";
					int count = 0;
					regid = "";
					// count < 1 allows a single attempt. An IOException is recorded in msg and
					// followed by a 900 ms pause, and then the loop ends.
					while (count < 1) {
						count++;
						try {
							if (gcm == null) {
								gcm = GoogleCloudMessaging.getInstance(context);
							}
							regid = gcm.register("YOUR_GCM_SENDER_ID");
							msg = "Device registered, registration ID=" + regid;

							// Posted to the UI thread because sendRegistrationIdToBackend starts
							// an AsyncTask through prepareServiceTask; it reads regid, which is
							// already set at this point.
							runOnUiThread(new Runnable() {
								public void run() {
									sendRegistrationIdToBackend();
								}
							});

							// Saved together with the current versionCode so that
							// getRegistrationId accepts it on later starts.
							storeRegistrationId(context, regid);
						} catch (IOException ex) {
							msg = "Error :" + ex.getMessage();
							try {
								Thread.sleep(timeSleep);
							} catch (InterruptedException e) {
							}
						}
					}
					return msg;
				}

				@Override
				protected void onPostExecute(String msg) {
				}
			}.execute(new Void[0]);
		} else
			showLog(TAG, "registerInBackground return");
	}

	/**
	 * Reports the device to the push backend with return key 130 through a silent task. The GCM
	 * registration id travels as "devicename", while "devicetoken" is a fixed 64-character value;
	 * the model and OS version are URL-encoded first.
	 */
	@SuppressWarnings("deprecation")
	private void sendRegistrationIdToBackend() {
		String appName = getString(R.string.app_name);

		String appVersion = "";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String deviceUuid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		String deviceToken = "1234567890123456789012345678901234567890123456789012345678901234";
		String deviceName = regid;
		String deviceModel = "";
		String deviceSystemVersion = "";
		try {
			deviceModel = URLEncoder.encode(Build.MODEL, "UTF-8");
			deviceSystemVersion = URLEncoder.encode(System.getProperty("os.version"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String pushBadge = "enabled";
		String pushAlert = "enabled";
		String pushSound = "enabled";

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("task", "register");
		map.put("appname", "" + appName);
		map.put("appversion", "" + appVersion);
		map.put("deviceuid", "" + deviceUuid);
		map.put("devicetoken", "" + deviceToken);
		map.put("devicename", "" + deviceName);
		map.put("devicemodel", "" + deviceModel);
		// OS versions longer than 25 characters are cut to their first 24. A 30-character value
		// sends 24 characters, while a 25-character value is sent whole.
		if (deviceSystemVersion != null && (deviceSystemVersion.length() > 25))
			map.put("deviceversion", "" + deviceSystemVersion.substring(0, 24));
		else
			map.put("deviceversion", "" + deviceSystemVersion);
		map.put("pushbadge", "" + pushBadge);
		map.put("pushalert", "" + pushAlert);
		map.put("pushsound", "" + pushSound);

		prepareServiceTask("addDevicePost/", 130, map, true);
	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = mSharedPreferences;
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}

	/**
	 * Saves the current policy and installs one built from it that also permits network access,
	 * disk reads and disk writes.
	 */
	protected static void setPermissiveThreadPolicy() {
		oldThreadPolicy = StrictMode.getThreadPolicy();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldThreadPolicy).permitNetwork().permitDiskReads().permitDiskWrites().build());
	}

	protected static void resetThreadPolicy() {
		if (oldThreadPolicy != null)
			StrictMode.setThreadPolicy(oldThreadPolicy);
	}

	/**
	 * Shared navigation: the coins, news and home buttons open their screens through
	 * startActivityAnimated, with CLEAR_TOP. Other view ids do nothing here.
	 */
	@Override
	public void onClick(View v) {
		Intent i = null;
		switch (v.getId()) {
		case R.id.btn_coins:
			i = new Intent(BaseActivity.this, StoreCoinsActivity.class);
			startActivityAnimated(i);
			break;
		case R.id.btn_news:
			i = new Intent(BaseActivity.this, NewsActivity.class);
			startActivityAnimated(i);
			break;
		case R.id.btn_home:
			i = new Intent(BaseActivity.this, MenuActivity.class);
			startActivityAnimated(i);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null)
			showLog(TAG, "Activity result, request code: " + requestCode + ", result code: " + resultCode + ", intent: " + data.getDataString());
		else
			showLog(TAG, "Activity result, request code: " + requestCode + ", result code: " + resultCode + ", intent: null");
		// Request codes -1 and 0 are ignored, and so is FB_REQUEST_CODE while the login type is
		// Facebook. Every other result is dispatched below.
		if ((requestCode == -1 || requestCode == 0) || (logueadoEnFb() && (requestCode == FB_REQUEST_CODE))) {
		} else {

			try {
				// Results with code 64206 are passed to the active Facebook session first. If
				// mCurrentSession is then open, the profile is requested, its id is stored as
				// "fbloginId" and facebookSucced is called; otherwise the loading flag is cleared
				// and facebookCancel is called. Any exception in this block is swallowed, so the
				// checks below still run.
				if (requestCode == 64206) {
					if (Session.getActiveSession() != null) {
						Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

						if (mCurrentSession != null && mCurrentSession.isOpened()) {
							Request.newMeRequest(mCurrentSession, new Request.GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser user, Response response) {
									if (user != null) {
										SharedPreferences.Editor ed = mSharedPreferences.edit();
										ed.putString("fbloginId", user.getId());
										ed.commit();
										facebookSucced(user);
									} else {
										estaCargandoFB = false;
										facebookCancel();
									}
								}
							}).executeAsync();
						} else {
							estaCargandoFB = false;
							facebookCancel();
						}
					}
				}
			} catch (Exception e) {
			}

			// 123 is the request code that getUserAchievements uses for the achievements screen;
			// its result is only logged.
			if (requestCode == 123) {
				showLog(TAG, "Vuelta de la ventana de logros, result code: " + resultCode);
			}

			// Return from the Google sign-in resolution. Both guards are cleared so later failures
			// can start a new resolution, and a successful result reconnects the client.
			if (requestCode == GOOGLE_REQUEST_CODE) {
				showLog(TAG, "onActivityResult");
				mSignInClicked = false;
				mResolvingConnectionFailure = false;
				if (resultCode == RESULT_OK) {
					connectGoogleApiClient();
					showLog(TAG, "Conectado correctamente");
				} else {
					showLog(TAG, "Ha fallado la conexión a Google");
					BaseGameUtils.showActivityResultError(this, requestCode, resultCode, R.string.signin_other_error);
				}
			}
		}
	}

	/**
	 * Starts a Facebook login. An existing session is reused; a null or closed one is replaced by
	 * a fresh session built with the app id from the manifest metadata. A session that was null
	 * opens for read with email, public profile and friends permissions, using SSO with fallback.
	 * A replaced or pending session opens through openActiveSession. Only a session that is
	 * already open here has its profile requested directly; otherwise the login result arrives
	 * through onActivityResult.
	 */
	protected void signInWithFacebook() {

		mSessionTracker = new SessionTracker(getBaseContext(), new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
			}
		}, null, false);

		String applicationId = Utility.getMetadataApplicationId(getBaseContext());
		mCurrentSession = mSessionTracker.getSession();

		TextView txt = (TextView) findViewById(R.id.txt_join_adviceTxt);
		if (txt != null) {
			txt.setText(getString(R.string.txt_join_login_fb));
		}

		// deboCrear is true only when there was no session at all; it picks openForRead below
		// instead of openActiveSession.
		boolean deboCrear = false;
		if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
			
			if (mCurrentSession == null) {
				deboCrear = true;
			}
			
			mSessionTracker.setSession(null);
			Session session = new Session.Builder(getBaseContext()).setApplicationId(applicationId).build();
			Session.setActiveSession(session);
			mCurrentSession = session;
		}

		if (!deboCrear && !mCurrentSession.isOpened() && !mCurrentSession.isClosed()) {
			Session.openActiveSession(this, true, null);
		}else
		if (deboCrear && !mCurrentSession.isOpened()) {
			Session.OpenRequest openRequest = new Session.OpenRequest(this);
			if (openRequest != null) {
				openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
				openRequest.setPermissions(Arrays.asList("email", "public_profile", "user_friends"));
				openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

				mCurrentSession.openForRead(openRequest);
			}
		}

		if (mCurrentSession.isOpened()) {
			Request.newMeRequest(mCurrentSession, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if (user != null) {

						SharedPreferences.Editor ed = mSharedPreferences.edit();
						ed.putString("fbloginId", user.getId());
						ed.commit();

						facebookSucced(user);
					} else {
						estaCargandoFB = false;
						facebookFail();
					}
				}
			}).executeAsync();
		}

	}

	/**
	 * Adopts the reported session only if it is open and no session is held yet. Every other state
	 * is ignored.
	 */
	protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state != null && state.isOpened()) {
			if (mCurrentSession == null)
				mCurrentSession = session;
		} else if ((session == null || session.isClosed()) || (session == null || !session.isClosed())) {
		}
	}

	protected Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	GraphUser fbuser;

	public void setFbuser(GraphUser fbuser) {
		this.fbuser = fbuser;
	}

	/**
	 * Hooks for subclasses for login success, failure and cancellation; they are empty here.
	 */
	protected void facebookSucced(GraphUser user) {
	}

	protected void facebookFail() {
	}

	protected void facebookCancel() {
	}

	/**
	 * Links the Facebook account on the server. It keeps the user in fbuser and sends its id and
	 * e-mail silently with return key 155.
	 */
	protected void joinFbAccountOnServer(GraphUser user) {
		setFbuser(user);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("fbid", "" + user.getId());
		map.put("email", "" + getFbEmail(user));
		prepareServiceTask("joinFbAccount/", 155, map, true);
	}

	/**
	 * Reads the e-mail first as a Graph property and then from the raw map. A null user or a
	 * missing e-mail gives "", never null.
	 */
	protected String getFbEmail(GraphUser user) {
		
		if (user == null) {
			return "";
		}
		
		String email = null;
		try {
			email = (String) user.getProperty("email");
		} catch (Exception e) {
			try {
				email = user.asMap().get("email").toString();
			} catch (Exception e1) {
			}
		}
		email = (email == null ? "" : email);
		return email;
	}

	public User getUsuario() {
		return danzer;
	}

	public void setUsuario(User usuario) {
		this.danzer = usuario;
	}

	/**
	 * Returns today's date in local time as year-month-day. onResume compares it with the stored
	 * last-invite date, so two calls on the same day return equal strings.
	 */
	public String getSystemDate() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd", Locale.getDefault());
		Date fecha = c.getTime();
		return dateFormat.format(fecha);
	}

	/**
	 * Both overloads have empty bodies, so showLog calls produce no output.
	 */
	public static void showLog(String tag, String msg, boolean show) {
	}

	public static void showLog(String tag, String msg) {
	}



	/**
	 * The Google client is connected. gg_login is stored as true so the next onStart connects
	 * again. Outside the login and onboarding screens, every completed challenge is pushed as an
	 * achievement. ProfileActivity shows its achievements button, and MenuActivity re-enables ads
	 * and requests an interstitial.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		showLog(TAG, "onConnected, Google API Client connected: " + mGoogleApiClient.isConnected());

		mSharedPreferences.edit().putBoolean("gg_login", true).commit();

		if (!(this instanceof LoadingActivity) && !(this instanceof LoginActivity) && !(this instanceof RegisterActivity) && !(this instanceof HelpActivity)
				&& !(this instanceof LegalActivity) && !(this instanceof InstruccionActivity) && !(this instanceof LoginDataActivity)) {
			unlockAllLevelsGamesAchievements();
		}

		if (this instanceof ProfileActivity) {
			getProfileActivity().showHideGoogleAchievementsButton(true);
		}

		if (this instanceof MenuActivity) {


			canShowAd = true;
			loadAd();

		}
	}

	/**
	 * Marks gg_login false, re-enables ads and loads one, hides the profile achievements button
	 * and reconnects. The reconnect sets canShowAd to false again, after the load request has
	 * already been made.
	 */
	@Override
	public void onConnectionSuspended(int i) {

		showLog(TAG, "onConnectionSuspended");
		
		canShowAd = true;
		loadAd();

		mSharedPreferences.edit().putBoolean("gg_login", false).commit();

		showLog(TAG, "Connection suspended, try to reconnect (" + i + ")");

		if (this instanceof ProfileActivity) {
			getProfileActivity().showHideGoogleAchievementsButton(false);
		}
		connectGoogleApiClient();
	}

	/**
	 * SIGN_IN_REQUIRED stores gg_login as false, so later onStart calls skip the automatic
	 * connect; any other error re-enables ads and loads one. A resolution is tried only if none is
	 * pending and either the automatic first attempt is still available or the user pressed
	 * sign-in; both of those are used up here.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		showLog(TAG, "Connection failed. " + connectionResult.getErrorCode() + ", " + connectionResult.getResolution());

		if (this instanceof ProfileActivity) {
			getProfileActivity().showHideGoogleAchievementsButton(false);
		}

		if (connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) {
			mSharedPreferences.edit().putBoolean("gg_login", false).commit();
		}else{
			
			canShowAd = true;
			loadAd();
		}

		if (!mResolvingConnectionFailure && (mSignInClicked || mAutoStartSignInflow)) {
			mAutoStartSignInflow = false;
			mSignInClicked = false;
			mResolvingConnectionFailure = true;

			showLog(TAG, "auto start sign in flow: " + mAutoStartSignInflow + ", resolving connection failure: " + mResolvingConnectionFailure);

			// resolveConnectionFailure returns false when it could not start a resolution.
			// Clearing the guard then lets a later failure try again.
			if (!BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, connectionResult,
					GOOGLE_REQUEST_CODE, "Error")) {
				mResolvingConnectionFailure = false;

			}
		}
	}

	/**
	 * Unlocks one achievement by id only while the client is connected; otherwise it only logs. An
	 * IllegalStateException from the Games call is swallowed.
	 */
	public void unlockGamesAchievement(String idAchievement) {
		if (mGoogleApiClient.isConnected()) {
			showLog(TAG, "ID achievement: " + idAchievement);
			try {
				Games.Achievements.unlock(mGoogleApiClient, idAchievement);
			} catch (IllegalStateException e) {
			}
		} else {
			showLog(TAG, "Google API client not connected");
		}
	}

	/**
	 * Opens the Games achievements screen with request code 123. When disconnected it does nothing
	 * but log.
	 */
	public void getUserAchievements() {
		if (mGoogleApiClient.isConnected()) {
			startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 123);
		} else {
			showLog(TAG, "getUSerAchievements, Google API client not connected");
		}
	}


	/**
	 * Blocks interstitial loads until a connection callback sets canShowAd again, then starts
	 * connecting.
	 */
	public void connectGoogleApiClient() {
		canShowAd = false;
		mGoogleApiClient.connect();
	}

	public boolean isGoogleApiConnected() {
		return mGoogleApiClient.isConnected();
	}

	/**
	 * Signs out of Games only when connected; the client itself is not disconnected here.
	 */
	public void closeGoogleApiSession() {
		if (mGoogleApiClient.isConnected()) {
			Games.signOut(mGoogleApiClient);
		}
	}

	/**
	 * Walks the challenges of every level and unlocks the Games achievement of each one whose done
	 * flag is 1. The others are only logged.
	 */
	public void unlockAllLevelsGamesAchievements() {
		showLog(TAG, "Se desbloquean todos los logros que haya obtenido el usuario y no hayan sido desbloqueados antes");
		ArrayList<Level> listaNiveles = Level.obtenerTodos(this);
		for (Level nivel : listaNiveles) {

			ArrayList<Reto> listaRetos = nivel.getRetos();
			for (Reto reto : listaRetos) {
				if (reto.getDone() == 1) {
					showLog(TAG, "Reto hecho: " + reto.getTitle(), false);
					unlockGamesAchievement(reto.getGamesAchievementId());
				} else {
					showLog(TAG, "Reto sin hacer: " + reto.getTitle(), false);
				}
			}
		}
	}

	public void setSignInClicked(boolean clicked) {
		this.mSignInClicked = clicked;
	}

	/**
	 * Uses the application context from onCreate. Returns true when the active network is
	 * connected or connecting, and false when there is no active network.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());

	}

	/**
	 * Toggles the layout. A visible one plays the scale-out animation and becomes GONE when it
	 * ends; a hidden one plays scale-in and becomes VISIBLE when it ends. Because visibility only
	 * changes at the end, a second call during a hide still sees VISIBLE and restarts the hide.
	 * clearAnimation cancels any running animation first.
	 */
	public void showHideLayoutAnimated(final RelativeLayout layout) {
		Animation animationHide = AnimationUtils.loadAnimation(this, R.anim.scale_anim_out);
		Animation animationShow = AnimationUtils.loadAnimation(this, R.anim.scale_anim_in);

		animationHide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.GONE);
			}
		});

		animationShow.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}
		});

		if (layout.getVisibility() == View.VISIBLE) {
			layout.clearAnimation();
			layout.startAnimation(animationHide);
		} else {
			layout.clearAnimation();
			layout.startAnimation(animationShow);
		}
	}

	/**
	 * Uses the same animations as the toggle above, but the direction comes from show instead of
	 * the current visibility.
	 */
	public void showHideLayoutAnimated(final RelativeLayout layout, boolean show) {
		Animation animationHide = AnimationUtils.loadAnimation(this, R.anim.scale_anim_out);
		Animation animationShow = AnimationUtils.loadAnimation(this, R.anim.scale_anim_in);

		animationHide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.GONE);
			}
		});

		animationShow.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}
		});

		if (!show) {
			layout.clearAnimation();
			layout.startAnimation(animationHide);
		} else {
			layout.clearAnimation();
			layout.startAnimation(animationShow);
		}
	}

	/**
	 * Installs the interstitial listener and requests a load; the ad is shown as soon as it loads.
	 * On a DanceActivity in DUELO or PAREJA mode, both a load failure and closing the ad start the
	 * duel or pair dance, so the game continues either way. A DanceActivity always requests a
	 * load, while other screens do so only while mostradoAdmobIntersitial is false. A null
	 * activity requests nothing.
	 */
	protected void showAdmobInterstitial(final Activity activity, final Constantes.TIPO_BAILE tipoBaile) {
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				showLog(TAG, "onAdLoaded");
				mInterstitialAd.show();
				mostradoAdmobIntersitial = true;
			}

			@Override
			public void onAdOpened() {
				showLog(TAG, "onAdOpened");
				mostradoAdmobIntersitial = true;
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				showLog(TAG, "onAdFailedToLoad: " + errorCode);
				if (BaseActivity.this instanceof DanceActivity && tipoBaile != null) {
					if (tipoBaile == Constantes.TIPO_BAILE.DUELO) {
						((DanceActivity) activity).iniciarDuelo();
					} else if (tipoBaile == Constantes.TIPO_BAILE.PAREJA) {
						((DanceActivity) activity).iniciarBailePareja();
					}
				}
			}

			@Override
			public void onAdClosed() {
				showLog(TAG, "onAdClosed");
				if (BaseActivity.this instanceof DanceActivity && tipoBaile != null) {
					if (tipoBaile == Constantes.TIPO_BAILE.DUELO) {
						((DanceActivity) activity).iniciarDuelo();
					} else if (tipoBaile == Constantes.TIPO_BAILE.PAREJA) {
						((DanceActivity) activity).iniciarBailePareja();
					}
				}
				mostradoAdmobIntersitial = true;
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
				showLog(TAG, "onAdLeftApplication");
			}
		});

		if (activity != null) {
			if (!mostradoAdmobIntersitial)
				loadAd();
			if (activity instanceof DanceActivity)
				loadAd();
		}
	}

	/**
	 * Requests an interstitial only for non-VIP users (the cached vip_user flag) and only while
	 * canShowAd is true. The listener set by showAdmobInterstitial decides what happens once it
	 * loads.
	 */
	protected void loadAd() {
		showLog(TAG, "Es usuario VIP? " + esUsuarioVip());
		if (!esUsuarioVip()) {
			showLog(TAG, "(loadAd)Can show ad? " + canShowAd);
			if (canShowAd) {
				showLog(TAG, "(loadAd)Usuario con publicidad, debería mostrarse!");
				mInterstitialAd.loadAd(adRequest);
			}
		}
	}


	/**
	 * Callback from the service tasks, carrying the return key that was given to
	 * prepareServiceTask. Key 109 (a syncMusic chunk was answered) stores refreshRank as now minus
	 * 15 × 60000 = 900,000 ms. Key 110 (startMusicSync was answered) starts reading songs.
	 */
	public void finishedOk(int screen, String respuesta) {
		showLog(TAG, "Respuesta del servidor: " + respuesta);

		if (screen == 109) {
			SharedPreferences.Editor ed = mSharedPreferences.edit();
			int numMinutes = 15;
			long millisPerMinute = 60000L;
			ed.putLong("refreshRank", new Date().getTime() - (numMinutes * millisPerMinute));
			ed.commit();
		} else if (screen == 110) {
			syncMyMusic();
		}
	}

	/**
	 * Cuts the value to length characters and appends "...", so truncate("Fandanz", 5) gives
	 * "Fanda...". Shorter values and null are returned unchanged.
	 */
	public String truncate(String value, int length) {
		if (value != null && value.length() > length) {
			value = value.substring(0, length) + "...";
		}
		return value;
	}


	/**
	 * Works like prepareServiceTask but always uses CallWebServiceLoadingTask, and does nothing in
	 * offline mode. The caller's map is emptied while its entries are copied, so it cannot be
	 * reused after the call.
	 */
	public void serviceTask(String path, int claveRetorno, HashMap<String, String> map) {
		if (!FandanzApplication.modoOffline) {

			String auserId = mSharedPreferences.getString("user_id", "");
			String aToken = mSharedPreferences.getString("token", "");

			// Kept in task so finishedFbOk can read its reply and onPause or onStop can dismiss
			// its dialogs.
			task = new CallWebServiceLoadingTask();

			task.setEntidad(this);
			task.setCtx(this);
			task.setLocaleLang(mSharedPreferences.getString("language", "en"));

			// Every request starts with token, user id, density and api version 14, followed by
			// the caller's entries.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token", "" + aToken));
			nameValuePairs.add(new BasicNameValuePair("user_id", "" + auserId));
			nameValuePairs.add(new BasicNameValuePair("density", "" + density));
			nameValuePairs.add(new BasicNameValuePair("api", "14"));
			if (map != null) {
				Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> pairs = it.next();
					System.out.println(pairs.getKey() + " = [hidden]");
					nameValuePairs.add(new BasicNameValuePair("" + pairs.getKey(), "" + pairs.getValue()));
					it.remove();
				}
			}
			task.setNameValuePairs(nameValuePairs);
			task.setClaveRetorno(claveRetorno);
			task.execute("https://www.dance-game.example/index12.php/api14/" + path);
		}
	}

	/**
	 * Overloads of the four-argument form: a missing map means no extra parameters, and a missing
	 * flag means a non-silent task.
	 */
	public void prepareServiceTask(String path, int claveRetorno, boolean silenceService) {
		prepareServiceTask(path, claveRetorno, null, silenceService);
	}

	public void prepareServiceTask(String path, int claveRetorno) {
		prepareServiceTask(path, claveRetorno, null, false);
	}

	public void prepareServiceTask(String path, int claveRetorno, HashMap<String, String> map) {
		prepareServiceTask(path, claveRetorno, map, false);
	}

	/**
	 * Main entry for server calls. Silent calls use CallSilenceWebServiceTask and the others use
	 * CallWebServiceTask; the reply comes back through the task with claveRetorno. Offline mode
	 * skips the call entirely, and the copy loop empties the caller's map.
	 */
	public void prepareServiceTask(String path, int claveRetorno, HashMap<String, String> map, boolean silenceService) {
		if (!FandanzApplication.modoOffline) {

			String auserId = mSharedPreferences.getString("user_id", "");
			String aToken = mSharedPreferences.getString("token", "");

			if (silenceService)
				task = new CallSilenceWebServiceTask();
			else
				task = new CallWebServiceTask();

			task.setEntidad(this);
			task.setCtx(this);
			task.setLocaleLang(mSharedPreferences.getString("language", "en"));

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token", "" + aToken));
			nameValuePairs.add(new BasicNameValuePair("user_id", "" + auserId));
			nameValuePairs.add(new BasicNameValuePair("density", "" + density));
			nameValuePairs.add(new BasicNameValuePair("api", "14"));
			if (map != null) {
				Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> pairs = it.next();
					System.out.println(pairs.getKey() + " = [hidden]");
					nameValuePairs.add(new BasicNameValuePair("" + pairs.getKey(), "" + pairs.getValue()));
					it.remove();
				}
			}
			task.setNameValuePairs(nameValuePairs);
			task.setClaveRetorno(claveRetorno);
			task.execute("https://www.dance-game.example/index12.php/api14/" + path);
		}
	}

	/**
	 * Marks the friend as followed (follow 1) in the local database before telling the server with
	 * return key 120, and flags the badge for refresh.
	 */
	public void seguirUsuario(User friend) {
		friend.setFollow(1);
		friend.updateOnDb(this);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("amigo_id", "" + friend.getIduser());
		serviceTask("followUsername/", 120, map);

		SharedPreferences.Editor miEditor = mSharedPreferences.edit();
		miEditor.putBoolean("refreshBADGE", true);
		miEditor.commit();
	}

	/**
	 * Sets follow to 0 locally, then tells the server with return key 120.
	 */
	public void unfollowUsuario(User friend) {
		friend.setFollow(0);
		friend.updateOnDb(this);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("amigo_id", "" + friend.getIduser());
		serviceTask("unfollowUsername/", 120, map);
	}

	/**
	 * Stores follow 99 locally for a blocked user, then tells the server with return key 149.
	 */
	public void blockUser(User friend) {
		friend.setFollow(99);
		friend.updateOnDb(this);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("amigo_id", "" + friend.getIduser());
		serviceTask("blockUsername/", 149, map);
	}

	/**
	 * Saves a login reply. The fields token, user_id, status, level, score, rank, xp, shares and
	 * user are required, and a missing one throws JSONException before anything is stored; email,
	 * avatar_image, coins, pending and codigo_invitacion are optional. Preferences receive the
	 * session values and refresh flags, and then the local user is created or updated. The
	 * returned status is the server's value, or 0 when the database write fails; finishedFbOk
	 * opens the menu for 2 and the legal screen for 1.
	 */
	protected int guardarLogin(JSONObject jsonO) throws JSONException {
		Log.e(TAG, "JSON fields: " + jsonO.names());
		String atoken = jsonO.getString("token");
		int auserId = jsonO.getInt("user_id");

		int status = jsonO.getInt("status");
		int level = jsonO.getInt("level");
		int score = jsonO.getInt("score");
		int rank = jsonO.getInt("rank");
		int xp = jsonO.getInt("xp");
		int coins = 0;
		int pending = 0;
		int shares = jsonO.getInt("shares");
		int codigoInvitacion = 0;
		String user = jsonO.getString("user");

		String pais = mSharedPreferences.getString("pais", "");
		String iso = mSharedPreferences.getString("iso", "");

		// The server's country replaces the stored one only when it is non-empty, and in that case
		// iso is read as well.
		if (jsonO.has("pais") && !jsonO.getString("pais").equals("")) {
			pais = jsonO.getString("pais");
			iso = jsonO.getString("iso");
		}

		String email = "";
		if (jsonO.has("email")) {
			email = jsonO.getString("email");
		}
		String avatar = "";
		if (jsonO.has("avatar_image")) {
			avatar = jsonO.getString("avatar_image");
		}
		if (jsonO.has("coins")) {
			coins = jsonO.getInt("coins");
		}

		if (jsonO.has("pending")) {
			pending = jsonO.getInt("pending");
		}

		// When fullsong is present, noads must be present too. Positive counts are recorded as
		// purchases.
		if (jsonO.has("fullsong")) {
			int fullsong = jsonO.getInt("fullsong");
			if (fullsong > 0) {
				comprarFullSong(fullsong);
			}

			int noads = jsonO.getInt("noads");
			if (noads > 0) {
				comprarNoAds(noads);
			}
		}

		showLog(TAG, "JSON recibido: " + jsonO.toString());

		if (jsonO.has("codigo_invitacion")) {
			codigoInvitacion = jsonO.getInt("codigo_invitacion");
		}

		SharedPreferences.Editor miEditor = mSharedPreferences.edit();
		miEditor.putString("user_id", "" + auserId);
		miEditor.putString("user_id_temp", "" + auserId);
		miEditor.putString("user", user);
		miEditor.putString("token", atoken);
		miEditor.putInt("status", status);
		miEditor.putInt("level", level);
		miEditor.putInt("score", score);
		miEditor.putInt("xp", xp);
		miEditor.putInt("coins", coins);
		miEditor.putInt("rank", rank);
		miEditor.putInt("codigo_invitacion", codigoInvitacion);

		miEditor.putString("pais", pais);
		miEditor.putString("iso", iso);

		miEditor.putString("email", email);
		miEditor.putString("avatar", avatar);

		// needsLogout "no" is what lets onStart keep screens open.
		miEditor.putString("needsLogout", "no");
		miEditor.putString("primerLogin", "true");

		miEditor.putBoolean("refreshDuelo", true);
		miEditor.putBoolean("refreshFavs", true);
		miEditor.putBoolean("refreshProd", true);
		miEditor.putBoolean("refreshBADGE", true);
		miEditor.putBoolean("refreshFriends", true);
		miEditor.putBoolean("refreshCoins", false);
		miEditor.putBoolean("refreshLevel", true);

		miEditor.putInt("badgePending", pending);
		miEditor.putInt("badgePendNews", 0);

		miEditor.commit();

		showLog(TAG, "Codigo invitación: " + codigoInvitacion);

		// A null result means the user is not in the local database yet, so it is created and
		// saved here.
		User miUsuario = User.obtenerId(auserId, this, true);
		if (miUsuario == null) {
			showLog(TAG, "Usuario ya existe");
			miUsuario = new User(auserId, user, avatar, 0, level, xp, score, rank, pais, iso, shares);
			miUsuario.setEmail(email);
			miUsuario.setToken(atoken);
			miUsuario.setCoins(coins);
			showLog(TAG, "Codigo: " + codigoInvitacion);
			miUsuario.setCodigoInvitacion(codigoInvitacion);

			// Up to four attempts to save the user and read it back
			int intentos = 4;
			User result = null;
			// intentos-- > 0 runs the body with 4, 3, 2 and 1, so there are at most four saves,
			// stopping at the first read-back that finds the user.
			while (intentos-- > 0) {
				miUsuario.save(this);
				result = User.obtenerId(auserId, this, true);
				if (result != null) {
					break;
				}
			}
			if (result == null) {
				status = 0;
			}
			return status;
		}

		showLog(TAG, "Usuario ya existe");
		miUsuario.setAvatar(avatar);
		miUsuario.setEmail(email);
		miUsuario.setToken(atoken);
		miUsuario.setFollow(0);
		miUsuario.setLevel(level);
		miUsuario.setName(user);
		miUsuario.setRank(rank);
		miUsuario.setScore(score);
		miUsuario.setXp(xp);
		miUsuario.setPais(pais);
		miUsuario.setPais_iso(iso);
		miUsuario.setShares(shares);
		miUsuario.setCoins(coins);
		miUsuario.setCodigoInvitacion(codigoInvitacion);
		// If updateOnDb reports fewer than one affected row, the status becomes 0.
		if (miUsuario.updateOnDb(this) < 1) {
			status = 0;
		}

		return status;
	}

	/**
	 * Records a full-song purchase: a fixed product whose Buy carries qty with used set to 0,
	 * after which the product is saved.
	 */
	private void comprarFullSong(int qty) {
		Product aProduct = new Product();
		aProduct.setIdproduct("ar.com.na8.fandanz.product.fullsong");
		aProduct.setKind(0);
		aProduct.setSection(0);
		aProduct.setTitle("FullSong");
		aProduct.setLongDescription("fullsong");
		aProduct.setMinXp(10);
		aProduct.setCoinsPrice(3800);
		aProduct.setQty(50);

		int buyQty = qty;
		if (buyQty > 0) {
			int newQty = buyQty;
			Buy buy = new Buy();
			buy.setFecha(new Date());
			buy.setProduct(aProduct);
			buy.setQty(newQty);
			buy.setUsed(0);
			buy.save(this);
			aProduct.setBuyed(buy);
		}

		aProduct.save(this);

	}

	/**
	 * Records the VIP product with qty. agregarPublicidad looks up its Buy by the same sku and
	 * skips ads while its quantity is above 0.
	 */
	protected void comprarNoAds(int qty) {
		Product aProduct = new Product();
		aProduct.setIdproduct("ar.com.na8.fandanz.vip");
		aProduct.setKind(0);
		aProduct.setSection(0);
		aProduct.setTitle("VIP");
		aProduct.setLongDescription("vip");
		aProduct.setMinXp(0);
		aProduct.setCoinsPrice(0);
		aProduct.setQty(qty);

		int buyQty = qty;
		if (buyQty > 0) {
			int newQty = buyQty;
			Buy buy = new Buy();
			buy.setFecha(new Date());
			buy.setProduct(aProduct);
			buy.setQty(newQty);
			buy.setUsed(0);
			buy.save(this);
			aProduct.setBuyed(buy);
		}

		aProduct.save(this);

	}

	protected void irAlMenu() {
		Intent i = new Intent(BaseActivity.this, MenuActivity.class);
		startActivityAnimated(i);
	}

	protected void irALegales() {
		Intent i = new Intent(BaseActivity.this, LegalActivity.class);
		startActivityAnimated(i);
	}


	/**
	 * Interprets the reply of the current task after a Facebook login. No task, an empty reply or
	 * "UnknownHostException" returns false. A reply with errorNumber shows the server message, in
	 * Spanish when the language is "es". A reply with user_id is saved through guardarLogin and
	 * leads to the menu or legal screen. Returns true only once guardarLogin has returned, and
	 * estaCargandoFB is cleared whenever the JSON branch is reached.
	 */
	public boolean finishedFbOk() {
		String respuesta = "";
		boolean resultOk = false;
		if (getTask() != null)
			respuesta = getTask().getRespuesta();

		if (respuesta != null) {
			if (respuesta.length() <= 0) {
			} else {
				if (respuesta.equalsIgnoreCase("UnknownHostException")) {
				} else {
					try {
						JSONObject jsonO = new JSONObject(respuesta);
						if (jsonO.has("errorNumber")) {
							String error = jsonO.getString("error");
							if (mSharedPreferences.getString("language", "en").equals("es"))
								error = jsonO.getString("error_es");

							if (error.length() > 0) {

								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setTitle(getString(R.string.login_login));
								builder.setMessage(error).setCancelable(false);
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});

								AlertDialog alert = builder.create();
								alert.show();
							}
						} else if (jsonO.has("user_id")) {
							int status = guardarLogin(jsonO);
							resultOk = true;

							if (status == 2) {
								irAlMenu();
							} else if (status == 1) {
								irALegales();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						estaCargandoFB = false;
					}
				}
			}
		}
		return resultOk;
	}

	/**
	 * Shows a server error as an "error" dialog in the user's language, while an empty message
	 * logs out instead. Error 500 with error_desc "0" or "false" is dropped silently. errorNumber
	 * is kept so that accepting the dialog when it is 111 logs out.
	 */
	public void alertaErrorServer(String title, JSONObject jsonO) throws JSONException {

		String error = jsonO.getString("error");
		if (mSharedPreferences.getString("language", "en").equals("es"))
			error = jsonO.getString("error_es");

		if (error.length() > 0) {
			errorNumber = jsonO.getInt("errorNumber");
			if (errorNumber == 500) {
				String desc = jsonO.getString("error_desc");
				if (desc.equals("0") || desc.equals("false")) {
					return;
				}
			}
			showNoticeDialog(title, error, "http://dance-game.example/assets/images/circle4.png", null, "error");
		} else {
			logoutApp();
		}
	}

	public void alertUser(String title, String msg) {
		showNoticeDialog(title, msg, "http://dance-game.example/assets/images/circle2.png", null, "alert");
	}


	/**
	 * A tipoLogin of 1, 4 or 8 counts as a Facebook login; 0 is the default when none is stored.
	 */
	protected boolean logueadoEnFb() {
		int tipoLogin = mSharedPreferences.getInt("tipoLogin", 0);
		showLog(TAG, "login tipo: " + tipoLogin);
		return (tipoLogin == 1 || tipoLogin == 4 || tipoLogin == 8);
	}

	/**
	 * A tipoLogin of 2 or 5 counts as a Twitter login.
	 */
	protected boolean logueadoEnTw() {
		int tipoLogin = mSharedPreferences.getInt("tipoLogin", 0);
		return (tipoLogin == 2 || tipoLogin == 5);
	}

	/**
	 * Closes the Facebook session when the login type is Facebook and drops the Twitter token. It
	 * removes the session keys, including registration_id, so the next start registers with GCM
	 * again, marks needsLogout "yes", resets the database and finishes this screen. With
	 * needsLogout at "yes", BaseActivity.onStart finishes any screen that starts afterwards.
	 */
	protected void logoutApp() {
		FandanzApplication.hayPopupAbierto = false;

		if (logueadoEnFb()) {
			Session sess = Session.getActiveSession();
			if (sess != null) {
				sess.closeAndClearTokenInformation();
				sess.close();
				Session.setActiveSession(null);
				mCurrentSession = null;
			}
		}
		if (mTwitter.hasAccessToken()) {
			mTwitter.resetAccessToken();
		}

		SharedPreferences.Editor e = mSharedPreferences.edit();
		e.remove("user_id");
		e.remove("token");
		e.remove("email");
		e.remove("status");
		e.remove("device_id");
		e.remove("lastItemUsed");
		e.remove("registration_id");
		e.remove("tipoLogin");

		e.remove("canciones");
		e.putString("needsLogout", "yes");
		e.putString("primerLogin", "false");
		e.putString("sincronizeMusica", "false");
		e.commit();

		MyDbHelper db = MyDbHelper.getInstance(this);
		db.resetDatabase(this);


		finishAnimated();
	}



	/**
	 * Loads the current user from the stored user_id and caches it in danzer. An empty or
	 * non-numeric id ends in NeedsLogoutException. Other failures, such as an id of 0 or less or
	 * one not in the database, fall back to the cached danzer when it is set, and otherwise also
	 * end in NeedsLogoutException.
	 */
	public User miUsuario() throws NeedsLogoutException {

		try {
			String auserId = mSharedPreferences.getString("user_id", "");
			int nro = Integer.parseInt(auserId);
			if (nro <= 0) {
				throw new NeedsLogoutException();
			} else {
				User result = User.obtenerId(nro, this, true);
				if (result == null) {
					throw new NeedsLogoutException();
				} else {
					setUsuario(result);
					return result;
				}
			}
		} catch (NumberFormatException e) {
			throw new NeedsLogoutException();
		} catch (Exception e) {
			if (danzer != null)
				return danzer;
			else
				throw new NeedsLogoutException();
		}

	}

	public Song checkearSong(int idsong, String idItunes, String title, int aid, String artist, int albumid, String album, String provider, int seek, int length,
			String artist_image) {
		Song song;
		if (idItunes != null && !idItunes.equals("") && idItunes.startsWith("http://") && !idItunes.startsWith("rtsp://")
				&& !idItunes.startsWith("http://cdn-preview") && !idItunes.startsWith("https://p.scdn.co/")) {
			// Local path built from the external storage root, the Music folder and
			// DanceActivity.nombreArchivoCancion(title).
			String nuevaRuta = Environment.getExternalStorageDirectory().getPath() + "/Music/" + DanceActivity.nombreArchivoCancion(title);
			File file = new File(nuevaRuta);
			if (file.exists() && file.canRead()) {
				song = Song.obtenerIdItunes(nuevaRuta, this);
				if (song == null) {
					song = crearNuevaSong(idsong, idItunes, title, aid, artist, albumid, album, provider, seek, length, artist_image);
				}
			} else {
				song = new Song();
				song.setIdsong(idsong);
				song.setLength(length);
				String durationValue = formatearLength(length);
				song.setFormatedLength(durationValue);
				song.setTitle(title);
				Artist art = Artist.obtenerName(artist, this);
				if (art == null) {
					try {
						art = new Artist();
						art.setIdartist(aid);
						art.setName(artist);
						art.setArtist_image(artist_image);
						art.save(this);
					} catch (Exception e) {
					}
				}
				Album alb = Album.obtenerTitle(album, this);
				if (alb == null) {
					alb = new Album();
					alb.setIdalbum(albumid);
					alb.setTitle(album);
					try {
						alb.save(this);
					} catch (Exception e) {
					}
				}
				song.setAlbum(alb);
				song.setArtist(art);
				song.setIditunes(idItunes);
				song.setLength(length);
				song.setFormatedLength(durationValue);
			}
		} else {

			song = Song.obtenerId(idsong, this);
			if (song != null) {
				// A non-empty idItunes overwrites the stored one; the title is always rewritten,
				// and the duration is refreshed when it changed.
				if (!idItunes.equals("")) {
					song.setIditunes(idItunes);
					song.updateEntity("itunes_id", idItunes, this);
				}
				actualizarDuracion(length, song);
				song.setTitle(title);
				song.updateEntity("title", title, this);
			} else {

				song = Song.obtenerIdItunes(idItunes, this);
				if (song != null) {
					actualizarDuracion(length, song);
				} else {
					song = crearNuevaSong(idsong, idItunes, title, aid, artist, albumid, album, provider, seek, length, artist_image);
				}
			}
		}
		return song;
	}

	/**
	 * Splits seconds into hours, minutes and seconds for the localized formats. 245 gives h 0, m
	 * 4, s 5 and the short format. 3725 gives h 1, m (3725 - 3600) / 60 = 2, s 3725 - 3600 - 120 =
	 * 5 and the complete format.
	 */
	private String formatearLength(int length) {
		String durationValue;
		long duration = length;
		long h = (duration / 3600);
		long m = (duration - (3600 * h)) / 60;
		long s = duration - ((3600 * h) + (60 * m));
		if (h == 0)
			durationValue = String.format(getString(R.string.duration_message), m, s);
		else
			durationValue = String.format(getString(R.string.duration_message_complete), h, m, s);
		return durationValue;
	}

	/**
	 * Writes a new duration only when it is positive and differs from the stored one. The raw
	 * value goes to the column spelled "lenght", and the formatted text goes to "formated_length".
	 */
	private void actualizarDuracion(int length, Song song) {
		if (length > 0 && song.getLength() != length) {
			song.setLength(length);
			song.updateEntity("lenght", "" + length, this);
			String durationValue = formatearLength(length);

			song.setFormatedLength(durationValue);
			song.updateEntity("formated_length", durationValue, this);
		}
	}

	/**
	 * Creates and saves a song. For a non-empty artist name, the artist is looked up by name and
	 * created when unknown. The album is always looked up by title and created when unknown. Save
	 * failures for the artist or album are swallowed.
	 */
	private Song crearNuevaSong(int idsong, String idItunes, String title, int aid, String artist, int albumid, String album, String provider, int seek, int length,
			String artist_image) {
		Song song = new Song();
		song.setIdsong(idsong);
		song.setIditunes(idItunes);
		song.setTitle(title);

		if (artist != null && !artist.equals("")) {
			Artist art = Artist.obtenerName(artist, this);
			if (art == null) {
				art = new Artist();
				art.setIdartist(aid);
				art.setName(artist);
				art.setArtist_image(artist_image);
				try {
					art.save(this);
				} catch (Exception e) {
				}
			}
			song.setArtist(art);
		}
		Album alb = Album.obtenerTitle(album, this);
		if (alb == null) {
			alb = new Album();
			alb.setIdalbum(albumid);
			alb.setTitle(album);
			try {
				alb.save(this);
			} catch (Exception e) {
			}
		}
		song.setAlbum(alb);
		song.setProvider(provider);
		song.setSeek(seek);
		song.setLength(length);

		song.save(this);

		return song;
	}

	/**
	 * Inserts or updates another user. An existing row only gets avatar, rank, level and score,
	 * plus follow unless follow is -1; name, xp, country and shares stay as stored. An unknown
	 * user is saved with every given value, follow included.
	 */
	public User checkearUsuario(int elId, String name, String avatar, int follow, int rank, int score, String pais, String iso, int shares, int level, int xp) {

		User friend = User.obtenerId(elId, this);

		if (friend != null) {
			friend.setAvatar(avatar);
			friend.setRank(rank);
			friend.setLevel(level);
			friend.setScore(score);
			if (follow != -1)
				friend.setFollow(follow);
			friend.fastUpdateOnDb(this);
		} else {
			friend = new User(elId, name, avatar, follow, level, xp, score, rank, pais, iso, shares);

			friend.save(this);
		}

		return friend;
	}

	/**
	 * Inserts or updates a duel, returning null when the song is missing or has an empty title. An
	 * existing duel takes the new status only if its own status is neither -1 nor 0: a stored 2
	 * with incoming 3 becomes 3, while a stored 0 stays 0. A new duel parses fecha as
	 * year-month-day hours:minutes:seconds and keeps the current time when parsing fails.
	 */
	public Challenge checkearChallenge(int elId, User creador, User rival, int status, Song song, String fecha, Product weapon) {
		Challenge duelo;
		if (song == null || song.getTitle().equals("")) {
			duelo = null;
		} else {

			duelo = Challenge.obtenerId(elId, this);
			if (duelo != null) {
				if (duelo.getStatus() != -1 && duelo.getStatus() != 0 && duelo.getStatus() != status) {
					duelo.setStatus(status);
					duelo.updateEntity("status", "" + status, this);
				}
			} else {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date fecha1 = new Date();
				try {
					fecha1 = dateFormat.parse(fecha);
				} catch (ParseException e) {
				}

				duelo = new Challenge();
				duelo.setIdchallenge(elId);
				duelo.setStatus(status);
				duelo.setFecha(fecha1);
				duelo.setCreador(creador);
				duelo.setRival(rival);
				duelo.setSong(song);
				duelo.setWeapon(weapon);

				duelo.save(this);
			}
		}

		return duelo;
	}

	/**
	 * Applies the same rules as checkearChallenge to a Partner record.
	 */
	public Partner checkearPartner(int elId, User creador, User rival, int status, Song song, String fecha, Product weapon) {
		Partner aPartner;
		if (song == null || song.getTitle().equals("")) {
			aPartner = null;
		} else {

			aPartner = Partner.obtenerId(elId, this);
			if (aPartner != null) {
				if (aPartner.getStatus() != -1 && aPartner.getStatus() != 0 && aPartner.getStatus() != status) {
					aPartner.setStatus(status);
					aPartner.updateEntity("status", "" + status, this);
				}
			} else {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date fecha1 = new Date();
				try {
					fecha1 = dateFormat.parse(fecha);
				} catch (ParseException e) {
				}

				aPartner = new Partner();
				aPartner.setIdpartner(elId);
				aPartner.setStatus(status);
				aPartner.setFecha(fecha1);
				aPartner.setCreador(creador);
				aPartner.setRival(rival);
				aPartner.setSong(song);
				aPartner.setWeapon(weapon);

				aPartner.save(this);
			}
		}

		return aPartner;
	}

	/**
	 * Scans the Music, media and Download folders of external storage on a new thread, passing
	 * offset and limit to the reader. Nothing starts when external storage is missing.
	 */
	public void obtenerMusicaDelMovil(int offset, int limit) {
		File external = Environment.getExternalStorageDirectory();
		if (external != null && external.exists()) {
			String root1 = external.getPath() + "/Music/";
			String root2 = external.getPath() + "/media/";
			String root3 = external.getPath() + "/Download/";

			ArrayList<String> dirs = new ArrayList<String>();
			dirs.add(root1);
			dirs.add(root2);
			dirs.add(root3);
			readingFilesRunnable = new ReadingFilesRunnable(dirs, offset, limit, this);
			new Thread(readingFilesRunnable).start();
		}
	}

	/**
	 * Progress getters for the scan. Before it starts they report "Scanning...", 1 file and 0
	 * read, so read divided by total is 0 rather than a division by zero.
	 */
	public String currentScan() {
		return (readingFilesRunnable != null) ? readingFilesRunnable.currentScan() : "Scanning...";
	}

	public int cantArchivos() {
		return (readingFilesRunnable != null) ? readingFilesRunnable.cantArchivos() : 1;
	}

	public int archivosLeidos() {
		return (readingFilesRunnable != null) ? readingFilesRunnable.archivosLeidos() : 0;
	}

	/**
	 * Replaces the local library with the scan result. Songs, artists, albums and duels are
	 * deleted, refresh flags are set and refreshRank is stored as now minus ten minutes; then the
	 * scanned entries are inserted in bulk and returned. Returns null when no scan was started.
	 */
	public ArrayList<Song> getCanciones() {
		if (readingFilesRunnable != null) {
			ArrayList<HashMap<String, String>> toConvert = readingFilesRunnable.getCanciones();

			Song.deleteAllSongs(this);
			Artist.deleteAllArtists(this);
			Album.deleteAllAlbums(this);
			Challenge.deleteAll(this);

			SharedPreferences.Editor miEditor = mSharedPreferences.edit();
			miEditor.putBoolean("refreshDuelo", true);
			miEditor.putBoolean("refreshBADGE", true);
			miEditor.putLong("refreshRank", (new Date().getTime() - (10 * 60 * 1000)));
			miEditor.commit();

			return Song.insertMassive(toConvert, this);
		} else {
			return null;
		}
	}

	/**
	 * First step of a music sync: stores the limit and asks the server to start. finishedOk with
	 * key 110 then calls syncMyMusic.
	 */
	protected void startSyncOnServer(int limitt) {
		limit = limitt;
		prepareServiceTask("startMusicSync/", 110);
	}

	/**
	 * Starts ReadSongsAsync with the stored limit unless one is already running.
	 */
	protected void syncMyMusic() {
		ReadSongsAsync rsa = new ReadSongsAsync();
		if (!ReadSongsAsync.getIsRunnning()) {
			rsa.setActivity(this);
			rsa.setLimit(limit);
			rsa.execute();
		}
	}

	/**
	 * Sends one JSON chunk as musicList with return key 109.
	 */
	public void envioParcial(String json) {
		showLog(TAG, "JSON envio canciones: " + json.toString());
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("musicList", json);
		prepareServiceTask("syncMusic/", 109, map, false);
	}

	/**
	 * Null lists are ignored. Otherwise the songs are sent in chunks and sincronizeMusica is
	 * stored as "true".
	 */
	public void refrescarListadoLocal(ArrayList<Song> canciones) {
		if (canciones != null) {
			preprarJsonSincroCanciones(canciones);

			SharedPreferences.Editor miEditor = mSharedPreferences.edit();
			miEditor.putString("sincronizeMusica", "true");
			miEditor.commit();
		}
	}

	// Sends the songs to the server in chunks of 50
	protected void preprarJsonSincroCanciones(ArrayList<Song> canciones) {
		// Each song becomes an item object with quoted title, artist, album, genre and idItunes,
		// and its length as a string under "lenght". A chunk is closed and sent after every 50th
		// song and after the last one, and commas go only between songs of the same chunk, so 120
		// songs go out as 50, 50 and 20. An empty list sends nothing.
		String json = "{\"music\":[";
		int i = 0;
		int tam = canciones.size();
		for (Song song : canciones) {
			i++;
			json += "{\"item\":{\"title\":" + JSONObject.quote(String.valueOf(song.getTitle())) + ",\"artist\":" + JSONObject.quote(String.valueOf(song.getArtistName()))
					+ ",\"album\":" + JSONObject.quote(String.valueOf(song.getAlbumTitle())) + ",\"lenght\":\"" + song.getLength()
					+ "\",\"genre\":" + JSONObject.quote(String.valueOf(song.getGenreName())) + ",\"idItunes\":" + JSONObject.quote(String.valueOf(song.getIditunes()))
					+ "}}";
			if (i % 50 == 0 || i == tam) {
				json += "]}";

				final String Ajson = json;
				Runnable rr = new Runnable() {
					public void run() {
						envioParcial(Ajson);
					}
				};
				// run() is called directly, so each chunk is posted from the calling thread, in
				// order.
				rr.run();

				json = "{\"music\":[";
			} else if (i < tam) {
				json += ",";
			}
		}
	}

	/**
	 * Plays a sound, keeps refId, and opens a dialog whose tag decides what happens on accept:
	 * kind 1 is pushDuelo, 5 to 8 and 104 are pushDueloNews, 101 is pushPartner, and anything else
	 * is push.
	 */
	public void showUserNotification(String title, String msg, int kind, int refId) {
		MediaPlayer mp = MediaPlayer.create(this, R.raw.v2_update_complete);
		mp.start();
		this.refId = refId;
		switch (kind) {
		case 1:
			showNoticeDialog(title, msg, "http://dance-game.example/assets/images/circle2.png", null, "pushDuelo");
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 104:
			showNoticeDialog(title, msg, "http://dance-game.example/assets/images/circle2.png", null, "pushDueloNews");
			break;
		case 101:
			showNoticeDialog(title, msg, "http://dance-game.example/assets/images/circle2.png", null, "pushPartner");
			break;
		default:
			showNoticeDialog(title, msg, "http://dance-game.example/assets/images/circle2.png", null, "push");
		}
	}

	/**
	 * Counts a share. Analytics labels red 1 as FB and any other value as TW. The local share
	 * count goes up by one. At 10, 20, 30, 50 and 100 shares, and on every share beyond 100, the
	 * matching achievement is unlocked together with the lower ones, while 25 shares unlock
	 * nothing. The server is then told silently with return key 137. Nothing happens without a
	 * loaded user.
	 */
	public void SumarCompartirFb(int red, int kind, int subkind, int feed_id) {
		showLog(TAG, "sumarCompartirFb");
		Map<String, String> gaEvent = MapBuilder.createEvent("Share", "Kind " + kind, "Success " + (red == 1 ? "FB" : "TW"), (long) subkind)
				.build();
		EasyTracker.getInstance(this).send(gaEvent);

		User user = getUsuario();
		if (user != null) {
			int shares = user.getShares();
			user.setShares(shares + 1);
			user.updateEntity("shares", user.getShares() + "", this);

			switch (user.getShares()) {
			case 10:
				unlockGamesAchievement("CgkIhon8ra0aEAIQKg");
				break;
			case 20:
				unlockGamesAchievement("CgkIhon8ra0aEAIQKg");
				unlockGamesAchievement("CgkIhon8ra0aEAIQKw");
				break;
			case 30:
				unlockGamesAchievement("CgkIhon8ra0aEAIQKg");
				unlockGamesAchievement("CgkIhon8ra0aEAIQKw");
				unlockGamesAchievement("CgkIhon8ra0aEAIQLA");
				break;
			case 50:
				unlockGamesAchievement("CgkIhon8ra0aEAIQKg");
				unlockGamesAchievement("CgkIhon8ra0aEAIQKw");
				unlockGamesAchievement("CgkIhon8ra0aEAIQLA");
				unlockGamesAchievement("CgkIhon8ra0aEAIQLQ");
				break;
			case 100:
				unlockGamesAchievement("CgkIhon8ra0aEAIQKg");
				unlockGamesAchievement("CgkIhon8ra0aEAIQKw");
				unlockGamesAchievement("CgkIhon8ra0aEAIQLA");
				unlockGamesAchievement("CgkIhon8ra0aEAIQLQ");
				unlockGamesAchievement("CgkIhon8ra0aEAIQLg");
				break;

			}
			if (user.getShares() > 100) {
				unlockGamesAchievement("CgkIhon8ra0aEAIQKg");
				unlockGamesAchievement("CgkIhon8ra0aEAIQKw");
				unlockGamesAchievement("CgkIhon8ra0aEAIQLA");
				unlockGamesAchievement("CgkIhon8ra0aEAIQLQ");
				unlockGamesAchievement("CgkIhon8ra0aEAIQLg");
			}

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("red", "" + red);
			map.put("kind", "" + kind);
			map.put("subkind", "" + subkind);
			map.put("feed_id", "" + feed_id);
			prepareServiceTask("newShares/", 137, map, true);
		}
	}

	protected void updateInfo(String key, int claveRetorno) {
		updateInfo(key, claveRetorno, true);
	}

	/**
	 * Asks syncUserInfo for one field named by key, through serviceTask and its loading task.
	 * actualizarMonedas asks for "coins" with return key 142.
	 */
	protected void updateInfo(String key, int claveRetorno, boolean silence) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("get", key);
		serviceTask("syncUserInfo/", claveRetorno, map);
	}

	/**
	 * Adds the purchased coins locally first, then reports the sku, verification code and quantity
	 * with return key 139.
	 */
	protected void sumarMonedasAlUsuario(String sku, String verificationCode, int qty, BaseActivity activity) {
		User user = getUsuario();

		user.addCoins(qty);
		user.updateOnDb(activity);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pid", "" + sku);
		map.put("vid", "" + verificationCode);
		map.put("qty", "" + qty);

		prepareServiceTask("pushCoins/", 139, map);
	}

	/**
	 * Loads the country flag image for the iso code into imgFlag with Picasso. A null code uses
	 * "en", and the code is lower-cased.
	 */
	protected void loadFlagIcon(String iso, ImageView imgFlag, int width, int height) {

		iso = (iso == null ? "en" : iso);

		iso = iso.toLowerCase(Locale.getDefault());

		String ruta = "http://www.dance-game.example/assets/images/flags/flag_" + iso + ".png";

		Picasso.with(context).load(ruta).into(imgFlag);
	}


	/**
	 * Starts the full-screen partner ad only for users without a VIP purchase of quantity above 0,
	 * and only on API 11 and later. tipoPubli 1 always starts it. A value of 0 or less starts it
	 * when the random float is above 0.25, about three times in four: 0.3 starts it, 0.2 does not.
	 * Other values never do.
	 */
	protected void agregarPublicidad(int tipoPubli) {

		Buy sinPublicidad = Buy.obtenerId("ar.com.na8.fandanz.vip", this);

		if (sinPublicidad == null || sinPublicidad.getQty() <= 0) {
			if (Build.VERSION.SDK_INT > 10) {

				Random r = new Random();
				float f = r.nextFloat();
				if (tipoPubli == 1 || (f > 0.25f && tipoPubli <= 0)) {
					sps = new SpsLib(this);
					sps.setAppName("Fandanz");
					sps.setCloseAppWhenClosePopUp(false);
					sps.setSpsListener(new SpsListener() {

						@Override
						public void onAdReadyToShow(int adType, int adSubType) {

						}
					});
					sps.startSps();
				}
			}
		}
	}

	/**
	 * Placeholder lists with a single offline or please-wait entry.
	 */
	protected void listadoOffline(ListView listv) {
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
		arrayAdapter.add(getString(R.string.offline_mode));
		listv.setAdapter(arrayAdapter);
	}

	protected void listadoCargando(ListView listv) {
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
		arrayAdapter.add(getString(R.string.please_wait));
		listv.setAdapter(arrayAdapter);
	}

	/**
	 * No-connection notice; the tag "noInternet" has no follow-up on accept.
	 */
	public void failedToConnect() {
		showNoticeDialog(getString(R.string.app_name), getString(R.string.internet_not_connected), "http://dance-game.example/assets/images/circle4.png", null, "noInternet");
	}

	public void showSelectedItem(Product fav) {

	}


	/**
	 * allCountriesList is filled once from the raw country file; selectedCountriesList is the copy
	 * that the dialog shows.
	 */
	private List<Country> allCountriesList;

	private List<Country> selectedCountriesList;

	/**
	 * Shows the sorted country list. Picking one stores its name and code as pais and iso, updates
	 * the country button on LegalActivity, and sends the code with return key 124.
	 */
	protected void openCountryDialog() {
		getAllCountries();

		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setIcon(R.drawable.ic_action_cloud_upload);
		builderSingle.setTitle(getString(R.string.select_country));

		final CountryListAdapter arrayAdapter = new CountryListAdapter(this, selectedCountriesList);
		builderSingle.setNegativeButton(getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final Country country = (Country) arrayAdapter.getItem(which);
				if (BaseActivity.this instanceof LegalActivity) {
					Button btnPais = (Button) findViewById(R.id.buttonCountryNotList);
					btnPais.setText(country.getName().toUpperCase(Locale.getDefault()));
				}
				SharedPreferences.Editor miEditor = mSharedPreferences.edit();
				miEditor.putString("pais", country.getName());
				miEditor.putString("iso", country.getCode());
				miEditor.commit();

				updateCountryToServer(country.getCode());
			}
		});
		builderSingle.show();

	}

	/**
	 * Sends the country code through syncUserInfo.
	 */
	protected void updateCountryToServer(String iso) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pais", iso);
		prepareServiceTask("syncUserInfo/", 124, map);
	}

	/**
	 * Parses the raw resource as a JSON object mapping code to name, sorts it by name with
	 * compare, and copies it into selectedCountriesList. This happens only while the cache is
	 * empty: later calls return null, and callers read the fields instead. A parse failure leaves
	 * an empty or partial cache that is not retried.
	 */
	private List<Country> getAllCountries() {
		if (allCountriesList == null) {
			try {
				allCountriesList = new ArrayList<Country>();
				String allCountriesString = readFileAsString(this);

				JSONObject jsonObject = new JSONObject(allCountriesString);
				Iterator<?> keys = jsonObject.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					Country country = new Country();
					country.setCode(key);
					country.setName(jsonObject.getString(key));
					allCountriesList.add(country);
				}
				Collections.sort(allCountriesList, this);

				selectedCountriesList = new ArrayList<Country>();
				selectedCountriesList.addAll(allCountriesList);
				return allCountriesList;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reads the raw country file line by line and joins the lines without separators, which the
	 * JSON parser accepts.
	 */
	private static String readFileAsString(Context context) throws IOException {
		InputStream inputStream = context.getResources().openRawResource(R.raw.country);

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuffer result = new StringBuffer();
		String line;
		while ((line = reader.readLine()) != null) {
			result.append(line);
		}
		reader.close();
		return result.toString();
	}

	/**
	 * Orders countries by name, case-sensitively.
	 */
	@Override
	public int compare(Country lhs, Country rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}

	/**
	 * Artist and provider remembered between the confirmation dialog and its accept click.
	 */
	private String artistToBuy = null;
	private String providerToBuy = "";

	public void openExternalMusicPartner(String provider, String artist) {
		openExternalMusicPartner(provider, artist, false);
	}

	/**
	 * Without respuestaSi, it remembers the artist and provider, asks through a "musicPartner"
	 * dialog and returns null; accepting that dialog calls back with true. With respuestaSi it
	 * returns a browser intent: provider "7d" or empty, and provider "de", each search their own
	 * store for the artist, while any other provider opens the first store's home page. The artist
	 * is URL-encoded and its '+' signs become '-', so "Some Artist" is searched as "Some-Artist".
	 */
	public Intent openExternalMusicPartner(String provider, String artist, boolean respuestaSi) {
		Intent browserIntent = null;
		if (!respuestaSi) {
			artistToBuy = artist;
			providerToBuy = provider;
			showNoticeDialog(getString(R.string.app_name_clean), getString(R.string.you_want_to_buy) + " " + artist.toUpperCase(Locale.getDefault()) + "?",
					"http://dance-game.example/assets/images/circle1.png", null, "musicPartner");
		} else {
			String ruta = "http://m.7digital.com/";
			if (provider.equals("7d") || provider.equals(""))
				try {
					ruta = "http://m.7digital.com/search?q=" + URLEncoder.encode(artist, "UTF-8").replaceAll("\\+", "-") + "&partner=YOUR_7DIGITAL_PARTNER_ID";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			else if (provider.equals("de"))
				try {
					ruta = "http://www.deezer.com/search/" + URLEncoder.encode(artist, "UTF-8").replaceAll("\\+", "-") + "?app_id=YOUR_DEEZER_APP_ID";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ruta));
		}
		return browserIntent;
	}

	/**
	 * Decodes an image at reduced size and crops its centred square. A bounds-only pass reads the
	 * size, and the sample size doubles while both halves stay at least 240: 2000x1500 halves to
	 * 1000x750 and then 500x375, stops because 375 / 2 < 240, and decodes at scale 4. The square
	 * side is the shorter edge, so 500x375 gives a 375-pixel square starting 62 pixels in. The
	 * stream is opened twice because the first pass consumes it.
	 */
	protected Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {

		BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		boundsOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, boundsOptions);

		final int REQUIRED_SIZE = 240;

		int width_tmp = boundsOptions.outWidth;
		int height_tmp = boundsOptions.outHeight;
		int scale = 1;
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
		scaleOptions.inSampleSize = scale;
		Bitmap decodedBmp = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, scaleOptions);

		int ladoCorto = decodedBmp.getWidth();

		int marginToCropX = 0, marginToCropY = 0;

		if (ladoCorto > decodedBmp.getHeight()) {
			ladoCorto = decodedBmp.getHeight();

			int diff = (decodedBmp.getWidth() - decodedBmp.getHeight());
			if (diff > 0) {
				marginToCropX = diff / 2;
			}
		} else {

			int diff = (decodedBmp.getHeight() - decodedBmp.getWidth());
			if (diff > 0) {
				marginToCropY = diff / 2;
			}
		}

		return Bitmap.createBitmap(decodedBmp, marginToCropX, marginToCropY, ladoCorto, ladoCorto);
	}

	/**
	 * Application context set in onCreate.
	 */
	protected Context context;

	/**
	 * Cache size by device. API 10 and older get 3. API 11 and 12 go by layout size: xlarge 2,
	 * large 3, otherwise 5. API 13 and later get 3 when the smallest width is at least 600dp, and
	 * otherwise follow the same layout rules.
	 */
	@SuppressLint("NewApi")
	protected int calcularMaxCache() {
		int maxCache = 3;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

				Configuration config = getResources().getConfiguration();
				if (config.smallestScreenWidthDp >= 600) {
					maxCache = 3;
				} else if (config.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
					maxCache = 2;
				} else if (config.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)) {
					maxCache = 3;
				} else {
					maxCache = 5;
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Configuration config = getResources().getConfiguration();
				if (config.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
					maxCache = 2;
				} else if (config.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)) {
					maxCache = 3;
				} else {
					maxCache = 5;
				}
			} else {
				maxCache = 5;
			}
		} else {
			maxCache = 3;
		}
		return maxCache;
	}


	/**
	 * Always adds CLEAR_TOP, so an existing copy of the target in the back stack comes to the
	 * front and the screens above it close. The fade transition is used only above API 10.
	 */
	protected void startActivityAnimated(Intent i) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}
	}

	/**
	 * Clears the open-pop-up flag and sets cancelClean before finishing; the finish transition is
	 * used only above API 10.
	 */
	protected void finishAnimated() {
		FandanzApplication.hayPopupAbierto = false;
		cancelClean = true;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			finish();
		} else {

			finish();
			overridePendingTransition(R.anim.finish_enter, R.anim.finish_exit);
		}
	}

	/**
	 * Back always finishes this screen through finishAnimated.
	 */
	@Override
	public void onBackPressed() {
		finishAnimated();
	}

	/**
	 * Registers this screen as current and readies the fragment manager and preferences. On user
	 * screens it refreshes the coin label and connects Google unless gg_login is false or the
	 * user's name is "Fandanzer". If needsLogout is "yes" or missing, the screen finishes.
	 * Otherwise it updates offline mode, wires the shared buttons, shows the news badge, animates,
	 * adds the partner ad once, registers for GCM when no device id is stored and starts analytics
	 * tracking.
	 */
	@Override
	protected void onStart() {
		showLog(TAG, "onStart");

		super.onStart();

		check_running = true;
		FandanzApplication.setCurrentActivity(this);

		if (fragMan == null)
			fragMan = getSupportFragmentManager();

		getUsuario();

		if (mSharedPreferences == null)
			mSharedPreferences = new ObscuredSharedPreferences(this, this.getSharedPreferences("FanDanzPrefs", Context.MODE_PRIVATE));

		if (!(this instanceof LoadingActivity) && !(this instanceof LoginActivity) && !(this instanceof RegisterActivity) && !(this instanceof HelpActivity)
				&& !(this instanceof LegalActivity) && !(this instanceof InstruccionActivity) && !(this instanceof LoginDataActivity)) {
			showLog(TAG, "onStart, instance user activity", false);



			actualizarMonedasEnPantalla();

			boolean doGoogleLogin = mSharedPreferences.getBoolean("gg_login", true);
			try {
				if (miUsuario() != null && miUsuario().getName().equals("Fandanzer"))
					doGoogleLogin = false;
			} catch (NeedsLogoutException nle) {
				nle.printStackTrace();
			}

			showLog(TAG, "Do login?: " + doGoogleLogin);
			if (doGoogleLogin)
				connectGoogleApiClient();
		} else {
			showLog(TAG, "onStart, instance of non user activity", false);
		}

		if ((mSharedPreferences.getString("needsLogout", "yes")).equals("yes")) {
			finishAnimated();
		} else {

			cd = new ConnectionDetector(getApplicationContext());

			Boolean isInternetPresent = cd.isConnectingToInternet();
			// Losing the connection enters offline mode and shows the notice, but only when the
			// app is not already offline and pop-ups are allowed. Having a connection clears
			// offline mode.
			if (!isInternetPresent) {

				if (!FandanzApplication.modoOffline && permitePopup) {
					FandanzApplication.modoOffline = true;

					showNoticeDialog(getString(R.string.modo_offline_titulo), getString(R.string.modo_offline_msg), "http://dance-game.example/assets/images/circle2.png",
							null, "error");
				}
			} else {
				FandanzApplication.modoOffline = false;

			}

			View btnHome = findViewById(R.id.btn_home);
			if (btnHome != null) {
				btnHome.setOnClickListener(this);

				TextView lblHome = (TextView) findViewById(R.id.lbl_home);
				lblHome.setTypeface(FONT_BOLD);
			}

			View btnNews = findViewById(R.id.btn_news);
			if (btnNews != null) {
				btnNews.setOnClickListener(this);
			}

			TextView pendingNews = (TextView) findViewById(R.id.lbl_badge_news);
			int pendingN = mSharedPreferences.getInt("badgePendNews", 0);
			if (pendingNews != null && pendingN > 0) {
				pendingNews.setTypeface(FONT_BOLD);

				pendingNews.setVisibility(View.VISIBLE);
				pendingNews.setText("" + pendingN);
			} else if (pendingNews != null) {
				pendingNews.setText("0");
			}
			animateOnStart();


			if ( !unaVezPubli) {
				unaVezPubli = true;
				agregarPublicidad(0);
			}

			String device_id = mSharedPreferences.getString("device_id", "0");
			// Registration is retried when device_id is missing, "0" or empty and no registration
			// is already running.
			if ((device_id == null || device_id.equals("0") || device_id.equals("")) && !estaRegistrandoDevice) {
				if (checkPlayServices()) {
					gcm = GoogleCloudMessaging.getInstance(this);
					registerInBackground();
				}
			}

			EasyTracker.getInstance(this).activityStart(this);
		}
	}

	/**
	 * Requests the coin balance only when refreshCoins is set and the app is online. The flag is
	 * cleared right after the request is queued, not when the reply arrives.
	 */
	public void actualizarMonedas() {

		boolean needRefresh = mSharedPreferences.getBoolean("refreshCoins", false);
		if (needRefresh && !FandanzApplication.modoOffline) {
			updateInfo("coins", 142);

			SharedPreferences.Editor miEditor = mSharedPreferences.edit();
			miEditor.putBoolean("refreshCoins", false);
			miEditor.commit();
		}
	}

	/**
	 * Handles the coins reply. An error shows the server message, a reply with user_id stores its
	 * coins (0 when absent) on that user, and anything else shows a connection error. An empty
	 * reply is ignored, and exceptions are only printed.
	 */
	protected void updateCoins(final String respuesta) {
		if (respuesta.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					alertaErrorServer(getString(R.string.app_name), jsonO);
				} else if (jsonO.has("user_id")) {

					int auserId = jsonO.getInt("user_id");
					int coins = 0;
					if (jsonO.has("coins")) {
						coins = jsonO.getInt("coins");
					}

					User miUsuario = User.obtenerId(auserId, this);
					miUsuario.setCoins(coins);
					miUsuario.updateOnDb(this);

				} else {

					alertUser(getString(R.string.internet_error), getString(R.string.internet_not_connected));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void actualizarMonedasEnPantalla() {
		actualizarMonedasEnPantalla(true);
	}

	/**
	 * Writes the user's coins to lbl_coins, or "0" when there is no user, and optionally wires the
	 * coins button. A user that cannot be loaded causes a logout.
	 */
	protected void actualizarMonedasEnPantalla(boolean clickListener) {
		TextView userCoins = (TextView) findViewById(R.id.lbl_coins);
		try {
			User user = miUsuario();
			if (userCoins != null && user != null) {
				userCoins.setText("" + user.getCoins());

				if (clickListener) {
					View btnCoins = findViewById(R.id.btn_coins);
					if (btnCoins != null)
						btnCoins.setOnClickListener(this);
				}
			} else if (userCoins != null) {
				userCoins.setText("0");
			}
		} catch (NeedsLogoutException e) {
			logoutApp();
		}

		if (isUsingChromecast && userCoins != null) {
			JSONObject jo = new JSONObject();
			try {
				jo.put("command", "setCoinsQty");
				jo.put("quantity", userCoins.getText().toString());
			} catch (JSONException e) {
			}
		}
	}


	/**
	 * Set in onStart and onResume; the dialog helpers show nothing while it is null.
	 */
	public FragmentManager fragMan;


	/**
	 * Above API 10, the news button slides in and becomes visible when the animation starts.
	 */
	protected void animateOnStart() {

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			final View btnNews = findViewById(R.id.btn_news);
			if (btnNews != null) {
				Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.fadein_slide_up);
				slideUp.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						btnNews.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				btnNews.startAnimation(slideUp);
			}
		}
	}

	/**
	 * cancelClean is set by finishAnimated. While it is false, the runnable asks the ad library to
	 * clean its ads, swallowing any exception, including one from a null sps.
	 */
	boolean cancelClean = false;
	Handler mNextHandler = new Handler();
	Runnable mNextRunnable = new Runnable() {
		@Override
		public void run() {
			if (!cancelClean) {
				try {
					sps.cleanAds();
				} catch (Exception ex) {
				}
			}
		}
	};


	/**
	 * Returns the lower-case hex MD5 of the UTF-8 bytes, always 32 characters long. Bytes below
	 * 0x10 get a leading zero, so 0x0a becomes "0a" rather than "a".
	 */
	protected static String md5(final String string) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			if ((b & 0xFF) < 0x10) {
				hex.append("0");
			}
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * Hook for the cancel button of the progress dialog; empty here.
	 */
	public void cancelProgressBar() {
	}

	/**
	 * Creates and shows the progress dialog only when none exists; later calls return the existing
	 * one unchanged and ignore cancelButton. A BadTokenException from a window that is no longer
	 * valid is ignored.
	 */
	public ProgressDialog getmProgressDialog(boolean cancelButton) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(getString(R.string.consultando_servidor));
			mProgressDialog.setMessage(getString(R.string.please_wait));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			if (cancelButton)
				mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						cancelProgressBar();
					}
				});
			try {
				mProgressDialog.show();
			} catch (WindowManager.BadTokenException bte) {
			}
		}
		return mProgressDialog;
	}

	private ProgressDialog mProgressDialog;

	/**
	 * The title is applied only when this call creates the dialog.
	 */
	public ProgressDialog getmProgressDialog(String texto, boolean cancelButton) {
		if (mProgressDialog == null) {
			getmProgressDialog(cancelButton).setTitle(texto);
		}
		return mProgressDialog;
	}

	/**
	 * Dismisses the progress dialog and nulls it so the next getmProgressDialog builds a fresh
	 * one. A dialog that is not showing is kept.
	 */
	public void dismissMyDialog(int dialogDownloadProgress) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (newFragment != null && newFragment.isVisible()) {
			newFragment.dismiss();
		}
	}

	public void dismissReadFiles(int dialogDownloadProgress) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (newFragment != null && newFragment.isVisible())
			newFragment.dismiss();
	}

	/**
	 * Tag-only form of the five-string showNoticeDialog, with no images.
	 */
	public void showNoticeDialog(String title, String content, String tag) {
		showNoticeDialog(title, content, null, null, tag);
	}

	/**
	 * Dialog with custom button labels. It is shown even while another pop-up is open, and it does
	 * not set the pop-up flag.
	 */
	public void showNoticeDialogButtons(String title, String content, String ruta1, String tag, String postiveBtn, String negativeBtn) {
		NotificationDialog dialog = new NotificationDialog();
		dialog.setTitle(title);
		dialog.setRuta1(ruta1);
		dialog.setContent(content);
		dialog.setTag(tag);
		dialog.setBtnPositiveLabel(postiveBtn);
		dialog.setBtnNegativeLabel(negativeBtn);
		if (fragMan != null) {
			try {
				dialog.show(fragMan, "NotificationDialog");
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}
	}

	/**
	 * The only form that respects the global pop-up flag: nothing is shown while a pop-up is open,
	 * and the flag is set once this dialog is shown. The dialog button handlers and logoutApp
	 * clear it. Nothing is shown without a fragment manager.
	 */
	public void showNoticeDialog(String title, String content, String ruta1, String ruta2, String tag) {
		if (!FandanzApplication.hayPopupAbierto) {
			notificationDialog = new NotificationDialog();
			notificationDialog.setTitle(title);
			notificationDialog.setRuta1(ruta1);
			notificationDialog.setRuta2(ruta2);
			notificationDialog.setContent(content);
			notificationDialog.setTag(tag);
			if (fragMan != null) {
				try {
					notificationDialog.show(fragMan, "NotificationDialog");
					FandanzApplication.hayPopupAbierto = true;
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Bitmap forms: shown regardless of the pop-up flag. An IllegalStateException from show, as
	 * happens after the activity state was saved, is caught.
	 */
	public void showNoticeDialog(String title, String content, String tag, Bitmap bmp1, Bitmap bmp2) {
		NotificationDialog dialog = new NotificationDialog();
		dialog.setTitle(title);
		dialog.setBitmap1(bmp1);
		dialog.setBitmap2(bmp2);
		dialog.setContent(content);
		dialog.setTag(tag);
		if (fragMan != null) {
			try {
				dialog.show(fragMan, "NotificationDialog");
			} catch (IllegalStateException e) {
			}
		}
	}

	public void showNoticeDialog(String title, String content, String tag, Bitmap bmp1, Bitmap bmp2, String ruta1, String ruta2) {
		NotificationDialog dialog = new NotificationDialog();
		dialog.setTitle(title);
		dialog.setRuta1(ruta1);
		dialog.setRuta2(ruta2);
		dialog.setBitmap1(bmp1);
		dialog.setBitmap2(bmp2);
		dialog.setContent(content);
		dialog.setTag(tag);
		if (fragMan != null) {
			try {
				dialog.show(fragMan, "NotificationDialog");
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}
	}

	/**
	 * Accepting an "error" dialog while errorNumber is 111 logs out. The follow-up intent is
	 * worked out only while the dialog is visible; then the pop-up flag is cleared and the intent,
	 * if any, is started with CLEAR_TOP.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;
		Intent i = null;
		if (nd != null && nd.getTagId().equals("error") && errorNumber == 111) {
			logoutApp();
		}

		if (dialog != null && dialog.isVisible()) {
			i = verificarSiAceptaPushDialog(nd.getTagId(), i);
			dialog.dismiss();
		}
		FandanzApplication.hayPopupAbierto = false;

		if (i != null) {
			startActivityAnimated(i);
		}
	}

	/**
	 * Maps a dialog tag to the next screen. pushDuelo and pushPartner store ultimoFiltro 3 or 7
	 * and open DanceActivity with bailaAmigos; pushDueloNews opens NewsActivity with refId;
	 * musicPartner builds the store intent. Other tags return the given intent unchanged.
	 */
	protected Intent verificarSiAceptaPushDialog(String tagId, Intent i) {
		if (tagId != null && tagId.equals("pushDuelo")) {
			SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putInt("ultimoFiltro", 3);
			e.commit();
			i = new Intent(this, DanceActivity.class);
			i.putExtra("bailaAmigos", true);
		} else if (tagId != null && tagId.equals("pushPartner")) {
			SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putInt("ultimoFiltro", 7);
			e.commit();
			i = new Intent(this, DanceActivity.class);
			i.putExtra("bailaAmigos", true);
		} else if (tagId != null && tagId.equals("pushDueloNews")) {
			i = new Intent(this, NewsActivity.class);
			i.putExtra("refId", refId);
		} else if (tagId != null && tagId.equals("musicPartner")) {
			i = openExternalMusicPartner(providerToBuy, artistToBuy, true);
		}
		return i;
	}

	/**
	 * Declining only clears the pop-up flag and dismisses the dialog; no tag has a follow-up.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;

		if (nd != null && nd.getTagId().equals("push")) {
		}

		FandanzApplication.hayPopupAbierto = false;

		if (dialog != null) {
			dialog.dismiss();
		}

	}

	/**
	 * Detaches the background drawables of every view in the tree, children first, then empties
	 * each group.
	 */
	public void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			int cc = ((ViewGroup) view).getChildCount();
			for (int i = 0; i < cc; i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Closes any open progress or notification dialog before the activity is destroyed, then drops
	 * the task and user references.
	 */
	@Override
	public void onDestroy() {
		if (getMenuActivity() != null) {
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (notificationDialog != null && notificationDialog.isVisible()) {
			notificationDialog.dismiss();
			notificationDialog = null;
		}

		super.onDestroy();
		if (task != null)
			task = null;
		if (danzer != null)
			danzer = null;
	}

	/**
	 * Pauses the monster animation and drops the running task after dismissing its dialogs, so
	 * getTask returns null until a new call starts.
	 */
	@Override
	protected void onPause() {
		showLog(TAG, "onPause");
		if (getMenuActivity() != null) {
		}
		check_running = false;

		super.onPause();

		MonsterSurface ms = (MonsterSurface) findViewById(R.id.monster_surface);
		if (ms != null) {
			ms.pauseSurface();
		}

		if (task != null) {
			task.dismissDialogs();
			task = null;
		}
	}

	/**
	 * Initialises billing again on every resume. On MenuActivity with a Facebook login, the invite
	 * button is shown unless the stored last-invite date equals today's getSystemDate.
	 * StoreCoinsActivity shows or hides its ad-free item according to the cached VIP flag.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showLog(TAG, "onResume");
		
		initializeInAppBilling();
		
		check_running = true;

		FandanzApplication.setCurrentActivity(this);

		if (fragMan == null)
			fragMan = getSupportFragmentManager();

		MonsterSurface ms = (MonsterSurface) findViewById(R.id.monster_surface);
		if (ms != null) {
			ms.resumeSurface();

		}

		if ((this instanceof MenuActivity) && logueadoEnFb()) {
			boolean fbFriendInvited = true;
			String ultimaFechaInvitado = mSharedPreferences.getString("fb_user_daily_invited_last_date", "");
			showLog(TAG, "Última fecha: " + ultimaFechaInvitado + ", fecha actual: " + getSystemDate() + ", iguales?¿?: " + ultimaFechaInvitado.equals(getSystemDate()));
			if (!ultimaFechaInvitado.equals(getSystemDate())) {
				fbFriendInvited = false;
			}
			try {
				if (!fbFriendInvited && getMenuActivity() != null) {
					getMenuActivity().showHideInvitarFb(true);
				}
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}

		if (this instanceof StoreCoinsActivity) {
			StoreCoinsActivity.showHideAdFreeItem(esUsuarioVip());
		}
	}

	/**
	 * As in onPause, drops the task after dismissing its dialogs; it also ends analytics tracking.
	 */
	@Override
	protected void onStop() {
		showLog(TAG, "onStop");
		if (getMenuActivity() != null) {
		}
		check_running = false;


		super.onStop();
		if (task != null) {
			task.dismissDialogs();
			task = null;
		}

		EasyTracker.getInstance(this).activityStop(this);
	}


	/**
	 * On OutOfMemoryError, waits 670 ms and inflates once more; a second failure is not caught.
	 * The fonts are then applied to the whole content tree.
	 */
	@Override
	public void setContentView(int layoutResID) {
		try {
			super.setContentView(layoutResID);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			try {
				Thread.sleep(670);
				super.setContentView(layoutResID);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		overrideFonts(this, findViewById(android.R.id.content));
	}

	/**
	 * Walks the view tree. Buttons get FONT_BOLD; other text views get FONT_LIGHT above the 22dp
	 * threshold and FONT_REGULAR otherwise. Button extends TextView, which is why the text branch
	 * excludes it. An exception is printed and ends only the call where it happened, so sibling
	 * views are still processed.
	 */
	protected void overrideFonts(final Context context, final View v) {
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				int cc = vg.getChildCount();
				for (int i = 0; i < cc; i++) {
					View child = vg.getChildAt(i);
					overrideFonts(context, child);
				}
			} else if (v instanceof TextView && !(v instanceof Button)) {
				TextView te = (TextView) v;
				Resources r = getResources();
				float size = te.getTextSize();
				float limit_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, r.getDisplayMetrics());
				float size_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, r.getDisplayMetrics());
				if (size_px > limit_px) {
					te.setTypeface(FONT_LIGHT);
				} else {
					te.setTypeface(FONT_REGULAR);
				}
			} else if (v instanceof Button) {
				((Button) v).setTypeface(FONT_BOLD);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the device id silently with return key 131. onCreate sends "-1" when Play Services are
	 * unavailable.
	 */
	private void updateDeviceId(String device_id) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("device_id", "" + device_id);
		prepareServiceTask("updateDeviceId/", 131, map, true);
	}

	/**
	 * Posts the Twitter credentials to the sync endpoint with return key 103 using its own task.
	 * It leaves out the token, user id and language that prepareServiceTask adds, and it runs
	 * whether or not the app is offline.
	 */
	private void isTwitterRegisteredOnServer(String userid, String token, String secret, String username) {

		task = new CallWebServiceTask();
		task.setEntidad(this);
		task.setCtx(this);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("oauth_token", "" + token));
		nameValuePairs.add(new BasicNameValuePair("oauth_token_secret", "" + secret));
		nameValuePairs.add(new BasicNameValuePair("user_id", "" + userid));
		nameValuePairs.add(new BasicNameValuePair("screen_name", "" + username));
		nameValuePairs.add(new BasicNameValuePair("device_id", "" + 0));
		nameValuePairs.add(new BasicNameValuePair("density", "" + density));

		task.setNameValuePairs(nameValuePairs);
		task.setClaveRetorno(103);
		task.execute("https://www.dance-game.example/index12.php/api14/syncTwitter/");

	}

	/**
	 * Called by the Twitter login listener with the display name.
	 */
	protected void twitterSuccess(String username) {
		isTwitterRegisteredOnServer("" + mTwitter.getUserId(), mTwitter.getToken(), mTwitter.getTokenSecret(), username);
	}

	/**
	 * Recreated on each onStart to test connectivity.
	 */
	protected ConnectionDetector cd;

	/**
	 * Replaced on every onResume by initializeInAppBilling.
	 */
	protected IabHelper mHelper;
	/**
	 * Inventory answer: the user counts as VIP only when the VIP purchase exists and its payload
	 * matches generatePayload. The result is cached in preferences for esUsuarioVip.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			showLog(TAG, "Query inventory finished");

			Purchase premiumPurchase = inventory.getPurchase("ar.com.na8.fandanz.vip");
			boolean usuarioVip = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));

			Log.d(TAG, "NO pasa de verifyDeveloperPayload");

			Log.d(TAG, "User is " + (usuarioVip ? "VIP" : "NOT VIP"));

			saveVipSharedPreferences(usuarioVip);

		}
	};

	/**
	 * Compares the purchase payload with the one that generatePayload builds for the same sku.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		return payload.equals(generatePayload(p.getSku()));
	}

	// First 16 hex chars of md5(sku) followed by md5 of the trimmed lower-case user name, cut to 32 chars
	protected String generatePayload(String sku) {

		// With the user name "Dancer", the slice is "dancer".substring(1, 4) = "anc". The 16
		// characters of md5(sku) plus the 32 of md5("anc") are then cut to 32. When the user
		// cannot be loaded, the payload is "".
		String pri = md5(sku);
		if(pri.length() > 16){
			pri = pri.substring(0, 16);
		}
		try {
			String seg = md5((miUsuario().getName().toLowerCase(Locale.getDefault())).substring(1, miUsuario().getName().length() - 2));

			String cad = pri+seg;

			if(cad.length() > 32){
				cad = cad.substring(0, 32);
			}

			return cad;
		} catch (NeedsLogoutException e) { }

		return "";
	}



	/**
	 * Caches the VIP state; loadAd and onResume read it through esUsuarioVip.
	 */
	protected void saveVipSharedPreferences(boolean esVip) {
		mSharedPreferences.edit()
		.putBoolean("vip_user", esVip)
		.commit();
	}

	/**
	 * Stays false until an inventory query has stored a value.
	 */
	private boolean loadVipSharedPreferences() {
		return mSharedPreferences.getBoolean("vip_user", false);
	}

	protected boolean esUsuarioVip() {
		return loadVipSharedPreferences();
	}

}

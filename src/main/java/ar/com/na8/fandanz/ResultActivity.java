/*
 * Shows the score breakdown of a dance that has just ended, sends it to the server and then
 * reflects the server's verdict on screen and in local storage. onCreate reads the Feed from the
 * "feed" intent extra, fills the score and artwork views, and calls enviarFeed with code 111.
 * finishedOk dispatches on the same numbers that enviarFeed and marcarFavorito pass to
 * prepareServiceTask. For a feed reply it hands feedEnviado to updateFeedRta, which rewrites ids,
 * achievements, XP, coins, challenge and partner status. On screen it also fills the result, coins
 * and top-fan panels, and then pushes at most one older unsent feed with code 146. Facebook and
 * Twitter sharing is offered from several panels, using the esTopFan flag and the feed's
 * server-given title and subtitle.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Challenge;
import ar.com.na8.fandanz.model.Dance;
import ar.com.na8.fandanz.model.Entidad;
import ar.com.na8.fandanz.model.Favorito;
import ar.com.na8.fandanz.model.Feed;
import ar.com.na8.fandanz.model.Logro;
import ar.com.na8.fandanz.model.Partner;
import ar.com.na8.fandanz.model.Product;
import ar.com.na8.fandanz.model.Reto;
import ar.com.na8.fandanz.model.Song;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.util.CircleTransform;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity con el resultado hasta el momento
 */
public class ResultActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Used only to log the duel outcome in updateFeedRta.
	 */
	private static final String TAG = ResultActivity.class.getSimpleName();

	/**
	 * Set from the reply's "topfan" key. A value of 1 picks share variant 51 instead of 52,
	 * triggers an automatic share after the reply and suppresses ads in agregarPublicidad.
	 */
	int esTopFan = 0;
	/**
	 * Read with optInt, so a reply without "topdanz" keeps the previous value (0 on a fresh
	 * activity).
	 */
	int esTopDanz = 0;
	/**
	 * Set in updateFeedRta from the duel scores; a tie counts as not won.
	 */
	boolean ganoDuelo = false;
	/**
	 * Created in onCreate only when logged into Facebook, or lazily by compartirFb. Each lifecycle
	 * forward checks it for null first.
	 */
	protected UiLifecycleHelper uiHelper;
	/**
	 * The one publish permission asked for when opening a session and checked by publishStory
	 * before posting to the wall.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	/**
	 * The feed whose pushFeed request is in flight. finishedOk passes it to updateFeedRta, which
	 * sets it back to null once a reply with feed_id has been processed.
	 */
	private Feed feedEnviado = null;

	/**
	 * Raised by publishStory when it has to ask for publish permission. It is kept across
	 * recreation through onSaveInstanceState and restored in onCreate.
	 */
	private boolean pendingPublishReauthorization = false;

	/**
	 * Shared by uiHelper and by Session.openActiveSession, so every session transition ends up in
	 * onSessionStateChange.
	 */
	protected Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * Returns the same object as the feed field; the rest of the class uses both forms
	 * interchangeably.
	 */
	public Feed getFeed() {
		return feed;
	}

	public void setFeed(Feed feed) {
		this.feed = feed;
	}

	/**
	 * Assigned once in onCreate from the intent extra. Later methods dereference it without null
	 * checks.
	 */
	private Feed feed = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_final);

		// Portrait is forced so the layout manipulated below (including
		// reordenarVistasDueloFinalizado) only has one variant.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		View btnCerrar = findViewById(R.id.btnCerrar);
		btnCerrar.setOnClickListener(this);

		View btnCompartir = findViewById(R.id.box_share);
		btnCompartir.setOnClickListener(this);

		View btnShareGift = findViewById(R.id.btnCompartirRegalo);
		btnShareGift.setOnClickListener(this);

		// The artwork ImageView doubles as a favourite button; it is also the Picasso or bitmap
		// target for the artist image below.
		View btnFavorito = (ImageView) findViewById(R.id.img_disc);
		btnFavorito.setOnClickListener(this);

		View btnMarcarFavorito = findViewById(R.id.btn_fav);
		btnMarcarFavorito.setOnClickListener(this);

		Intent intent = getIntent();
		// The intent must carry a Serializable Feed under "feed". Its idlocal is zeroed both in
		// memory and in storage until updateFeedRta sets it equal to the server feed id.
		Feed feedRecibido = (Feed) intent.getSerializableExtra("feed");
		feedRecibido.setIdlocal(0);
		feedRecibido.updateEntity("idlocal", "0", this);
		setFeed(feedRecibido);

		View vistaFavorito = findViewById(R.id.disk_favorito);

		// The favourite disc is shown only when the song is already a favourite, and only then is
		// the mark button hidden. Every other case hides the disc and leaves the button as laid
		// out.
		if (feed != null) {
			if (feed.getSong() != null) {
				if (feed.getSong().isFavorito(this)) {
					vistaFavorito.setVisibility(View.VISIBLE);
					btnMarcarFavorito.setVisibility(View.GONE);
				} else {
					vistaFavorito.setVisibility(View.GONE);
				}
			} else {
				vistaFavorito.setVisibility(View.GONE);
			}
		} else {
			vistaFavorito.setVisibility(View.GONE);
		}

		Dance currentDance = feed.getDance();

		// The stored debug text is written into its view, which is then hidden straight away.
		String debugs = mSharedPreferences.getString("debug", "no - debug");
		TextView debug = (TextView) findViewById(R.id.debug);
		debug.setText("" + debugs);
		debug.setVisibility(View.GONE);

		TextView txtTotal = (TextView) findViewById(R.id.score);
		// totalScore is shown raw here and again through the total_points_format resource at the
		// line further down. The four breakdown fields are shown beside it.
		txtTotal.setText("" + currentDance.totalScore());

		TextView txtScore = (TextView) findViewById(R.id.pointBase);
		txtScore.setText("" + currentDance.getScore());

		TextView txtExpertScore = (TextView) findViewById(R.id.pointExpert);
		txtExpertScore.setText("" + currentDance.getExpertscore());

		TextView txtExtraScore = (TextView) findViewById(R.id.pointExtra);
		txtExtraScore.setText("" + currentDance.getExtrascore());

		TextView txtPenalScore = (TextView) findViewById(R.id.pointPenalty);
		txtPenalScore.setText("" + currentDance.getPenalscore());

		TextView txtTotalFormatted = (TextView) findViewById(R.id.total);
		txtTotalFormatted.setText(String.format(getString(R.string.total_points_format), currentDance.totalScore()));

		Song s = feed.getSong();

		TextView txtSong = (TextView) findViewById(R.id.song);
		TextView txtArtist = (TextView) findViewById(R.id.artist);

		txtSong.setText(s.getTitle().toUpperCase(Locale.getDefault()));
		txtArtist.setText(s.getArtistName().toUpperCase(Locale.getDefault()));

		txtSong.setTypeface(FONT_REGULAR);
		txtArtist.setTypeface(FONT_REGULAR);

		ImageView imgDiskFan = (ImageView) findViewById(R.id.imgArwork);

		String ruta = s.getArtist_image();
		if (ruta != null && !ruta.equals("") && ruta.startsWith("http://")) {
			Picasso.with(context).load(ruta).resize(73, 71).centerCrop().transform(new CircleTransform())
					.into((ImageView) btnFavorito);
			Picasso.with(context).load(ruta).resize(90, 90).centerCrop().transform(new CircleTransform())
					.into(imgDiskFan);
		} else {

			Bitmap bmp = s.getArtwork(getResources().getDisplayMetrics(), getResources(), 1);

			if (bmp == null) {
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.cancion);
				((ImageView) btnFavorito).setImageBitmap(bmp);
				imgDiskFan.setImageBitmap(bmp);
			} else {
				((ImageView) btnFavorito).setImageBitmap(bmp);
				imgDiskFan.setImageBitmap(bmp);
			}

		}

		// GONE los paneles que al inicio no se muestran siempre
		// panel datos duelo
		View panelDuelo = findViewById(R.id.panel_datos_reto02);
		// Both panels start hidden; updateFeedRta shows the duel panel and mostrarRegaloRecibido
		// the gift panel, depending on the server reply.
		panelDuelo.setVisibility(View.GONE);
		// panel regalo
		View panelRegalo = findViewById(R.id.panel_regalo);
		panelRegalo.setVisibility(View.GONE);
		View thirdParty = findViewById(R.id.box_3rdparty);
		// The third-party music box is visible and clickable only when the song passes isDeezer;
		// onClick repeats that check before opening the partner.
		if (feed.getDance().getSong().isDeezer()) {
			thirdParty.setVisibility(View.VISIBLE);
			thirdParty.setOnClickListener(this);
		} else
			thirdParty.setVisibility(View.GONE);

		// envio el feed para registrarlo en el servidor
		int recibirNotific = mSharedPreferences.getInt("aceptaPush", 1);
		enviarFeed(feed, recibirNotific, 111);

		// Facebook state is prepared only for a Facebook login. The helper is created, the
		// pending-reauthorization flag is restored, and an active session is opened with publish
		// permission if none is open.
		if (logueadoEnFb()) {
			// inicializo facebook para poder compartir
			uiHelper = new UiLifecycleHelper(this, statusCallback);
			uiHelper.onCreate(savedInstanceState);
			if (savedInstanceState != null) {
				pendingPublishReauthorization = savedInstanceState.getBoolean("pendingPublishReauthorization", false);
			}
			ensureOpenSession();
		}

		if (logueadoEnTw()) {
		}

	}

	/**
	 * Returns true only when an active session was already open. When one has to be opened it
	 * returns false and the result arrives later through statusCallback; any exception also yields
	 * false.
	 */
	protected boolean ensureOpenSession() {
		boolean existe = false;
		try {
			if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
				Session.openActiveSession(this, true, PERMISSIONS, statusCallback);
			} else {
				existe = true;
			}
		} catch (Exception e) {
		}
		return existe;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (logueadoEnFb()) {
			// Keeps the first active session found; later session changes do not replace a
			// non-null mCurrentSession here.
			if (mCurrentSession == null) {
				mCurrentSession = Session.getActiveSession();
			}
		}
		actualizarMonedas();
		// Offline, the same five panels that failedToConnect hides are hidden, so no stale result
		// is shown before the server has answered.
		if (!cd.isConnectingToInternet()) {
			View panelResultado = findViewById(R.id.panel_resultado);
			panelResultado.setVisibility(View.GONE);
			View panelTopFan = findViewById(R.id.panel_topFan);
			panelTopFan.setVisibility(View.GONE);
			View panelCoins = findViewById(R.id.panel_coins_won);
			panelCoins.setVisibility(View.GONE);
			View panelDuelo = findViewById(R.id.panel_datos_reto02);
			panelDuelo.setVisibility(View.GONE);
			View panelRegalo = findViewById(R.id.panel_regalo);
			panelRegalo.setVisibility(View.GONE);
		}
	}

	/*
	 * OnClik
	 */

	@Override
	public void onClick(View v) {

		// The base class gets the click first; the switch below only handles this screen's own
		// view ids.
		super.onClick(v);

		switch (v.getId()) {
		case R.id.btnCerrar:
			if (isUsingChromecast()) {
				chromecastReturnToMainWindow();
			}
			finishAnimated();
			break;
		// The mark button and the artwork image both request the favourite; the screen changes
		// only after the server answers in actualizarFavoritoRta.
		case R.id.btn_fav:
		case R.id.img_disc:
			marcarFavorito();
			break;
		case R.id.box_share:

			// The order of preference is Facebook, then Twitter. With neither login, a dialog
			// tagged "shareSocial" asks which to use, and its positive or negative button is
			// handled in onDialogPositiveClick or onDialogNegativeClick.
			if (logueadoEnFb()) {
				String imgShare = feed.getImageToShare(this);
				String tituloPpal = feed.getTitleToShare(this);
				String titleFeed = getFeed().getTitle();
				String subtitlefeed = getFeed().getSubtitle();
				compartirFb(imgShare, tituloPpal, titleFeed, subtitlefeed);
			} else if (logueadoEnTw()) {
				String title = feed.getTitleToShare(this);
				String caption = getFeed().getTitle();
				String subtitle = getFeed().getSubtitle();
				compartirTw(title, caption, subtitle);
			} else {
				showNoticeDialogButtons(getString(R.string.aviso), getString(R.string.sin_sesion_red_social), "http://danceapp.example/assets/images/circle1.png",
						"shareSocial", getString(R.string.usar_facebook), getString(R.string.usar_twitter));
			}

			break;
		case R.id.box_3rdparty:
			// Opens the partner app or page for the dance's artist; the third argument is passed
			// as true.
			if (feed.getDance().getSong().isDeezer()) {
				String artist = feed.getDance().getArtistName();
				Intent intent = openExternalMusicPartner("de", artist, true);
				startActivityAnimated(intent);
			}
			break;
		case R.id.btnCompartirRegalo:

			// Sharing the gift needs a partner weapon with a product id. The texts shared are
			// whatever mostrarRegaloRecibido put into the gift panel.
			if (feed.getPartner() != null && feed.getPartner().getWeapon() != null && feed.getPartner().getWeapon().getIdproduct() != null) {

				TextView txtGiftTitle = (TextView) findViewById(R.id.txtRegalo);
				TextView txtGiftSubtitle = (TextView) findViewById(R.id.txtNombreRegalo);

				if (logueadoEnFb()) {
					// Each share box passes its own fixed pair to the share helpers: gift 3/311,
					// coins 3/37, and top fan 5 with 51 or 52.
					String imgShare = feed.getImageToShare(this, 3, 311);
					String tituloPpal = feed.getTitleToShare(this, 3, 311);
					String titleFeed = "" + txtGiftTitle.getText();
					String subtitlefeed = "" + txtGiftSubtitle.getText();
					compartirFb(imgShare, tituloPpal, titleFeed, subtitlefeed);
				} else if (logueadoEnTw()) {
					String title = feed.getTitleToShare(this, 3, 311);
					String caption = "";
					String subtitle = "" + txtGiftTitle.getText();
					compartirTw(title, caption, subtitle);
				} else {
					showNoticeDialogButtons(getString(R.string.aviso), getString(R.string.sin_sesion_red_social),
							"http://danceapp.example/assets/images/circle1.png", "shareSocial", getString(R.string.usar_facebook), getString(R.string.usar_twitter));
				}
			}
			break;
		// This button only gets its listener in updateFeedRta, and only when coins_won is above 0.
		case R.id.btnCompartirMonedas:

			TextView txtCoins = (TextView) findViewById(R.id.txtMonedas);

			if (logueadoEnFb()) {
				String imgShare = feed.getImageToShare(this, 3, 37);
				String tituloPpal = feed.getTitleToShare(this, 3, 37);
				String titleFeed = "" + txtCoins.getText();
				String subtitlefeed = getFeed().getSubtitle();
				compartirFb(imgShare, tituloPpal, titleFeed, subtitlefeed);
			} else if (logueadoEnTw()) {
				String title = feed.getTitleToShare(this, 3, 37);
				String caption = "";
				String subtitle = "" + txtCoins.getText();
				compartirTw(title, caption, subtitle);
			} else {
				showNoticeDialogButtons(getString(R.string.aviso), getString(R.string.sin_sesion_red_social), "http://danceapp.example/assets/images/circle1.png",
						"shareSocial", getString(R.string.usar_facebook), getString(R.string.usar_twitter));
			}

			break;
		case R.id.btnCompartirTopfan:

			TextView txtTopFanTitle = (TextView) findViewById(R.id.txtTopFanTitle);
			TextView txtTopFanSubtitle = (TextView) findViewById(R.id.txtTopDanzTitle);

			if (logueadoEnFb()) {
				// For example, a reply with topfan 0 and topdanz 1 still shows the panel, but
				// esTopFan is not 1, so variant 52 is shared.
				String imgShare = feed.getImageToShare(this, 5,
						(esTopFan == 1) ? 51 : 52);
				String tituloPpal = feed.getTitleToShare(this, 5,
						(esTopFan == 1) ? 51 : 52);
				String titleFeed = "" + txtTopFanTitle.getText();
				String subtitlefeed = "" + txtTopFanSubtitle.getText();
				compartirFb(imgShare, tituloPpal, titleFeed, subtitlefeed);
			} else if (logueadoEnTw()) {
				String title = feed.getTitleToShare(this, 5,
						(esTopFan == 1) ? 51 : 52);
				String caption = "" + txtTopFanTitle.getText();
				String subtitle = "" + txtTopFanSubtitle.getText();
				compartirTw(title, caption, subtitle);
			} else {
				showNoticeDialogButtons(getString(R.string.aviso), getString(R.string.sin_sesion_red_social), "http://danceapp.example/assets/images/circle1.png",
						"shareSocial", getString(R.string.usar_facebook), getString(R.string.usar_twitter));
			}

			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Runs the same cast-return hook as the close button before the normal back handling
		// finishes the activity.
		if (isUsingChromecast()) {
			chromecastReturnToMainWindow();
		}
		super.onBackPressed();
	}
	
	private void chromecastReturnToMainWindow() {
	}

	/*
	 * Marcar favorito
	 */

	private void marcarFavorito() {
		// Sends the song's iTunes id with favAdd "true" under code 116. Nothing is stored locally
		// until actualizarFavoritoRta sees "user_id" in the reply.
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("favSongId", feed.getDance().getSong().getIditunes());
		map.put("favAdd", "true");
		prepareServiceTask("syncUserInfo/", 116, map);

	}

	/*
	 * Servicios
	 */

	private void enviarFeed(Feed feed, int recibirNotific, int PantallaOnline) {
		// Every value is turned into a string by concatenation, so a null field is sent as the
		// text "null". weapon and gift are put without concatenation.
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("kind", "" + feed.getKind());
		map.put("cancion", "" + feed.getSongTitle());
		map.put("duracion", "" + feed.getSong().getLength());
		map.put("artista", "" + feed.getDance().getArtistName());
		map.put("album", "" + feed.getDance().getAlbumName());
		map.put("extrascore", "" + feed.getDance().getExtrascore());
		map.put("penalscore", "" + feed.getDance().getPenalscore());
		map.put("score", "" + feed.getDance().getScore());
		map.put("danced_time", "" + feed.getDance().getDancedTime());
		map.put("expert", "" + feed.getDance().getExpert());
		map.put("expertscore", "" + feed.getDance().getExpertscore());
		map.put("idItunes", "" + feed.getSong().getIditunes());
		map.put("provider", "" + feed.getSong().getProvider());

		// A challenge counts only with a positive id. Otherwise challengeId is "0" and weapon is
		// empty, so the key is always present.
		if (feed.getChallenge() != null && feed.getChallenge().getIdchallenge() > 0) {
			map.put("challengeId", "" + feed.getChallenge().getIdchallenge());
			if (feed.getChallenge().getWeapon() != null) {
				map.put("weapon", feed.getChallenge().getWeapon().getIdproduct());
			} else {
				map.put("weapon", "");
			}
		} else {
			map.put("challengeId", "0");
			map.put("weapon", "");
		}

		// Without a positive partner id, partnerId is "0" and the gift key is left out of the map.
		if (feed.getPartner() != null && feed.getPartner().getIdpartner() > 0) {
			map.put("partnerId", "" + feed.getPartner().getIdpartner());
			if (feed.getPartner().getWeapon() != null) {
				map.put("gift", feed.getPartner().getWeapon().getIdproduct());
			} else {
				map.put("gift", "");
			}
		} else {
			map.put("partnerId", "0");
		}
		
		map.put("notific", recibirNotific == 1 ? "YES" : "NO");

		// Only 111 is the on-screen send. Any other code is queued as 146 with the extra true
		// flag, and updateFeedRta treats 146 replies as background work.
		if (PantallaOnline == 111) {
			prepareServiceTask("pushFeed/", 111, map);
		} else {
			// si es serviceSync no muestro progress (es sync de feeds
			// pendientes)
			prepareServiceTask("pushFeed/", 146, map, true);
		}
		// Recorded so finishedOk can hand the same object to updateFeedRta. A later enviarFeed
		// call overwrites it.
		feedEnviado = feed;

	}

	@Override
	public void finishedOk(int screen, String respuesta) {
		// updateFeedRta runs first, so esTopFan already holds this reply's "topfan" value when
		// deciding whether to auto-share.
		if (screen == 111) {
			updateFeedRta(respuesta, 111, feedEnviado);
			if (esTopFan == 1) {
				if (logueadoEnFb()) {
					String imgShare = feed.getImageToShare(this);
					String tituloPpal = feed.getTitleToShare(this);
					String titleFeed = getFeed().getTitle();
					String subtitlefeed = getFeed().getSubtitle();
					compartirFb(imgShare, tituloPpal, titleFeed, subtitlefeed);
				} else if (logueadoEnTw()) {
					String title = feed.getTitleToShare(this);
					String caption = getFeed().getTitle();
					String subtitle = getFeed().getSubtitle();
					compartirTw(title, caption, subtitle);
				}
			}
		} else if (screen == 142) {
			// Code 142 refreshes the stored coin balance and then the coin view.
			updateCoins(respuesta);
			actualizarMonedasEnPantalla();
		} else if (screen == 137) {
			// Code 137 only raises refreshBADGE for other screens to pick up.
			SharedPreferences.Editor miEditor = mSharedPreferences.edit();
			miEditor.putBoolean("refreshBADGE", true);
			miEditor.commit();
		} else if (screen == 146) {
			updateFeedRta(respuesta, 146, feedEnviado);
		} else if (screen == 116) {
			// An empty favourite reply is ignored, leaving the mark button as it was.
			if (respuesta.length() > 0) {
				actualizarFavoritoRta(respuesta);
			}
		}

	}

	/**
	 * An "errorNumber" key shows a server error. A "user_id" key means success: an existing
	 * Favorito for the song is reused, otherwise one of tipo 1 is created and saved. The song row
	 * then stores its id and the disc replaces the button. Any exception is printed and the screen
	 * stays unchanged.
	 */
	private void actualizarFavoritoRta(String respuesta) {
		try {
			JSONObject jsonO = new JSONObject(respuesta);
			if (jsonO.has("errorNumber")) {
				alertaErrorServer(getString(R.string.error_status_codes_106), jsonO);
			} else if (jsonO.has("user_id")) {
				// agrego en current a favoritos
				Favorito favorito = Favorito.obtenerIdSong(feed.getDance().getSong().getIdsong(), this);
				if (favorito == null) {
					favorito = new Favorito();
					favorito.setTipo(1);
					favorito.setCancion(feed.getDance().getSong());
					favorito.save(this);
				}

				Song song = feed.getDance().getSong();
				song.updateEntity("favorito_id", "" + favorito.getIdfavorito(), this);

				// marco favorito en pantalla
				findViewById(R.id.disk_favorito).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_fav).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateFeedRta(String respuesta, int PantallaOnline, Feed feed) {
		// An empty reply skips everything, so feedEnviado keeps pointing at the feed.
		if (respuesta.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					alertaErrorServer(getString(R.string.error_status_codes_106), jsonO);
				} else if (jsonO.has("feed_id")) {
					int feedId = jsonO.getInt("feed_id");

					// en realidad estoy actualizando la dancada que envie, no
					// una nueva
					Dance dance = feed.getDance();

					// These keys are read with getInt. If any is missing a JSONException is thrown
					// and caught at the end, so none of the later updates happen.
					int danceId = jsonO.getInt("dance_id");
					int retoId = jsonO.getInt("reto_id");
					int coinsWon = jsonO.getInt("coins_won");
					int logroId = jsonO.getInt("logro_id");
					int xp = jsonO.getInt("xp");
					int subkind = jsonO.getInt("subkind");
					if (jsonO.has("challenge_end")) {
						jsonO.getInt("challenge_end");
					}

					// The server id is written to storage and memory only when it differs from the
					// local one, which avoids a needless update on a resend.
					if (danceId != dance.getIddance()) {
						dance.updateEntity("id", "" + danceId, this);
						dance.setIddance(danceId);
					}

					if (feedId != feed.getIdfeed()) {
						feed.updateEntity("id", "" + feedId, this);
						feed.setIdfeed(feedId);
					}

					// actualizo el idlocal - queda igual al idfeed
					feed.setIdlocal(feedId);

					// update dance con id de server del bailecito recien
					// agregado
					feed.setDance(dance);
					feed.updateEntity("dance_id", "" + dance.getIddance(), this);

					User user = feed.getUser();

					// An achievement needs both ids above 0. An existing Logro for the reto is
					// reused, so a repeated reply neither creates a second one nor unlocks the
					// game achievement again. refreshProd is raised even when the reto is not
					// stored locally.
					if (logroId > 0 && retoId > 0) {
						Reto reto = Reto.obtenerId(retoId, this);
						if (reto != null) {

							Logro logro = Logro.yaExisteLogroParaReto(retoId, this);
							if (logro == null) {
								logro = new Logro();
								logro.setReto(reto);
								logro.setDance(dance);
								logro.save(this);
								// marco el reto como done
								reto.setDone(1);
								unlockGamesAchievement(reto.getGamesAchievementId());
								reto.setLogro(logro);
								reto.updateOnDb(this);
							}

							feed.setLogro(logro);

						}
						SharedPreferences.Editor miEditor = mSharedPreferences.edit();
						miEditor.putBoolean("refreshProd", true);
						miEditor.commit();
					} else {
						feed.setLogro(null);
					}

					// title, subtitle and badge are required strings; a missing one aborts the
					// rest of the update.
					String title = jsonO.getString("title");
					String subtitle = jsonO.getString("subtitle");
					String badge = jsonO.getString("badge");

					feed.setTitle(title);
					feed.setSubtitle(subtitle);
					feed.setBadgeImage(badge);
					feed.setSubKind(subkind);
					feed.updateOnDb(this);

					// aumento en 1 la cantidad de novedades pendientes para
					// mostrar el globo
					int pending = mSharedPreferences.getInt("badgePendNews", 0);
					SharedPreferences.Editor miEditor = mSharedPreferences.edit();
					miEditor.putInt("badgePendNews", pending + 1);
					miEditor.putBoolean("refreshBADGE", true);
					miEditor.commit();

					// si viene de la pantalla online hay que actualizar
					// en pantalla, si viene de sync no hace falta (ya la
					// perdio)
					if (PantallaOnline == 111) {
						// Only the on-screen send posts an action story, and crearActionStory
						// itself also needs publish permission.
						if (logueadoEnFb()) {
							// si estoy autenticado posteo en stories
							crearActionStory();
						}

						// muestro monedas ganadas
						View panelCoins = findViewById(R.id.panel_coins_won);
						// The panel and its share button are enabled only for a positive amount.
						// The added coins go to the in-memory user, which is saved with updateOnDb
						// further down.
						if (coinsWon > 0) {
							TextView txtCoins = (TextView) findViewById(R.id.txtMonedas);
							txtCoins.setText(String.format(getString(R.string.coins_format), coinsWon));
							panelCoins.setVisibility(View.VISIBLE);
							View btnCoins = findViewById(R.id.btnCompartirMonedas);
							btnCoins.setOnClickListener(this);
							user.addCoins(coinsWon);
						} else {
							// no he ganado, oculto el panel
							panelCoins.setVisibility(View.GONE);
						}

						TextView txtTitulo = (TextView) findViewById(R.id.txtEstado);
						txtTitulo.setText(feed.getTitle() + "");

						TextView txtSubtitulo = (TextView) findViewById(R.id.txtGanador);
						txtSubtitulo.setText(feed.getSubtitle() + "");

						String ruta = feed.getBadgeImage();
						ImageView imgBadge0 = (ImageView) findViewById(R.id.img_medalla);
						// A full http URL is loaded as is. A bare name gets ".png" appended if
						// missing and is loaded from the badges folder, so "gold" becomes
						// "gold.png". A null or empty badge leaves the image untouched.
						if (ruta != null && !ruta.equals("") && ruta.startsWith("http://")) {
							Picasso.with(context).load(ruta).resize(80, 90).centerCrop().transform(new CircleTransform()).into(imgBadge0);
						} else if (ruta != null && !ruta.equals("")) {
							if (!ruta.endsWith(".png"))
								ruta = ruta + ".png";
							Picasso.with(context)
									.load("http://www.danceapp.example/assets/images/badges/" + ruta)
									.resize(80, 90).centerCrop().transform(new CircleTransform()).into(imgBadge0);
						}

						// si es top fan top danz muestro el panel
						TextView txtTopFan = (TextView) findViewById(R.id.txtTopFanTitle);
						TextView txtTopDanz = (TextView) findViewById(R.id.txtTopDanzTitle);

						// "topfan" is required, while "topdanz" is optional and keeps the previous
						// esTopDanz.
						esTopFan = jsonO.getInt("topfan");
						esTopDanz = jsonO.optInt("topdanz", esTopDanz);

						View panelTopFan = findViewById(R.id.panel_topFan);
						// The panel hides only when both flags are below 1. Otherwise each line
						// shows either the achieved text or an encouragement text.
						if (esTopFan < 1 && esTopDanz < 1) {
							panelTopFan.setVisibility(View.GONE);
						} else {
							panelTopFan.setVisibility(View.VISIBLE);
							View btnTopFan = findViewById(R.id.btnCompartirTopfan);
							btnTopFan.setOnClickListener(this);
							if (esTopFan == 1) {
								txtTopFan.setText(getString(R.string.top_fan));
							} else {
								txtTopFan.setText(getString(R.string.get_there));
							}
							esTopDanz = jsonO.optInt("topdanz", esTopDanz);

							if (esTopDanz == 1) {
								txtTopDanz.setText(getString(R.string.top_danz));
							} else {
								txtTopDanz.setText(getString(R.string.consolida_to_up));
							}
						}

					}
					// actualizo el rank en la instancia de User
					user.setRank(jsonO.getInt("rank"));
					user.setLevel(jsonO.getInt("level"));

					// verifico si el bailecito corresponde a un duelo
					Challenge chal = feed.getChallenge();

					// The dance id is attached to the challenge in both cases; challenge_info
					// decides whether the duel has ended.
					if (chal != null) {
						// update dance con id de server del bailecito recien
						// agregado
						chal.setDance(dance);
						chal.updateEntity("dance_id", "" + dance.getIddance(), this);
						// miro que me devolvio el server referente a duelos
						if (jsonO.has("challenge_info")) {

							// Expects at least two entries. The one whose user_id matches the
							// local user gives misPuntos, and the other gives the rival's score
							// and avatar.
							JSONArray challengeInfo = jsonO.getJSONArray("challenge_info");
							JSONObject usrDic1 = (JSONObject) challengeInfo.get(0);
							JSONObject usrDic2 = (JSONObject) challengeInfo.get(1);
							int misPuntos;
							int puntosAjenos;
							String avatarRival;
							// miro cual es mi usuario para considerar el score
							// adecuado
							if (user.getIduser() == usrDic1.getInt("user_id")) {
								misPuntos = usrDic1.getInt("score");
								puntosAjenos = usrDic2.getInt("score");
								avatarRival = usrDic2.getString("avatar");
							} else {
								misPuntos = usrDic2.getInt("score");
								puntosAjenos = usrDic1.getInt("score");
								avatarRival = usrDic1.getString("avatar");
							}

							TextView txtTit = (TextView) findViewById(R.id.txtEstado);
							// A tie goes to the else branch. The stored status is 5 whenever the
							// creator won and 6 whenever the rival won, whichever side is local.
							// For example, with 100 to 100 and the local user as creator, the
							// status becomes 6.
							if (misPuntos > puntosAjenos) {

								ganoDuelo = true;

								if (PantallaOnline == 111) {
									txtTit.setText(String.format(getString(R.string.get_gggg), misPuntos, puntosAjenos));
								}

								if (user.getIduser() == chal.getCreador().getIduser()) {
									// creador
									chal.updateEntity("status", "5", this);
								} else {
									// rival
									chal.updateEntity("status", "6", this);
								}

							} else {
								ganoDuelo = false;

								if (PantallaOnline == 111) {
									txtTit.setText(String.format(getString(R.string.get_1111), puntosAjenos, misPuntos));
								}

								if (user.getIduser() == chal.getCreador().getIduser()) {
									// creador
									chal.updateEntity("status", "6", this);
								} else {
									// rival
									chal.updateEntity("status", "5", this);
								}
							}
							// Logged for both send modes, although the text is only set for the
							// on-screen send.
							Log.e(TAG, "resultado juego: " + txtTit.getText().toString());

							if (PantallaOnline == 111) {
								if (avatarRival != null && avatarRival.length() > 4 && avatarRival.startsWith("http://")) {
									ImageView imgBadge = (ImageView) findViewById(R.id.img_medalla);
									Picasso.with(context).load(avatarRival).resize(80, 90).centerCrop().transform(new CircleTransform()).into(imgBadge);
								}

								// el duelo finalizó: oculto vistas
								// de duelo y muestro vistas estándar
								View panelDuelo = findViewById(R.id.panel_datos_reto02);
								panelDuelo.setVisibility(View.GONE);
								reordenarVistasDueloFinalizado(false);
							}
						} else {
							// si el reto no terminó todavia
							User rival;
							if (user.getIduser() == chal.getCreador().getIduser()) {
								// creador
								chal.updateEntity("status", "2", this);
								rival = chal.getRival();
							} else {
								// rival
								chal.updateEntity("status", "3", this);
								rival = chal.getCreador();
							}

							// panel datos duelo
							View panelDuelo = findViewById(R.id.panel_datos_reto02);
							panelDuelo.setVisibility(View.VISIBLE);

							if (logueadoEnFb()) {
								// ojo en pantalla online mando la invitación de
								// una
								if (rival != null && !rival.getFbid().equals("0"))
									sendTurnDialog(rival.getFbid(), user.getName(), feed.getSongTitle(), feed.getSong().getArtistName());
							}
						}
					} else {
						// si NO hay info de reto - oculto los datos de reto
						if (PantallaOnline == 111) {
							// panel datos duelo
							View panelDuelo = findViewById(R.id.panel_datos_reto02);
							panelDuelo.setVisibility(View.GONE);
						}
					}

					// aumento los puntos y monedas del usuario y dejo todo
					// persistido en db
					chequearNuevosItems(user.getXp(), xp);
					user.setXp(xp);
					user.updateOnDb(this);

					feedEnviado = null;

					Partner partner = feed.getPartner();
					// actualizo el partner si el server me lo indica
					if (jsonO.has("partner_end") && partner != null) {

						int partner_end = jsonO.getInt("partner_end");
						partner.setDance(dance);
						partner.updateEntity("dance_id", "" + dance.getIddance(), this);

						if (partner_end == 2) {
							// finalizo baile de pareja

							partner.setStatus(104);

							if (partner.getCreador().getIduser() != user.getIduser()) {
								// si el creador del dueto no soy yo, se trata de
								// un regalo y muestro el regalo recibido
								mostrarRegaloRecibido();
								reordenarVistasDueloFinalizado(true);
							}
							// fuerzo update de regalos y monedas (puede que
							// gaste uno o reciba otro nuevo)
							miEditor.putBoolean("refreshProd", true);
							miEditor.commit();

						} else if (partner_end == 1 && partner.getCreador().getIduser() == user.getIduser()) {
							// soy el creador

							partner.setStatus(102);

							mostrarMensajeEsperaPareja();
							reordenarVistasDueloFinalizado(true);
							// cambio el subkind del feed
							feed.setSubKind(312);

						} else if (partner_end == 1) {
							// finalizo baile pareja con significativo para mi
							// pareja

							partner.setStatus(103);

							mostrarMensajeEsperaPareja();
							reordenarVistasDueloFinalizado(true);
						}

						partner.updateOnDb(this);
					}

					// updeteo datos de usuario en preferencias
					miEditor.putBoolean("refreshCoins", true);
					miEditor.commit();
					actualizarMonedas();

					// para refrescar el rank
					miEditor.remove("refreshRank");
					miEditor.commit();

					// run() is called directly, so the pending send is queued before this method
					// returns. Background (146) replies skip this block, so one on-screen result
					// pushes at most one older feed.
					if (PantallaOnline == 111) {
						// fuerzo verifico si hay mas feeds para enviar
						new Runnable() {
							@Override
							public void run() {
								enviarBailesPendientes();
							}
						}.run();
					}

				} else {
					// A reply with neither errorNumber nor feed_id is treated as a connection
					// failure.
					alertUser(getString(R.string.error_connect_title), getString(R.string.error_connect_desc));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs a partner weapon. The product image URL is built from its id plus ".png", and the
	 * title is upper-cased with the default locale.
	 */
	private void mostrarRegaloRecibido() {
		Partner partner = feed.getPartner();
		if (partner != null && partner.getWeapon() != null) {
			findViewById(R.id.panel_regalo).setVisibility(View.VISIBLE);
			Product aProduct = partner.getWeapon();

			TextView txtRegaloTitulo = (TextView) findViewById(R.id.txtRegalo);
			txtRegaloTitulo.setText("" + getString(R.string.you_got_a_gift));

			TextView txtRegaloNombre = (TextView) findViewById(R.id.txtNombreRegalo);
			txtRegaloNombre.setText("" + aProduct.getTitle().toUpperCase());

			String ruta = "http://www.danceapp.example/assets/images/store/" + aProduct.getIdproduct() + ".png";
			ImageView imgRegalo = (ImageView) findViewById(R.id.imgRegalo);
			Picasso.with(context).load(ruta).into(imgRegalo);
		}
	}

	private void mostrarMensajeEsperaPareja() {
		// The duel panel is reused for the partner-waiting message, with both lines replaced by
		// fixed strings.
		findViewById(R.id.panel_datos_reto02).setVisibility(View.VISIBLE);
		TextView txtLinea1 = (TextView) findViewById(R.id.titulo_reto);
		TextView txtLinea2 = (TextView) findViewById(R.id.txt_reto02);
		txtLinea1.setText(getString(R.string.we_inform_partner));
		txtLinea2.setText(getString(R.string.we_will_notify_upon_response));
	}

	/**
	 * All children of pantalla_resultado are removed and these seven panels are added back in a
	 * fixed order, leaving out the result panel for a duet. Each must be a direct child of that
	 * layout, since addView throws for a view that still has another parent.
	 */
	private void reordenarVistasDueloFinalizado(boolean bailePareja) {
		LinearLayout layoutPrincipal = (LinearLayout) findViewById(R.id.pantalla_resultado);

		// saco vistas de layoutPrincipal
		View panelDuelo = findViewById(R.id.panel_datos_reto02);
		View panelDatos = findViewById(R.id.panel_datos);
		View panelBotones = findViewById(R.id.panel_botones);
		View panelResultado = findViewById(R.id.panel_resultado);
		View panelRegalo = findViewById(R.id.panel_regalo);
		View panelCoins = findViewById(R.id.panel_coins_won);
		View panelTopFan = findViewById(R.id.panel_topFan);

		layoutPrincipal.removeAllViews();
		layoutPrincipal.addView(panelRegalo);
		if (!bailePareja)
			layoutPrincipal.addView(panelResultado);
		layoutPrincipal.addView(panelDuelo);
		layoutPrincipal.addView(panelDatos);
		layoutPrincipal.addView(panelBotones);
		layoutPrincipal.addView(panelCoins);
		layoutPrincipal.addView(panelTopFan);
	}

	private void chequearNuevosItems(int xpPrev, int xpNew) {
		// Only an XP increase is checked. For example, if 4 products are available at the old XP
		// and 5 at the new XP, nuevasArmas is set.
		if (xpNew > xpPrev) {
			// armas nuevas?
			ArrayList<Product> todos = Product.obtenerTodos(xpPrev, this);
			int cantPrev = todos.size();
			todos = Product.obtenerTodos(xpNew, this);
			int cantNew = todos.size();
			if (cantNew > cantPrev) {
				SharedPreferences.Editor miEditor = mSharedPreferences.edit();
				miEditor.putBoolean("nuevasArmas", true);
				miEditor.commit();
			}
		}
	}

	/*
	 * Facebook SHARE
	 */
	private void crearActionStory() {
		// Posts only when the stored session already holds publish_actions. The request itself
		// uses the active session, and its result is not examined.
		if (mCurrentSession != null && mCurrentSession.getPermissions().contains("publish_actions")) {
			// tengo permisos, puedo compartir la historia
			Bundle params = new Bundle();
			params.putString("title", feed.getSongTitle());
			params.putString("music", "http://www.danceapp.example/object/");

			new Request(Session.getActiveSession(), "me/APP_NAMESPACE:dance", params, HttpMethod.POST, new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
				}
			}).executeAsync();
		}
	}

	public void enviarBailesPendientes() {
		// envio el primer baile pendiente de sync
		int recibirNotific = 0;
		// Only the first unsent feed that has a dance is sent. It goes with notifications "NO" and
		// code 146, so its reply does not trigger another send.
		ArrayList<Entidad> sinEnviar = Feed.sinEnviar(getUsuario().getIduser(), this);
		for (Iterator<Entidad> iterator = sinEnviar.iterator(); iterator.hasNext();) {
			Feed feedAntiguo = (Feed) iterator.next();
			if (feedAntiguo.getDance() != null) {
				enviarFeed(feedAntiguo, recibirNotific, 146);
				break;
			}
		}
	}

	@Override
	public void failedToConnect() {
		// oculto elementos en pantalla si no hay conexión
		View panelResultado = findViewById(R.id.panel_resultado);
		panelResultado.setVisibility(View.GONE);
		View panelTopFan = findViewById(R.id.panel_topFan);
		panelTopFan.setVisibility(View.GONE);
		View panelCoins = findViewById(R.id.panel_coins_won);
		panelCoins.setVisibility(View.GONE);
		View panelDuelo = findViewById(R.id.panel_datos_reto02);
		panelDuelo.setVisibility(View.GONE);
		View panelRegalo = findViewById(R.id.panel_regalo);
		panelRegalo.setVisibility(View.GONE);

		showNoticeDialog(getString(R.string.no_connection_title), getString(R.string.error_connect_desc), "http://danceapp.example/assets/images/circle4.png", null,
				"noInternet");
	}

	/*
	 * Twitter Code
	 */
	public void compartirTw(String title, String caption, String subtitle) {
		// Needs both the login flag and an access token. prepare stores the tweet data and the
		// confirmation dialog tagged "shareTw"; the post itself happens in onDialogPositiveClick.
		if (logueadoEnTw() && mTwitter != null) {
			if (mTwitter.hasAccessToken()) {
				String artista = feed.getArtistTwitter();
				twShare.prepare(title, caption, subtitle, artista, feed.getKind(), feed.getSubKind(), feed.getIdfeed());
				showNoticeDialog(getString(R.string.aviso), title, "http://danceapp.example/assets/images/circle1.png", null, "shareTw");
			}
		}
	}

	/*
	 * Facebook Code
	 */

	public void compartirFb(String imgShare, String tituloPpal, String titleFeed, String subtitlefeed) {

		// Covers a Facebook login completed after onCreate, when no helper was created there.
		if (uiHelper == null) {
			Bundle savedInstanceState = null;
			uiHelper = new UiLifecycleHelper(this, statusCallback);
			uiHelper.onCreate(savedInstanceState);
		}

		// The native share dialog is used when available, and its pending call is tracked so
		// onActivityResult can report completion. Otherwise the web feed dialog gets the same
		// texts, link and picture.
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this).setName(tituloPpal).setDescription(subtitlefeed).setCaption(titleFeed)
					.setLink(getString(R.string.URL_DESCARGA_FANDANZ)).setPicture(imgShare).build();
			if (uiHelper != null)
				uiHelper.trackPendingDialogCall(shareDialog.present());
		} else {
			publishFeedDialog(this, tituloPpal, titleFeed, subtitlefeed, getString(R.string.URL_DESCARGA_FANDANZ), imgShare);
		}
	}

	/**
	 * A returned post_id marks success and awards share points through SumarCompartirFb. A missing
	 * post_id or a cancel exception shows "Publish cancelled", and any other error shows a generic
	 * failure.
	 */
	private void publishFeedDialog(final BaseActivity activity, String name, String caption, String description, String link, String picture) {
		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("link", link);
		params.putString("picture", picture);

		WebDialog feedDialog = new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params).setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
					// When the story is posted, echo the success
					// and the post Id.
					final String postId = values.getString("post_id");
					if (postId != null) {
						Toast.makeText(activity, "Posted story!", Toast.LENGTH_SHORT).show();

						// sumo puntos
						SumarCompartirFb(1, feed.getKind(), feed.getSubKind(), feed.getIdfeed());
					} else {
						// User clicked the Cancel button
						Toast.makeText(activity.getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
					}
				} else if (error instanceof FacebookOperationCanceledException) {
					// User clicked the "x" button
					Toast.makeText(activity.getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
				} else {
					// Generic, ex: network error
					Toast.makeText(activity.getApplicationContext(), "Error posting story", Toast.LENGTH_SHORT).show();
				}
			}

		}).build();
		feedDialog.show();
	}

	private void publishStory() {
		Session session = Session.getActiveSession();

		if (session != null) {

			// Check for publish permissions
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			}

			Bundle postParams = new Bundle();
			postParams.putString("name", getString(R.string.dancedaulca_released));
			postParams.putString("caption", getFeed().getTitle());
			postParams.putString("description", getFeed().getSubtitle());
			postParams.putString("link", getString(R.string.URL_DESCARGA_FANDANZ));

			String imgShare = getString(R.string.ruta_imgCompartir);

			String ruta = feed.getBadgeImage();
			if (ruta != null && !ruta.equals("") && ruta.startsWith("http://")) {
				imgShare = ruta;
			}

			postParams.putString("picture", imgShare);

			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					// A failed request carries no graph object, only the error below.
					JSONObject graphResponse = response.getGraphObject() != null ? response.getGraphObject().getInnerJSONObject() : new JSONObject();
					try {
						graphResponse.getString("id");
					} catch (JSONException e) {
					}
					// Success or failure is decided only from the response error, and the error
					// text is shown as a toast.
					FacebookRequestError error = response.getError();
					if (error != null) {
						Toast.makeText(ResultActivity.this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ResultActivity.this, getString(R.string.NewsFacebookSubida), Toast.LENGTH_LONG).show();
					}
				}
			};

			Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}

	}

	/**
	 * Returns true for an empty subset, and false at the first element missing from the superset.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved regardless of login, so the flag is restored in onCreate even if the helper is not
		// recreated.
		outState.putBoolean("pendingPublishReauthorization", pendingPublishReauthorization);
		if (logueadoEnFb() && uiHelper != null)
			uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (logueadoEnFb() && uiHelper != null) {
			uiHelper.onResume();
			if (mCurrentSession == null) {
				mCurrentSession = Session.getActiveSession();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (logueadoEnFb() && uiHelper != null)
			uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (logueadoEnFb() && uiHelper != null)
			uiHelper.onDestroy();
	}

	/*
	 * Facebook SessionStateChange (login)
	 */

	@Override
	protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state != null && state.isOpened()) {

			// Only the first opened session is recorded; a later one does not replace it.
			if (mCurrentSession == null) {
				mCurrentSession = session;
			}

			if (state == SessionState.OPENED && pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				pendingPublishReauthorization = false;
				publishStory();
			}
		} else if (session.isClosed()) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (logueadoEnFb()) {
			// resultado del dialogo de compartir de facebook
			if (requestCode == 64206) {
				// A completed native share awards the same points as the web dialog path; errors
				// are ignored.
				uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
					@Override
					public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {

					}

					@Override
					public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
						// sumo puntos

						SumarCompartirFb(1, feed.getKind(), feed.getSubKind(), feed.getIdfeed());
					}
				});
			}
		}
	}

	@Override
	protected void agregarPublicidad(int tipoPubli) {
		// si estoy con topFan no muestro publicidad
		if (esTopFan != 1) {
			super.agregarPublicidad(tipoPubli);
		}
	}

	/*
	 * Dialog
	 */

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;
		Intent i = null;

		// For "shareSocial" the positive button is the Facebook choice and starts the Facebook
		// login. For "shareTw" it sends the tweet prepared in compartirTw.
		if (nd != null && nd.getTagId().equals("shareSocial")) {
			estaCargandoFB = true;
			signInWithFacebook();
		} else if (nd != null && nd.getTagId().equals("shareTw")) {
			twShare.shareTw();
		}

		if (dialog != null) {
			// verificarSiAceptaPushDialog may return an intent for this tag, which is started only
			// after the dialog is dismissed and the popup flag is cleared.
			i = verificarSiAceptaPushDialog(nd.getTagId(), i);
			dialog.dismiss();
		}
		FandanzApplication.hayPopupAbierto = false;
		if (i != null) {
			startActivityAnimated(i);
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;

		// The negative button of "shareSocial" is the Twitter choice, so it starts Twitter
		// authorization.
		if (nd != null && nd.getTagId().equals("shareSocial")) {
			mTwitter.authorize();
		}

		if (dialog != null)
			dialog.dismiss();
		FandanzApplication.hayPopupAbierto = false;
	}

	protected void sendTurnDialog(String fbId, String name, String songTitle, String artistName) {

		// Sends an app request of action type "turn" to one Facebook id, with a message built from
		// the local user's name. The dialog result is not acted on.
		Bundle params = new Bundle();
		params.putString("method", "apprequests");
		params.putString("title", getString(R.string.tell_your_friend_to_play));
		params.putString("message", String.format(getString(R.string.is_daring_you_to_dance_3_secs), name));
		params.putString("to", fbId);
		params.putString("action_type", "turn");

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error != null) {
					if (error instanceof FacebookOperationCanceledException) {
					}
				}

			}

		}).build();
		requestsDialog.show();
	}

	protected void synFbFriends() {
		// Builds the friends list as a JSON array string, quoting each id and name. For two
		// friends this gives [{"id": "1", "name": "A"},{"id": "2", "name": "B"}]. Nothing is sent
		// when the list is empty.
		new Request(mCurrentSession, "/me/friends", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				// A failed request (network error, expired token) carries no graph object: nothing to send.
				if (response.getGraphObject() == null) {
					return;
				}
				String jsonToSend = "[";
				int rl = 0;
				try {
					JSONArray friends = (JSONArray) response.getGraphObject().getProperty("data");
					rl = friends.length();
					for (int i = 0; i < rl; i++) {
						JSONObject dic = (JSONObject) friends.get(i);
						String elId = dic.getString("id");
						String name = dic.getString("name");
						jsonToSend = jsonToSend + "{\"id\": " + JSONObject.quote(elId) + ", \"name\": " + JSONObject.quote(name) + "}";
						if (i < rl - 1) {
							jsonToSend = jsonToSend + ",";
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonToSend = jsonToSend + "]";

				if (rl > 0) {
					HashMap<String, String> map = new HashMap<String, String>();

					map.put("friends", jsonToSend);
					prepareServiceTask("syncFbFriends", 151, map, true);

				}

			}
		}).executeAsync();
	}

	@Override
	protected void facebookSucced(GraphUser user) {
		// tipoLogin 4 records the Facebook login. The account is then joined on the server,
		// friends are synced, and the pending main-feed share runs.
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		ed.putInt("tipoLogin", 4);
		ed.commit();

		// unir usuario fb al usuario de la app
		joinFbAccountOnServer(user);
		// importar amigos de fb
		synFbFriends();

		String imgShare = feed.getImageToShare(this);
		String tituloPpal = feed.getTitleToShare(this);
		String titleFeed = getFeed().getTitle();
		String subtitlefeed = getFeed().getSubtitle();
		compartirFb(imgShare, tituloPpal, titleFeed, subtitlefeed);
	}

	@Override
	protected void facebookFail() {
	}

	@Override
	protected void facebookCancel() {
	}

	@Override
	protected void twitterSuccess(String username) {
		// tipoLogin 5 records the Twitter login before sharing the main feed texts.
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		ed.putInt("tipoLogin", 5);
		ed.commit();

		String title = feed.getTitleToShare(this);
		String caption = getFeed().getTitle();
		String subtitle = getFeed().getSubtitle();
		compartirTw(title, caption, subtitle);
	}
}

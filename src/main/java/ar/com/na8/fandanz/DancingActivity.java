/*
 * Runs one dance round. onCreate reads the dance, challenge, partner and equipped products from
 * the intent and prepares a MediaPlayer for the song. onStart calls iniciarCancion() to set up the
 * screen and a six-step countdown, and when the countdown ends iniciarCancion(boolean) starts
 * playback, the round timer, an audio Visualizer and the accelerometer listener. Each accepted
 * sensor event in onSensorChanged compares the slope of the movement magnitude with the change in
 * audio energy to add 1 to 10 points, moves the score bar, and may show tips, play sounds and
 * vibrate. RefreshHandler ticks updateUI once a second; when secondsLeft reaches zero it posts
 * songRunnable, which charges the used products and coins, saves the dance, feed and user score,
 * and opens ResultActivity, while most steps also mirror their state to a cast receiver through
 * sendToChromecast.
 */
package ar.com.na8.fandanz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.na8.fandanz.adapter.ProductosListAdapter;
import ar.com.na8.fandanz.helper.accelerometer.AccelerometerDance;
import ar.com.na8.fandanz.helper.animation.BarraView;
import ar.com.na8.fandanz.helper.animation.MyAnimationView;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Buy;
import ar.com.na8.fandanz.model.Challenge;
import ar.com.na8.fandanz.model.Dance;
import ar.com.na8.fandanz.model.Feed;
import ar.com.na8.fandanz.model.Partner;
import ar.com.na8.fandanz.model.Product;
import ar.com.na8.fandanz.model.Song;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.util.CircleTransform;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import soundfile.AudioData;

/**
 * @description Pantalla de baile.
 * 
 */
public class DancingActivity extends BaseActivity implements SensorEventListener, View.OnClickListener {

  /** Logging tag. */
  private static final String TAG = DancingActivity.class.getSimpleName();

  /** The refresh handler. */
  private RefreshHandler mRedrawHandler = null;

  /** The main Media Player. */
  public MediaPlayer mainMediaPlayer = null;

  /** The current dance. */
  Dance currentDance;

  /** The challenge. */
  private Challenge challenge = null;

  /** The partner. */
  private Partner partner = null;

  /** The a friend in dueto. */
  private User aFriend = null;

  /** The song handler. */
  Handler songHandler = null;

  /** The song runnable. */
  Runnable songRunnable = null;

  /** The vengo de resultados. */
  private boolean vengoDeResultados = false;

  /** The vengo de random. */
  private boolean vengoDeRandom = false;

  /** The accesory. */
  private Product accesory = null;

  /** The weapon. */
  private Product weapon = null;

  /** The gift. */
  private Product gift = null;

  /** The selected item. */
  private Product selectedItem = null;

  /** The audio focus listener. */
  AudioManager.OnAudioFocusChangeListener audioFocusListener = null;

  /** The enable sound fx. */
  int enableSoundFx = 1;

  /** The vibrator. */
  Vibrator vibrator = null;

  /** The is linked. */
  private boolean isLinked = false;

  /** The has been paused. */
  private boolean hasBeenPaused = false;

  /** The song ended. */
  public boolean isSongFinished = false;

  /** The seconds left at the last tick. */
  private long lastSecondsLeft;

  /** The last progress to draw. */
  private float lastProgressToDraw;

  /** The last arc index used in animation. */
  private int lastArcIndex;

  /** The is paused. */
  private boolean isPaused = false;

  /** The txt cuenta atras. */
  private TextView txtCuentaAtras = null;

  /** The mCuentaAtrasHandler. */
  CuentaAtrasHandler mCuentaAtrasHandler = null;

  /** The duracion de la cancion en segundos. */
  private int songDuration = 60;

  /** The barra score. */
  private BarraView barra = null;

  /** The anim_explosion. */
  private MyAnimationView anim_explosion = null;

  /** The seconds left in the round. */
  private int secondsLeft = 0;

  /** The iview. */
  ImageView iView = null;

  /** The arc index: the step the progress arc draws next. */
  int arcIndex = 1;

  /** The progess to draw. */
  float progessToDraw = 6f;

  /** The the current score. */
  double theCurrentScore = 0;

  /** El puntaje promedio para calcular el momento de actualizar barra. */
  double puntosPromedio = 5.0;

  /** The valor anterior. */
  double valAnterior = 0.01;

  /** The onda anterior. */
  double ondAnterior = 0.01;

  /** The cociente. */
  double cociente = 6.0;

  /** The context. */
  Context myContext;

  /** The score label. */
  private TextView txtScoreLabel;

  /** The connecting chromecast layout. */
  private LinearLayout llConnectingChromecast;

  /** The timer text. */
  private TextView txtCounter;

  /** The sensor manager. */
  private SensorManager mSensorManager;

  /** The accelerometer sensor. */
  private Sensor mAccelerometer;

  /** Whether the first sensor values were stored. */
  private boolean mInitialized;

  /** The last x. */
  private float mLastX;

  /** The last y. */
  private float mLastY;

  /** The last z. */
  private float mLastZ;

  /** The Ruido ambiental. */
  private final float NOISE = 2.0f;

  /** The comienzo. */
  private long startTime = 0l;

  /** The comienzo fx. */
  private long startTimeFx = -1l;

  /** The el sonido a reproducir. */
  int recursoSonido = R.raw.aplauso_1;

  /** The el time gone millis. */
  private long timeGoneMillis = 0l;

  /** The accelerometer for expert mode. */
  private AccelerometerDance accelerometerDance = null;

  /** The timestamp of the current sensor event. */
  long now;

  /** The time diff. */
  float timeDiff;

  /** The last update. */
  long lastUpdate;

  /** The delta x. */
  float deltaX;

  /** The delta y. */
  float deltaY;

  /** The delta z. */
  float deltaZ;

  /** The x. */
  float x;

  /** The y. */
  float y;

  /** The z. */
  float z;

  /** The salteo. */
  int salteo;

  /** The ultimos. */
  int[] ultimos = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };

  /** The ultimos indice. */
  int ultimosIndice = 0;

  /** The ultimos tomar. */
  int ultimosTomar = 10;

  /** The flag explosion. */
  int[] flagExplosion = new int[] { 100, 200, 350, 500, 800, 1000, 1350, 1600, 2000, 2500 };

  /** The iteracion. */
  int iteracion = 1;

  /** The barra previa. */
  int barraPrevia = 10;

  /** The barra actual. */
  int barraActual = 10;

  /** The sound fx player. */
  MediaPlayer mpfx = null;

  /**
   * Sets the selected item.
   * 
   * @param selectedItem
   *          the new selected item
   */
  public void setSelectedItem(Product selectedItem) {
    this.selectedItem = selectedItem;
  }

  /**
   * @return the weapon
   */
  public Product getWeapon() {
    return weapon;
  }

  /**
   * @param weapon
   *          the weapon to set
   */
  public void setWeapon(Product weapon) {
    this.weapon = weapon;
  }

  /** @return the accessory */
  public Product getAccesory() {
    return this.accesory;
  }

  /** @param accessory the accessory to set */
  public void setAccesory(Product accessory) {
    this.accesory = accessory;
  }

  /**
   * @return the challenge
   */
  public Challenge getChallenge() {
    return challenge;
  }

  /**
   * Gets the partner.
   * 
   * @return the partner
   */
  public Partner getPartner() {
    return partner;
  }

  /**
   * Sets the paused state.
   * 
   * @param isPaused
   *          the new checks if is paused
   */
  public void setIsPaused(boolean isPaused) {
    this.isPaused = isPaused;
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The currentDance extra is read without a null check, and its song's getIditunes value
    // becomes the player's data source, so the intent must carry a Dance with a Song. The other
    // extras may be absent and stay null, which later code treats as "not equipped" or "not a
    // duel".
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dancing);
    seteoBarraDeArriba();
    this.setDancingActivity(this);
    this.txtScoreLabel = (TextView) this.findViewById(R.id.txtScoreLabel);
    this.llConnectingChromecast = (LinearLayout) this.findViewById(R.id.llConnectingChromecast);

    View btnBack = this.findViewById(R.id.btnBack);
    btnBack.setOnClickListener(this);

    barra = (BarraView) findViewById(R.id.barra);
    barra.loadAnimation("barras_full", 1);

    myContext = this;

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    Intent i = getIntent();
    currentDance = (Dance) i.getSerializableExtra("currentDance");
    challenge = (Challenge) i.getSerializableExtra("challenge");
    accesory = (Product) i.getSerializableExtra("accesory");
    weapon = (Product) i.getSerializableExtra("weapon");
    gift = (Product) i.getSerializableExtra("gift");
    partner = (Partner) i.getSerializableExtra("partner");

    // Each equipped product's image is loaded by Picasso from a store path built from its product
    // id. The accessory URL goes to the receiver only when isUsingChromecast() is true.
    if (accesory != null) {
      String ruta = "http://www.dancegame.example/assets/images/store/" + accesory.getIdproduct() + ".png";
      ImageView imgv = (ImageView) findViewById(R.id.imgAccesory);
      Picasso.with(context).load(ruta).into(imgv);

      if (isUsingChromecast()) {
        HashMap<String, String> listaComandoValores = new HashMap<String, String>();
        listaComandoValores.put("item", ruta);
        sendToChromecast("setItem", listaComandoValores);
      }
    }

    if (weapon != null) {
      String ruta = "http://www.dancegame.example/assets/images/store/" + weapon.getIdproduct() + ".png";
      ImageView imgv = (ImageView) findViewById(R.id.imgWeapon);
      Picasso.with(context).load(ruta).into(imgv);

      // The weapon command goes through sendToChromecast without the isUsingChromecast check used
      // for the accessory; sendToChromecast itself only requires a menu activity to exist.
      HashMap<String, String> listaComandosValores = new HashMap<String, String>();
      listaComandosValores.put("weapon", ruta);
      sendToChromecast("setWeapon", listaComandosValores);
    }

    // A gift is drawn into the same imgAccesory slot as the accessory; while gift is set, onClick
    // ignores taps on both product slots, so the gift cannot be swapped.
    if (gift != null) {
      String ruta = "http://www.dancegame.example/assets/images/store/" + gift.getIdproduct() + ".png";
      ImageView imgv = (ImageView) findViewById(R.id.imgAccesory);
      Picasso.with(context).load(ruta).into(imgv);
    }

    // A stored value of 1 turns sound effects and vibration on; playSoundFx, vibrar and
    // onSensorChanged all compare enableSoundFx with 1, so any other value silences them.
    this.enableSoundFx = mSharedPreferences.getInt("enableSFX", 1);
    this.audioSettings();

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    Uri laUri = Uri.parse(currentDance.getSong().getIditunes());
    boolean falloAlCrearMediaPlayer = false;

    mainMediaPlayer = new MediaPlayer();
    try {
      mainMediaPlayer.setDataSource(this, laUri);

      // Only http or https song URIs are sent to the receiver. songDuration is still its default
      // of 60 at this point, because iniciarCancion() sets the real length only after prepare()
      // has made getDuration() usable.
      if (isUsingChromecast() && laUri.toString().startsWith("http")) {
        HashMap<String, String> listaComandosValores = new HashMap<String, String>();
        listaComandosValores.put("url", laUri.toString());
        listaComandosValores.put("duration", "" + songDuration);
        listaComandosValores.put("songName", currentDance.getSongTitle());
        listaComandosValores.put("songArtist", currentDance.getArtistName());
        listaComandosValores.put("songAlbum", currentDance.getAlbumName());
        sendToChromecast("setSong", listaComandosValores);
      }

      mainMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

      // This completion listener is replaced when link() later installs its own listener on the
      // same player, since a MediaPlayer keeps a single completion listener.
      mainMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

          if (mp != null) {
            mp.stop();
            mp.reset();
            mp.release();
            mainMediaPlayer = null;
          }
        }
      });
      // prepare() is synchronous, so getDuration() is valid when iniciarCancion() reads it to size
      // songDuration.
      mainMediaPlayer.prepare();

      // While casting, the local player keeps running nearly silent at 0.01, so the receiver is
      // what is heard while the Visualizer attached in link() still gets the local audio session;
      // otherwise the song plays at 0.6, which playSoundFx lowers to 0.3 during an effect.
      if (isUsingChromecast()) {
        mainMediaPlayer.setVolume(.01f, .01f);
      } else {
        mainMediaPlayer.setVolume(.6f, .6f);
      }

    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      falloAlCrearMediaPlayer = true;
    } catch (SecurityException e) {
      e.printStackTrace();
      falloAlCrearMediaPlayer = true;
    } catch (IllegalStateException e) {
      e.printStackTrace();
      falloAlCrearMediaPlayer = true;
    } catch (IOException e) {
      e.printStackTrace();
      falloAlCrearMediaPlayer = true;
    }

    // After any failure the player is dropped, and iniciarCancion() reacts to the null player by
    // alerting the user instead of starting the round.
    if (falloAlCrearMediaPlayer) {
      mainMediaPlayer = null;
    }

  }

  /**
   * Send to chromecast.
   * 
   * @param command
   *          the command
   * @param listaComandosValores
   *          the lista comandos valores
   */
  private void sendToChromecast(String command, HashMap<String, String> listaComandosValores) {
    // Commands are silently dropped when no menu activity is registered, so every caller may use
    // this without checking for a cast session.
    if (getMenuActivity() != null) {
      getMenuActivity().sendToChromecast(command, listaComandosValores);
    }
  }

  /**
   * Send to chromecast.
   * 
   * @param command
   *          the command
   * @param value
   *          the value
   */
  private void sendToChromecast(String command, String value) {
    if (getMenuActivity() != null) {
      getMenuActivity().sendToChromecast(command, value);
    }
  }

  /**
   * Setea las variables de audio.
   */
  private void audioSettings() {
    // Only a permanent loss of audio focus pauses the round; transient losses and ducking are
    // ignored, so the song keeps playing during short interruptions.
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

      @Override
      public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_GAIN:
          break;
        case AudioManager.AUDIOFOCUS_LOSS:
          // Lost focus for an unbounded amount of time: pause playback

          playPauseButton(true);

          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          break;
        }
      }
    };

    // Volumes are raised only when focus is granted; if the request is refused the user's stream
    // levels are left untouched.
    int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

      volumenMinimoMedio(audioManager, AudioManager.STREAM_ALARM);
      volumenMinimoMedio(audioManager, AudioManager.STREAM_MUSIC);
      volumenMinimoMedio(audioManager, AudioManager.STREAM_RING);
      volumenMinimoMedio(audioManager, AudioManager.STREAM_SYSTEM);
      volumenMinimoMedio(audioManager, AudioManager.STREAM_VOICE_CALL);
    }

  }

  /**
   * Raises the stream volume to at least half of its maximum.
   * 
   * @param audioManager
   *          the audio manager
   * @param stream
   *          the stream
   */
  private void volumenMinimoMedio(AudioManager audioManager, int stream) {
    // Integer halving: with a maximum of 15 the floor is 7, so a stream at 4 is raised to 7 while
    // one at 9 is left as it is. FLAG_REMOVE_SOUND_AND_VIBRATE keeps the change from beeping or
    // vibrating.
    int maxVolumen = audioManager.getStreamMaxVolume(stream);
    if (audioManager.getStreamVolume(stream) < (maxVolumen / 2)) {
      audioManager.setStreamVolume(stream, (maxVolumen / 2), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }
  }

  @Override
  protected void onStart() {
    // iniciarCancion() runs synchronously through rr.run(), so the whole round setup happens here
    // on the UI thread.
    super.onStart();

    // vengoDeResultados is set by songRunnable after it launches ResultActivity, so coming back to
    // this screen closes it instead of starting a second round.
    if (vengoDeResultados) {
      finishAnimated();
    } else {
      actualizarMonedas();

      Runnable rr = new Runnable() {

        @Override
        public void run() {
          iniciarCancion();
        }
      };

      // run() is called directly, so iniciarCancion executes synchronously on the UI thread. Only
      // the first start sets the round up (its countdown sets txtCuentaAtras); a later start keeps
      // the round as onPause left it.
      if (txtCuentaAtras == null) {
        rr.run();
      }
    }
  }

  @Override
  protected void onPause() {
    // playPauseButton(true) only pauses when the song is playing and never resumes it. Removing
    // message 0 stops the countdown from advancing while the screen is hidden.
    super.onPause();
    playPauseButton(true);
    // The countdown waits while the screen is hidden; onResume goes on with it.
    if (mCuentaAtrasHandler != null) {
      mCuentaAtrasHandler.removeMessages(0);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Restarts the countdown tick one second later. Once the countdown has finished, updateCuenta
    // has nulled mCuentaAtrasHandler, so this does nothing and the song stays paused until the
    // user presses play.
    if (mCuentaAtrasHandler != null) {
      mCuentaAtrasHandler.sleep(1000);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Repeats the pause from onPause; with forcePause true a player that is already paused is left
    // alone.
    playPauseButton(true);
  }

  @Override
  public void onDestroy() {
    // Releases the focus requested in audioSettings using the same listener instance, which is
    // required for the request to be matched.
    super.onDestroy();
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    audioManager.abandonAudioFocus(audioFocusListener);
  }

  /*
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v) {
    // The product slots, expert switch, full-song switch and play/pause button receive this
    // listener only during the pre-round setup in iniciarCancion() or iniciarCancion(boolean);
    // ocultarSwitches removes the setup listeners when the round starts.
    super.onClick(v);

    switch (v.getId()) {
    case R.id.imgAccesory:

      // Section 1 lists accessories. Taps are ignored while a gift is equipped.
      if (gift == null) {
        // muestra un popup con el listado de productos
        mostrarProductos(1);
      }

      break;
    case R.id.imgWeapon:

      if (gift == null) {
        // Weapons are only meaningful in a duel, so without a challenge the user gets an
        // explanation dialog instead of the weapon list.
        if (challenge == null) {
          showNoticeDialog(getString(R.string.app_name_dancing), getString(R.string.arma_solo_duelo),
              "http://dancegame.example/assets/images/badges/duelo-ico-lose2.png", null, "nofav");
        } else {
          // muestra un popup con el listado de productos
          mostrarProductos(2);
        }
      }

      break;
    case R.id.btnBack:
      // Leaving with the back button cancels the round (cerrarActivity also deletes the dance) and
      // tells the receiver to clear its screen.
      this.cerrarActivity();
      clearChromecastData();
      break;

    case R.id.imgPlayPause:
      this.playPauseButton(false);
      break;

    case R.id.btnCloseProductos:
      View sv = findViewById(R.id.llProductos);
      sv.setVisibility(View.GONE);
      sv.setOnClickListener(null);

      break;

    case R.id.imgExpertMode:
      // The new expert value is written both to currentDance and to preferences;
      // iniciarCancion(boolean) reads currentDance.getExpert() to decide whether to create an
      // AccelerometerDance, and the next round's setup reads the preference.
      int modoExperto = mSharedPreferences.getInt("modoExperto", 0);
      SharedPreferences.Editor miEditor = mSharedPreferences.edit();
      ImageView imgv = (ImageView) v;
      if (modoExperto == 0) { // off

        modoExperto = 1;
        imgv.setImageResource(R.drawable.switch_activado);
      } else {
        modoExperto = 0;
        imgv.setImageResource(R.drawable.switch_desactivado);
      }
      currentDance.setExpert(modoExperto);

      miEditor.putInt("modoExperto", modoExperto);
      miEditor.commit();

      break;
    case R.id.imgHelpExpert:
      showNoticeDialog(getString(R.string.modo_experto_titulo), getString(R.string.modo_experto_ayuda),
          "http://dancegame.example/assets/images/circle1.png", null, "expertHelp");

      break;
    case R.id.imgFullSong:
      // This switch only gets a listener in iniciarCancion() when the player exists and the
      // full-song product is owned, which the getDuration() call below relies on.
      int modoFulltime = mSharedPreferences.getInt("modoFullsong", 0);
      SharedPreferences.Editor miEditor2 = mSharedPreferences.edit();
      ImageView imgv2 = (ImageView) v;
      if (modoFulltime == 0) { // off

        modoFulltime = 1;
        imgv2.setImageResource(R.drawable.switch_activado);

        // Same clamp as in iniciarCancion(): a 245000 ms song gives 245 s, a 420000 ms song is
        // capped at 300 s, and an unknown duration (0 or negative) falls back to 60 s.
        songDuration = mainMediaPlayer.getDuration() / 1000;

        if (songDuration <= 0) {
          songDuration = 60;
        } else if (songDuration >= 300) {
          songDuration = 300; // 5 minutos is the max
          // duration
        }

      } else {
        modoFulltime = 0;
        imgv2.setImageResource(R.drawable.switch_desactivado);
        // Switching back to normal mode restores 60 s even for songs shorter than a minute;
        // iniciarCancion() is what shortens songDuration for those.
        songDuration = 60;
      }

      miEditor2.putInt("modoFullsong", modoFulltime);
      miEditor2.commit();

      break;
    }
  }

  /**
   * Listado de productos para mostrar en el combo.
   * 
   * @param seccion
   *          the seccion
   */
  private void mostrarProductos(int seccion) {
    // Shows the product popup, then either asks the server for the catalog or fills the list from
    // local data. The server path ends in finishedOk(127), which clears refreshProd and calls this
    // method again with the stored section, this time taking the local path.
    View sv = findViewById(R.id.llProductos);
    sv.setVisibility(View.VISIBLE);

    View imgClose = findViewById(R.id.btnCloseProductos);
    imgClose.setOnClickListener(this);

    User miUser = getUsuario();
    boolean needRefresh = mSharedPreferences.getBoolean("refreshProd", true);

    // lastSection is saved because the server response arrives later in finishedOk and must know
    // which section was requested.
    if (needRefresh && !FandanzApplication.modoOffline) {
      SharedPreferences.Editor miEditor = mSharedPreferences.edit();
      miEditor.putInt("lastSection", seccion);
      miEditor.commit();
      Runnable rr = new Runnable() {
        public void run() {
          prepareServiceTask("getProducts/", 127);
        }
      };

      rr.run();
    } else {
      // Groups consecutive products with the same section into rows for the adapter. Example:
      // sections [1, 1, 2] give rows [[p1, p2], [p3]]. Products of the same section that are not
      // adjacent end up in separate rows, and empty rows are never added.
      ArrayList<Product> todos = Product.obtenerSeccion(seccion, miUser.getXp(), this);

      ArrayList<ArrayList<Product>> collection = new ArrayList<ArrayList<Product>>();
      int tot = todos.size();
      ArrayList<Product> fila = new ArrayList<Product>();
      int secActual = 0;
      for (int i = 0; i < tot; i++) {
        Product prod = todos.get(i);
        int sec = prod.getSection();
        if (sec != secActual) { // nueva fila
          secActual = sec;

          if (fila != null && fila.size() > 0) {
            collection.add(fila);
          }

          fila = new ArrayList<Product>();
        }
        if (fila != null) {
          fila.add(prod);
        }
      }

      if (fila != null && fila.size() > 0) {
        collection.add(fila);
      }

      cargarListadoItems(collection);

    }
  }

  /**
   * @param collection
   *          Lista de items a colocar en el listview
   */
  public void cargarListadoItems(ArrayList<ArrayList<Product>> collection) {
    // Each collection entry is one row of up to four product tiles, with the owned quantity shown
    // as a badge.
    ListView listv = (ListView) findViewById(R.id.lvProductos);

    ProductosListAdapter adapter = new ProductosListAdapter(this, android.R.layout.simple_list_item_2, collection);
    adapter.setUser(getUsuario());
    adapter.setQtyBadge(true); // muestro cantidad de productos
    // comprados
    adapter.setMaxItemsFila(4);

    listv.setAdapter(adapter);

    listv.setTextFilterEnabled(true);
  }

  /**
   * Muestra un dialog para confirmar una accion sobre el item seleccionado para preguntar si se desea comprar el item o
   * se desea consumir si ya se lo dispone.
   * 
   * @param aProduct
   *          the a product
   */
  @Override
  public void showSelectedItem(Product aProduct) {

    // Owned products with stock are equipped at once; otherwise the product is remembered in
    // selectedItem so onDialogPositiveClick knows what to buy when the "comprarItem" dialog is
    // confirmed.
    Buy buyed = aProduct.getBuyed(this); // busco si lo tengo comprado

    if (buyed != null && buyed.getQty() > 0) {
      // Esta comprado por que tiene stock
      seleccionarItemComprado(aProduct.getSection(), aProduct);
    } else {
      setSelectedItem(aProduct);

      String ruta = "http://www.dancegame.example/assets/images/store/" + aProduct.getIdproduct() + ".png";

      // A user whose coins equal the price can buy; with fewer coins an analytics event is sent
      // and the "noEnoughCoins" dialog offers the coin store.
      if (getUsuario().getCoins() >= aProduct.getCoinsPrice()) {

        showNoticeDialog(aProduct.getTitle(), getString(R.string.item_preguntar_compra) + " (" + aProduct.getCoinsPrice()
            + " FANCOINZ)", ruta, null, "comprarItem");
      } else {
        // Analytics
        Map<String, String> gaEvent = MapBuilder.createEvent("Store", "Buy product", "Not enough coins for "
            + aProduct.getIdproduct(), 1l).build();
        // Construct an EasyTracker.
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // Send the Event.
        easyTracker.send(gaEvent);

        showNoticeDialog(aProduct.getTitle(), getString(R.string.no_coins_item), ruta, null, "noEnoughCoins");
      }
    }
  }

  /**
   * Selecciona un item comprado en la tienda y cierra el listado de productos.
   * 
   * @param section
   *          the section
   * @param aProduct
   *          the a product
   */
  private void seleccionarItemComprado(int section, Product aProduct) {

    // Section 1 equips an accessory. Section 2 equips a weapon only in a duel and only for the
    // challenge creator; anyone else gets the duel-only dialog. Other sections change nothing but
    // still close the list.
    if (section == 1) {
      setAccesory(aProduct);
      String ruta = "http://www.dancegame.example/assets/images/store/" + aProduct.getIdproduct() + ".png";
      ImageView imgv = (ImageView) findViewById(R.id.imgAccesory);
      Picasso.with(context).load(ruta).into(imgv);
    } else if (section == 2) { // es un arma
      if (challenge == null) {
        showNoticeDialog(getString(R.string.app_name_dancing), getString(R.string.arma_solo_duelo),
            "http://dancegame.example/assets/images/badges/duelo-ico-lose2.png", null, "nofav");
      } else {
        // getCreador() is dereferenced here without a null check, unlike in iniciarCancion(), so a
        // challenge reaching this point must have a creator.
        if (getUsuario().getIduser() == challenge.getCreador().getIduser()) {
          setWeapon(aProduct);
          String ruta = "http://www.dancegame.example/assets/images/store/" + aProduct.getIdproduct() + ".png";
          ImageView imgv = (ImageView) findViewById(R.id.imgWeapon);
          Picasso.with(context).load(ruta).into(imgv);

          HashMap<String, String> listaComandosValores = new HashMap<String, String>();
          listaComandosValores.put("weapon", ruta);
          sendToChromecast("setWeapon", listaComandosValores);
        } else {
          showNoticeDialog(getString(R.string.app_name_dancing), getString(R.string.arma_solo_duelo),
              "http://dancegame.example/assets/images/badges/duelo-ico-lose2.png", null, "nofav");
        }
      }
    }

    // The list is closed and the refreshBADGE flag raised whatever was selected, and the shown
    // coin count is refreshed because a purchase may have just reduced it.
    View sv = findViewById(R.id.llProductos);
    sv.setVisibility(View.GONE);
    View imgClose = findViewById(R.id.btnCloseProductos);
    imgClose.setOnClickListener(null);

    SharedPreferences.Editor miEditor = mSharedPreferences.edit();
    miEditor.putBoolean("refreshBADGE", true);
    miEditor.commit();

    actualizarMonedasEnPantalla();
  }

  public void playPauseButton(boolean forcePause) {
    // Pausing stops the player and the accelerometer listener, so no points accrue; isPaused also
    // makes updateUI stop counting seconds.
    if (mainMediaPlayer != null && mainMediaPlayer.isPlaying()) { // pausa
      this.isPaused = true;
      mainMediaPlayer.pause();

      if (mSensorManager != null) {
        mSensorManager.unregisterListener(this);
      }

      if (txtScoreLabel != null) {
        txtScoreLabel.setText(R.string.score_label_pausa);
      }

      // When casting, the arc state is saved so that play can continue drawing from the same step;
      // hasBeenPaused also makes iniciarCancion(boolean) restart the timer from lastSecondsLeft.
      if (isUsingChromecast() && !isSongFinished) {
        HashMap<String, String> listaComandosValores = new HashMap<String, String>();
        listaComandosValores.put("play", "false");
        sendToChromecast("playPauseSong", listaComandosValores);

        this.hasBeenPaused = true;
        lastProgressToDraw = progessToDraw;
        lastArcIndex = arcIndex;
      }
    } else if (!forcePause) { // play

      // When casting, resume sends play to the receiver and restarts the timer from
      // lastSecondsLeft. The local player and the sensor are not restarted in this branch.
      if (isUsingChromecast()) {
        showConnectingChromecast(true);

        HashMap<String, String> listaComandosValores = new HashMap<String, String>();
        listaComandosValores.put("play", "true");
        sendToChromecast("playPauseSong", listaComandosValores);

        resumeTimer((int) lastSecondsLeft);
        progessToDraw = lastProgressToDraw;
        arcIndex = lastArcIndex;
      } else {
        // Local resume clears isPaused, so updateUI counts again on its next tick, and
        // re-registers the sensor with the accelerometer chosen when the round started.
        this.isPaused = false;

        if (mainMediaPlayer != null) {
          mainMediaPlayer.start();
        }

        if (mSensorManager != null) {
          mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (txtScoreLabel != null) {
          txtScoreLabel.setText(R.string.score_label);
        }
      }
    }
  }

  /**
   * Show which chromecast is connecting.
   * 
   * @param show
   *          the show
   */
  private void showConnectingChromecast(boolean show) {

    if (show) {
      llConnectingChromecast.setVisibility(View.VISIBLE);
    } else {
      llConnectingChromecast.setVisibility(View.INVISIBLE);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  /** {@inheritDoc} */
  @Override
  public void onDialogNegativeClick(DialogFragment dialog) {
    // Closing a purchase dialog with the negative button also closes the product list. Every
    // dialog closed here clears the application-wide hayPopupAbierto flag.
    NotificationDialog nd = (NotificationDialog) dialog;
    if (nd != null && (nd.getTagId().equals("comprarItem") || nd.getTagId().equals("noEnoughCoins"))) {
      findViewById(R.id.llProductos).setVisibility(View.GONE);
      findViewById(R.id.btnCloseProductos).setOnClickListener(null);
    }

    if (dialog != null) {
      dialog.dismiss();
    }

    FandanzApplication.hayPopupAbierto = false;
  }

  /** {@inheritDoc} */
  @Override
  public void onDialogPositiveClick(DialogFragment dialog) {
    // Dialogs are told apart by their tag. Navigation and finishing wait until the dialog is
    // dismissed and hayPopupAbierto is cleared, so the next screen does not inherit an open popup.
    NotificationDialog nd = (NotificationDialog) dialog;
    Intent i = null;
    boolean forceFinish = false;

    if (nd != null && nd.getTagId().equals("error")) {
      if (errorNumber == 111) {
        logoutApp();
      }
    } else if (nd != null && nd.getTagId().equals("alert")) {
      forceFinish = true; // `finishAnimated` is called after closing alert
    } else if (nd != null && nd.getTagId().equals("no_sensor_on_device")) {
      forceFinish = true; // `finishAnimated` is called after closing alert
    } else if (nd != null && nd.getTagId().equals("acelerometer_failed_init")) {
      forceFinish = true; // `finishAnimated` is called after closing alert
    } else if (nd != null && nd.getTagId().equals("noEnoughCoins")) {
      i = new Intent(DancingActivity.this, StoreCoinsActivity.class);
    } else if (nd != null && nd.getTagId().equals("comprarItem")) {
      // The purchase is applied locally first: coins are deducted and the Buy row is created or
      // topped up. Example: owning 2 units of a product sold in packs of 3 leaves 5. The server is
      // then notified, and finishedOk(140) equips the item.
      User user = getUsuario();
      user.restarMonedas(selectedItem.getCoinsPrice());
      user.updateOnDb(this);

      Buy buy = Buy.obtenerId(selectedItem.getIdproduct(), this);

      if (buy == null) {
        buy = new Buy();
        buy.setFecha(new Date());
        buy.setProduct(selectedItem);
        buy.setQty(selectedItem.getQty()); // guardo la cantidad que
                                           // adquiere
        buy.setUsed(0);
        buy.save(this);
      } else {
        buy.setFecha(new Date());
        buy.setQty(buy.getQty() + selectedItem.getQty());
        buy.updateOnDb(this);
      }

      selectedItem.setBuyed(buy);

      HashMap<String, String> map = new HashMap<String, String>();
      map.put("productId", selectedItem.getIdproduct());
      map.put("qty", "" + selectedItem.getQty());
      prepareServiceTask("buyItem/", 140, map);
    }

    if (dialog != null) {
      dialog.dismiss();
    }

    FandanzApplication.hayPopupAbierto = false;

    if (i != null) {
      startActivityAnimated(i);
    }

    if (forceFinish) {
      finishAnimated();
    }
  }

  /** {@inheritDoc} */
  @Override
  public void dismissMyDialog(int dialogDownloadProgress) {
    super.dismissMyDialog(dialogDownloadProgress);
  }

  /**
   * Actualiza la cuenta de atras.
   */
  private void updateCuenta() {

    // Advances the countdown one step per second. While the product list is visible or the dialog
    // view is in the layout, the text is left as it is but the next tick is still scheduled, so
    // the countdown pauses instead of stopping.
    if (mCuentaAtrasHandler != null) {
      View sv = findViewById(R.id.llProductos);
      View dialog = findViewById(R.id.llMyDialog);

      if (!sv.isShown() && dialog == null) {
        String valor = txtCuentaAtras.getText() + "";

        // startCuentaAtras sets "6" and calls this at once, so "5" shows immediately; the ticks
        // then show 4, 3, 2, 1 and the "ya" text, and the sixth tick starts the song about six
        // seconds after the countdown began.
        if (valor.equals("6")) {
          txtCuentaAtras.setText("5");
        } else if (valor.equals("5")) {
          txtCuentaAtras.setText("4");
        } else if (valor.equals("4")) {
          txtCuentaAtras.setText("3");
        } else if (valor.equals("3")) {
          txtCuentaAtras.setText("2");
        } else if (valor.equals("2")) {
          txtCuentaAtras.setText("1");
        } else if (valor.equals("1")) {
          txtCuentaAtras.setText(getString(R.string.cuenta_atras_ya));
        } else if (valor.equals(getString(R.string.cuenta_atras_ya))) {
          // The countdown hides itself and drops its handler; because this branch returns before
          // sleep(), no further tick is scheduled and onPause/onResume no longer affect it.
          txtCuentaAtras.setText("");
          txtCuentaAtras.setVisibility(View.GONE);
          mCuentaAtrasHandler.removeCallbacks(null);
          mCuentaAtrasHandler = null;

          if (!isUsingChromecast()) {
            iniciarCancion(true);
          } else { // send play to chromecast
            // When casting, the song is not started here: isPaused stays true and the connecting
            // overlay is shown after play is sent to the receiver.
            isPaused = true;
            showConnectingChromecast(true);
            HashMap<String, String> listaComandosValores = new HashMap<String, String>();
            listaComandosValores.put("play", "true");

            sendToChromecast("playPauseSong", listaComandosValores);
          }

          return;
        }

        // Each visible step, such as "3", is mirrored to the receiver so both screens count
        // together.
        HashMap<String, String> listaComandosValores = new HashMap<String, String>();
        listaComandosValores.put("time", txtCuentaAtras.getText().toString());
        sendToChromecast("setTimer", listaComandosValores);
      }

      mCuentaAtrasHandler.sleep(1000);
    }
  }

  /**
   * Inicia la cuenta atras.
   */
  private void startCuentaAtras() {

    mCuentaAtrasHandler = new CuentaAtrasHandler();
    txtCuentaAtras = (TextView) this.findViewById(R.id.txtCuentaAtras);
    txtCuentaAtras.setText("6");
    txtCuentaAtras.setTypeface(FONT_LIGHT);
    txtCuentaAtras.setVisibility(View.VISIBLE);

    updateCuenta();
  }

  /**
   * Prepara el acelerometro, los switches y los datos de la cancion, e inicia la cuenta atras.
   */
  public void iniciarCancion() {
    // Prepares the round without starting it. The sensor, the switches, songDuration and the
    // equipped-item images are set here, then the countdown starts; the song itself starts only
    // when updateCuenta reaches its last step.
    songHandler = null;
    songRunnable = null;

    // Clearing mInitialized makes the first sensor event of the round store a baseline instead of
    // computing deltas against stale values.
    mInitialized = false;
    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

    // The "no_sensor_on_device" tag makes onDialogPositiveClick finish the screen once the user
    // confirms.
    if (mSensorManager == null) { // si el dispositivo no tiene
      showNoticeDialog(getString(R.string.app_name_dancing), getString(R.string.no_sensor_dancing),
          "http://dancegame.example/assets/images/circle4.png", null, "no_sensor_on_device");

    } else {
      // Si utilizo Gravity recupero el linear_acceleration
      mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

    }

    if (mainMediaPlayer == null) {
      alertUser(getString(R.string.titulo_error), getString(R.string.error_reproducir_cancion));
    } else {
      vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      theCurrentScore = 0;

      TextView txtScore = (TextView) this.findViewById(R.id.txtScore);
      txtScore.setVisibility(View.INVISIBLE);

      View txtScore2 = this.findViewById(R.id.txtScoreLabel);
      txtScore2.setVisibility(View.INVISIBLE);

      TextView txtConsejo = (TextView) this.findViewById(R.id.txtConsejo);
      txtConsejo.setVisibility(View.INVISIBLE);
      txtConsejo.setTypeface(FONT_BOLD);

      User user = getUsuario();

      HashMap<String, String> listaComandosValoresCoins = new HashMap<String, String>();
      listaComandosValoresCoins.put("quantity", "" + user.getCoins());
      sendToChromecast("setCoinsQty", listaComandosValoresCoins);

      HashMap<String, String> listaComandosValoresAvatar = new HashMap<String, String>();
      listaComandosValoresAvatar.put("avatar", user.getAvatar());
      sendToChromecast("setUserAvatar", listaComandosValoresAvatar);

      ImageView imgAccesory = (ImageView) findViewById(R.id.imgAccesory);
      imgAccesory.setOnClickListener(this);

      ImageView imgWeapon = (ImageView) findViewById(R.id.imgWeapon);
      // Only the challenge creator can tap the weapon slot; a rival sees the weapon but cannot
      // change it.
      if (challenge != null && challenge.getCreador() != null
          && challenge.getCreador().getIduser() == user.getIduser()) { // solo el provocador puede elegir el
                                                                       // weapon
        imgWeapon.setOnClickListener(this);
      }

      View imgHelpExpert = findViewById(R.id.imgHelpExpert);
      imgHelpExpert.setOnClickListener(this); // en ambos modos tiene el
                                              // switch para
                                              // popup de ayuda

      ImageView switchExpertMode = (ImageView) findViewById(R.id.imgExpertMode);
      switchExpertMode.setOnClickListener(this);

      int modoExperto = mSharedPreferences.getInt("modoExperto", 0);
      if (modoExperto == 0) { // off
        switchExpertMode.setImageResource(R.drawable.switch_desactivado);
      } else {
        switchExpertMode.setImageResource(R.drawable.switch_activado);
      }

      currentDance.setExpert(modoExperto);

      // songDuration is reset each time and then adjusted: full-song mode uses the clamped song
      // length, and normal mode keeps 60 s unless the song is shorter. Example: a 42000 ms song
      // gives 42 s.
      songDuration = 60;

      Buy fullSongDance = Buy.obtenerId("ar.com.na8.fandanz.product.fullsong", this);
      ImageView switchFullSong = (ImageView) findViewById(R.id.imgFullSong);

      // The full-song switch appears only when the full-song product is owned with stock and the
      // song's provider is accepted; otherwise the switch and its label are hidden and the round
      // is at most 60 s.
      if (fullSongDance != null && fullSongDance.getQty() > 0 && currentDance.getSong().isValidProvider()) { // tiene el
                                                                                                            // producto
                                                                                                            // comprado
        switchFullSong.setOnClickListener(this);

        int modoFullSong = mSharedPreferences.getInt("modoFullsong", 0);
        if (modoFullSong == 0) { // off
          switchFullSong.setImageResource(R.drawable.switch_desactivado);
        } else {
          switchFullSong.setImageResource(R.drawable.switch_activado);
        }

        if (modoFullSong == 1) { // full song
          songDuration = mainMediaPlayer.getDuration() / 1000;

          if (songDuration <= 0) {
            songDuration = 60;
          } else if (songDuration >= 300) {
            songDuration = 300; // 5 minutos is the max duration
          }

        } else { // 60 segundos tipica

          if ((mainMediaPlayer.getDuration() / 1000) < 60) {
            songDuration = mainMediaPlayer.getDuration() / 1000;
          }
        }
      } else {
        switchFullSong.setVisibility(View.GONE);

        View txt2 = findViewById(R.id.txt2);
        txt2.setVisibility(View.GONE);

        if ((mainMediaPlayer.getDuration() / 1000) < 60) {
          songDuration = mainMediaPlayer.getDuration() / 1000;
        }
      }

      if (getAccesory() != null) {
        // cargo la imagen que tiene asignada como
        // accesory
        String ruta = "http://www.dancegame.example/assets/images/store/" + this.getAccesory().getIdproduct() + ".png";
        Picasso.with(context).load(ruta).into(imgAccesory);
      }

      // A weapon the challenge holds against this user takes the slot's image over the user's own
      // weapon.
      Challenge theChallenge = getChallenge();
      if (theChallenge != null && theChallenge.hasWeaponAgainstMe(user)) {
        String ruta = "http://www.dancegame.example/assets/images/store/" + theChallenge.getWeapon().getIdproduct()
            + ".png";
        Picasso.with(context).load(ruta).into(imgWeapon);
      } else if (getWeapon() != null) {
        // cargo la imagen que tiene asignada como
        // weapon
        String ruta = "http://www.dancegame.example/assets/images/store/" + this.getWeapon().getIdproduct() + ".png";
        Picasso.with(context).load(ruta).into(imgWeapon);
      }

      // The challenge is tied to this dance locally and its dance_id is stored through
      // updateEntity.
      if (theChallenge != null) {
        theChallenge.setDance(currentDance);
        theChallenge.updateEntity("dance_id", currentDance.getIddance() + "", this);
      }

      // The countdown starts before the avatars and song data are drawn, but its first visible
      // step happens synchronously inside this call.
      startCuentaAtras();

      this.drawAvatarRivales(); // draw the avatar for both players

      TextView tvTitle = (TextView) this.findViewById(R.id.txtSongTitle);
      TextView tvArtist = (TextView) this.findViewById(R.id.txtSongArtist);
      TextView tvAlbum = (TextView) this.findViewById(R.id.txtSongAlbum);

      Song currentSong = currentDance.getSong();

      tvTitle.setText(currentSong.getTitle().toUpperCase(Locale.getDefault()));
      tvTitle.setTypeface(FONT_REGULAR);
      tvArtist.setText(currentSong.getArtistName().toUpperCase(Locale.getDefault()));
      tvAlbum.setText(currentSong.getAlbumTitle().toUpperCase(Locale.getDefault()));

      ImageView imgv = (ImageView) findViewById(R.id.imgSongPhoto);
      String ruta = currentSong.getArtist_image();

      // Without an http artist image the song's own artwork is decoded at 73x73, with a bundled
      // default when none exists; only the http image is sent to the receiver.
      if (ruta == null || ruta.equals("") || !ruta.startsWith("http://")) {
        Bitmap bmp = currentSong.getArtwork(getResources().getDisplayMetrics(), getResources(), 1, 73, 73);

        if (bmp == null) {
          bmp = BitmapFactory.decodeResource(getResources(), R.drawable.artwork_default);
          imgv.setImageBitmap(bmp);
        } else {
          imgv.setImageBitmap(bmp);
        }
      } else {
        Picasso.with(context).load(ruta).resize(73, 73).transform(new CircleTransform()).into(imgv);
        HashMap<String, String> listaComandosValores = new HashMap<String, String>();
        listaComandosValores.put("songImg", ruta);
        sendToChromecast("setSongImage", listaComandosValores);
      }
    }
  }

  /**
   * Prepara la barra superior: monedas y novedades pendientes.
   */
  private void seteoBarraDeArriba() {

    // The notifications button is disabled during a round, and the pending-news badge shows the
    // stored count, or "0" when there is none.
    actualizarMonedasEnPantalla(false);

    View btnNotifications = findViewById(R.id.btnNotifications);
    if (btnNotifications != null) {
      btnNotifications.setOnClickListener(null); // para que no me deje clickear
    }
    TextView pendingNews = (TextView) findViewById(R.id.txtNextmatchSoon);

    int pendingN = mSharedPreferences.getInt("badgePendNews", 0);

    if (pendingNews != null && pendingN > 0) {
      pendingNews.setTypeface(FONT_BOLD);
      pendingNews.setVisibility(View.VISIBLE);
      pendingNews.setText(pendingN + "");
    } else if (pendingNews != null) {
      pendingNews.setText("0"); // cero pendientes por el momento
    }
  }

  /**
   * Inicia reproduccion de la cancion y la conexion con la interfaz que realiza el calculo de energia.
   * 
   * @param animationFinished
   *          the animation finished
   */
  public void iniciarCancion(boolean animationFinished) {

    // The boolean parameter is not read. This starts playback and the timer, links the Visualizer,
    // registers the accelerometer and builds songRunnable, which finishes the round when updateUI
    // sees secondsLeft reach zero.
    if (isUsingChromecast()) {
      showConnectingChromecast(false);
    }

    try {
      ImageView imgPlayPause = (ImageView) findViewById(R.id.imgPlayPause);
      imgPlayPause.setOnClickListener(this);

      TextView txtScore = (TextView) this.findViewById(R.id.txtScore);
      txtScore.setVisibility(View.VISIBLE);

      TextView txtScore2 = (TextView) this.findViewById(R.id.txtScoreLabel);
      txtScore2.setVisibility(View.VISIBLE);
      txtScore2.setTypeface(FONT_REGULAR);

      anim_explosion = (MyAnimationView) findViewById(R.id.anim_explosion);

      barra.playAnimation(0);

      this.ocultarSwitches(); // todos los switches

      View llUserAvatar = findViewById(R.id.llUserAvatar);
      llUserAvatar.setVisibility(View.VISIBLE);

      // Slots with nothing equipped are hidden during the round; a gift keeps the accessory slot
      // visible.
      if (accesory == null && gift == null) {
        ImageView imgAccesory = (ImageView) findViewById(R.id.imgAccesory);
        imgAccesory.setVisibility(View.GONE);
      }
      if (weapon == null) {
        ImageView imgWeapon = (ImageView) findViewById(R.id.imgWeapon);
        imgWeapon.setVisibility(View.GONE);
      }

      AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      int volumen = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

      // A music volume of 3 or below only triggers a warning toast; the round still starts.
      if (volumen <= 3) {
        Toast.makeText(this, this.getString(R.string.volumen_bajo), Toast.LENGTH_LONG).show();
      }

      // When casting after a pause, the timer resumes from the seconds left; otherwise each start
      // uses the full songDuration.
      if (mainMediaPlayer != null) {
        mainMediaPlayer.start();

        if (!isUsingChromecast()) {
          starTimer(songDuration);
        } else {
          // When casting after a pause, the timer restarts from the seconds left (lastSecondsLeft)
          // instead of the full duration.
          if (this.hasBeenPaused) {
            starTimer((int) lastSecondsLeft);
          } else {
            starTimer(songDuration);
          }
        }

        // Linking also enables the equalizer, and its errors are turned into exceptions; any
        // failure stops the music and shows the sensor error dialog, whose tag makes
        // onDialogPositiveClick finish the screen. When casting, isLinked keeps the link to a
        // single time for this player.
        try {
          // link al reproductor para deteccion del sonido
          if (!isUsingChromecast()) {
            link(mainMediaPlayer);
            starTimer(songDuration);
          } else {
            if (!isLinked) {
              link(mainMediaPlayer);
              isLinked = true;
            }
          }

        } catch (Exception e) {
          stopMusic();
          showNoticeDialog(getString(R.string.app_name_dancing), getString(R.string.error_acelerometro),
              "http://dancegame.example/assets/images/circle4.png", null, "acelerometer_failed_init");
          return;
        }

        /* THE ACCELEROMETER */
        boolean inicializaOk = mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        // If the linear-acceleration sensor cannot be registered, the raw accelerometer is tried;
        // if that fails too, the round ends with the same error dialog.
        if (!inicializaOk) {
          mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

          if (!mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL)) {
            stopMusic();
            showNoticeDialog(getString(R.string.app_name_dancing), getString(R.string.error_acelerometro),
                "http://dancegame.example/assets/images/circle4.png", null, "acelerometer_failed_init");
            return;
          }

        }

        // In expert mode one AccelerometerDance is kept and reinitialized for each round; normal
        // mode drops it, so onSensorChanged skips the extra recording and songRunnable adds no
        // expert score.
        if (currentDance.getExpert() == 1) { // expert mode
          if (accelerometerDance == null) {
            accelerometerDance = new AccelerometerDance();
          }
          accelerometerDance.initialize();
        } else { // short mode
          accelerometerDance = null;
        }

        // The runnable is posted on the main looper, so the end-of-round work runs on the UI
        // thread after the updateUI call that saw secondsLeft reach zero.
        songHandler = new Handler(getMainLooper());

        songRunnable = new Runnable() {
          @Override
          public void run() {

            // Unregistering first stops sensor events from changing theCurrentScore while the
            // final results are being saved.
            if (mSensorManager != null) {
              mSensorManager.unregisterListener(DancingActivity.this);
              mSensorManager = null;
            }

            // si llegue hasta aca, descuento los productos usados
            if (accesory != null) {
              // restarUso runs before restarProductoEnServer because the server message reads the
              // remaining quantity from the product's Buy record, so it must already include this
              // use.
              accesory.restarUso(DancingActivity.this); // descuenta
                                                        // la
                                                        // cantidad
                                                        // del
                                                        // producto
              restarProductoEnServer(accesory);
            }

            if (weapon != null) {
              weapon.restarUso(DancingActivity.this); // descuenta
                                                      // la
                                                      // cantidad
                                                      // del
                                                      // producto
              restarProductoEnServer(weapon);
            }

            if (gift != null) {
              gift.restarUso(DancingActivity.this); // descuenta
                                                    // la
                                                    // cantidad
                                                    // del
                                                    // producto
              restarProductoEnServer(gift);
            }

            // One use of the full-song product is charged only if full-song mode is on and the
            // product is still owned with stock.
            int modoFullSong = mSharedPreferences.getInt("modoFullsong", 0);
            if (modoFullSong == 1) { // full song
              Buy fullSongDance = Buy.obtenerId("ar.com.na8.fandanz.product.fullsong", DancingActivity.this);
              if (fullSongDance != null && fullSongDance.getQty() > 0) { // tiene
                                                                         // el
                                                                         // producto
                                                                         // comprado
                Product pp = fullSongDance.getProduct();
                if (pp != null) {
                  pp.restarUso(DancingActivity.this);
                  restarProductoEnServer(pp);
                }
              }

            }

            // aca tengo el puntaje y la duracion del
            // baile
            currentDance.setDone(1);

            if (getAccesory() != null) {
              // The accessory's bonus is computed from the raw float score before it is truncated
              // below.
              currentDance.setExtrascore((int) getAccesory().getExtraScore(theCurrentScore));
            }

            // The score is truncated, not rounded: 123.7 is stored as 123.
            currentDance.setScore((int) theCurrentScore); // el
                                                          // puntaje
            // final
            currentDance.setDancedTime(songDuration);

            User user = getUsuario();

            if (user != null) {
              // Each finished round costs 15 coins, deducted locally and then reported to the
              // server with request code 143.
              user.restarMonedas(15); // restar 15
                                      // monedas
              user.updateOnDb(DancingActivity.this);

              HashMap<String, String> map = new HashMap<String, String>();
              map.put("qty", "15");
              prepareServiceTask("restarMonedas", 143, map, true);
            }

            if (challenge != null && user != null && challenge.getCreador() != null
                && user.getIduser() == challenge.getCreador().getIduser()) { // si soy el provocador
              // Status "2" is written only by the challenge creator, and status "102" on the
              // partner only by the partner's creator.
              challenge.updateEntity("status", "2", DancingActivity.this);
            }

            if (partner != null && user != null && partner.getCreador() != null
                && user.getIduser() == partner.getCreador().getIduser()) { // si soy el que provoco para bailar
                                                                           // con un amigo
              partner.updateEntity("status", "102", DancingActivity.this);
            }

            Feed feed = new Feed();
            // The feed gets id -1, is saved locally and is passed to ResultActivity as an extra.
            feed.setIdlocal(-1);
            feed.setFecha(new Date());
            feed.setDance(currentDance);

            Challenge theChallenge = getChallenge();

            if (theChallenge != null) {
              int pending = mSharedPreferences.getInt("badgePending", 0);

              // badgePending is lowered only when it is above 1: 3 becomes 2, but 1 stays 1.
              if (pending > 1) {
                SharedPreferences.Editor miEditor = mSharedPreferences.edit();
                miEditor.putInt("badgePending", pending - 1); // termina
                                                              // un
                                                              // pending
                                                              // badge
                miEditor.commit();
              }

              feed.setKind(6); // es un duelo
              feed.setSubKind(61);
              feed.setChallenge(theChallenge);

              // A weapon chosen during this round is stored on the challenge only when the
              // challenge had none and this user created it.
              if (theChallenge.getWeapon() == null && getWeapon() != null) {
                if (theChallenge.getCreador() != null && theChallenge.getCreador().getIduser() == user.getIduser()) { // solo
                                                                                                                      // actualizo
                                                                                                                      // si
                                                                                                                      // fui
                                                                                                                      // el
                                                                                                                      // provocador

                  currentDance.updateOnDb(DancingActivity.this);
                  theChallenge.setWeapon(getWeapon());
                  theChallenge.updateEntity("weapon_id", getWeapon().getIdproduct(), DancingActivity.this);
                }
              }

              // If the challenge's weapon targets this user, a penalty computed from the raw score
              // is stored on the dance.
              if (theChallenge.hasWeaponAgainstMe(user)) {
                currentDance.setPenalscore((int) theChallenge.getWeapon().penalizationScore(theCurrentScore));
              }

            } else {
              feed.setKind(3); // (se lo guarda en local)
              feed.setSubKind(31);
              feed.setChallenge(null);
            }

            if (partner != null) {
              feed.setPartner(partner); // asigno el partner
            }

            if (accelerometerDance != null) {
              // The expert bonus is computed from the values recorded in onSensorChanged; the
              // object is then dropped so it starts fresh next round.
              double extraExpert = accelerometerDance.calcDistanceScore(theCurrentScore, DancingActivity.this);
              currentDance.setExpertscore((int) extraExpert); // seteo
                                                              // el
                                                              // extra
                                                              // obtenido
              accelerometerDance = null;
            }

            currentDance.updateOnDb(DancingActivity.this); // actualizo
                                                           // el
                                                           // baile

            if (user != null) {
              feed.setUser(user);

              // The user's running score grows by the dance's totalScore, which includes the
              // extra, expert and penalty values set above.
              user.setScore(user.getScore() + currentDance.totalScore());
              user.updateOnDb(DancingActivity.this);

              feed.setProfileImage(user.getAvatar());

              feed.save(DancingActivity.this);
            }

            currentDance = null;
            weapon = null;
            challenge = null;
            accesory = null;
            selectedItem = null;
            songHandler = null;
            songRunnable = null;
            mSensorManager = null;
            // The views and fields are released here; after this, actualizarBarraScore sees a null
            // barra and returns 0, and stopMusic finds no handler left to cancel.
            barra.free();
            barra = null;
            anim_explosion.free();
            anim_explosion = null;

            stopMusic();

            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }

            // Without a user no results are shown and the screen just closes; otherwise
            // vengoDeResultados makes the next onStart close this screen.
            if (user == null) {
              finishAnimated();
            } else {
              Intent i = new Intent(DancingActivity.this, ResultActivity.class);
              i.putExtra("feed", feed);
              startActivity(i);

              vengoDeResultados = true;
            }

          }
        };

      }

    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  /**
   * Oculta los switches de accesory y de expert mode para que no los utilicen durante el baile.
   */
  private void ocultarSwitches() {

    // Removes the pre-round controls and their listeners, so settings and items cannot change
    // while the song plays.
    ImageView switchExpertMode = (ImageView) findViewById(R.id.imgExpertMode);
    switchExpertMode.setVisibility(View.GONE);

    ImageView switchFullSong = (ImageView) findViewById(R.id.imgFullSong);
    switchFullSong.setVisibility(View.GONE);

    View txt1 = findViewById(R.id.txt1);
    txt1.setVisibility(View.GONE);

    View txt2 = findViewById(R.id.txt2);
    txt2.setVisibility(View.GONE);

    View imgHelpExpert = findViewById(R.id.imgHelpExpert);
    imgHelpExpert.setVisibility(View.GONE);

    switchExpertMode.setOnClickListener(null);
    switchFullSong.setOnClickListener(null);

    ImageView imgAccesory = (ImageView) findViewById(R.id.imgAccesory);
    imgAccesory.setOnClickListener(null);

    ImageView imgWeapon = (ImageView) findViewById(R.id.imgWeapon);
    imgWeapon.setOnClickListener(null);

  }

  /**
   * Informa al servidor la cantidad restante del producto usado.
   * 
   * @param producto
   *          the used product
   */
  protected void restarProductoEnServer(Product producto) {
    // Sends the remaining stock after a use; getBuyed must return a record, which holds for the
    // equipped items charged in songRunnable.
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("productId", producto.getIdproduct());
    map.put("qty", producto.getBuyed(this).getQty() + "");
    map.put("action", "restar");
    prepareServiceTask("updateItem/", 143, map, true);
  }

  private void drawAvatarRivales() {

    // In a duel or with a friend the two-player header is shown; otherwise the solo header. Both
    // are mirrored to the receiver.
    View ulRivales = findViewById(R.id.ulRivales);
    View ulUser = findViewById(R.id.ulUser);

    if (getChallenge() != null || aFriend != null) { // si viene de
                                                     // duelo
      ulRivales.setVisibility(View.VISIBLE);

      if (ulUser != null) {
        ulUser.setVisibility(View.GONE);

        findViewById(R.id.loseIcon).setVisibility(View.GONE);
        findViewById(R.id.user_rayos).setVisibility(View.GONE);
        findViewById(R.id.user_purple).setVisibility(View.GONE);
      }

      ImageView imgv1 = (ImageView) findViewById(R.id.vs1_avatar);
      ImageView imgv2 = (ImageView) findViewById(R.id.vs2_avatar);

      User miUser = getUsuario();
      String ruta = miUser.getAvatar();
      Picasso.with(context).load(ruta).resize(80, 80).centerCrop().transform(new CircleTransform()).into(imgv1);

      TextView txtUsername1 = (TextView) findViewById(R.id.vs1_name);
      txtUsername1.setText(miUser.getName().toUpperCase(Locale.getDefault()));
      txtUsername1.setTypeface(FONT_BOLD);

      Button ribete = (Button) findViewById(R.id.vs1_level);
      ribete.setText(miUser.userXpLabel(this));
      ribete.setBackgroundResource(miUser.userXpImage(this));

      if (aFriend != null) {
        ruta = aFriend.getAvatar();
      } else {
        // When aFriend is not set, the if above guarantees a challenge, so the opponent is
        // whichever of rival or creator is not this user; the result is kept in aFriend for later
        // calls.
        if (miUser.getIduser() == challenge.getRival().getIduser()) { // soy el rival, muestro al creador
          aFriend = challenge.getCreador();
          ruta = aFriend.getAvatar();
        } else {
          aFriend = challenge.getRival();
          ruta = aFriend.getAvatar();
        }
      }

      showLog(TAG, "Ruta: " + ruta, true);
      Picasso.with(context).load(ruta).resize(80, 80).centerCrop().transform(new CircleTransform()).into(imgv2);
      showLog(TAG, "Ruta user 2: " + ruta, true);

      TextView txtUsername2 = (TextView) findViewById(R.id.vs2_name);
      txtUsername2.setText(aFriend.getName().toUpperCase(Locale.getDefault()));
      txtUsername2.setTypeface(FONT_BOLD);

      Button ribete2 = (Button) findViewById(R.id.levelIcon2);
      ribete2.setText(aFriend.userXpLabel(this));
      ribete2.setBackgroundResource(aFriend.userXpImage(this));

      this.setDueloUserLevelInChromecast(miUser, aFriend);
      this.setDueloUserNameInChromecast(miUser, aFriend);
      this.setDueloUserAvatarInChromecast(miUser, aFriend);
    } else {
      ulRivales.setVisibility(View.GONE);

      if (ulUser != null) {

        ulUser.setVisibility(View.VISIBLE);

        ImageView imgv1 = (ImageView) findViewById(R.id.user_avatar);
        User miUser = getUsuario();
        String ruta = miUser.getAvatar();

        Picasso.with(context).load(ruta).resize(80, 80).centerCrop().transform(new CircleTransform()).into(imgv1);

        TextView txtUsername1 = (TextView) findViewById(R.id.user_name_solo);
        txtUsername1.setText(miUser.getName().toUpperCase());
        txtUsername1.setTypeface(FONT_BOLD);

        Button ribete = (Button) findViewById(R.id.levelIcon);
        ribete.setText(miUser.userXpLabel(this));
        ribete.setBackgroundResource(miUser.userXpImage(this));

        this.setUserLevelInChromecast(miUser);
        this.setUserNameInChromecast(miUser);
      }
    }
  }

  private void setDueloUserAvatarInChromecast(User user1, User user2) {

    // Each helper below only builds a map of display values and hands it to sendToChromecast;
    // nothing is sent without a menu activity.
    HashMap<String, String> listaComandosValores = new HashMap<String, String>();
    listaComandosValores.put("avatarUser1", user1.getAvatar());
    listaComandosValores.put("avatarUser2", user2.getAvatar());
    sendToChromecast("setDueloUsersAvatar", listaComandosValores);
  }

  private void setUserLevelInChromecast(User user) {

    HashMap<String, String> listaComandosValores = new HashMap<String, String>();
    listaComandosValores.put("level", user.userXpLabel(this));
    sendToChromecast("setUserLevel", listaComandosValores);
  }

  private void setDueloUserLevelInChromecast(User user1, User user2) {

    HashMap<String, String> listaComandosValores = new HashMap<String, String>();
    listaComandosValores.put("levelUser1", user1.userXpLabel(this));
    listaComandosValores.put("levelUser2", user2.userXpLabel(this));
    sendToChromecast("setDueloUsersLevel", listaComandosValores);
  }

  private void setUserNameInChromecast(User user) {

    HashMap<String, String> listaComandosValores = new HashMap<String, String>();
    listaComandosValores.put("username", user.getName().toUpperCase());
    sendToChromecast("setUserName", listaComandosValores);
  }

  private void setDueloUserNameInChromecast(User user1, User user2) {

    HashMap<String, String> listaComandosValores = new HashMap<String, String>();
    listaComandosValores.put("nameUser1", user1.getName().toUpperCase());
    listaComandosValores.put("nameUser2", user2.getName().toUpperCase());
    sendToChromecast("setDueloUsersName", listaComandosValores);
  }

  public void updateUI() {

    // Runs once per second through RefreshHandler. While paused it neither counts nor draws, but
    // it still reschedules itself, so the timer simply waits for isPaused to clear.
    if (secondsLeft > 0 && mRedrawHandler != null) {
      if (!isPaused) {
        secondsLeft--;
        long duration = secondsLeft;

        // Hours are computed but not shown: 75 s gives m = 1, s = 15, and only minutes and seconds
        // are formatted.
        long h = duration / 3600;
        long m = (duration - 3600 * h) / 60;
        long s = duration - (3600 * h + 60 * m);
        txtCounter.setText(String.format(getString(R.string.formato_m_s), m, s));
        lastSecondsLeft = secondsLeft;

        // The first tick after a cast resume restores the saved arc step and clears hasBeenPaused,
        // so the restore happens only once.
        if (isUsingChromecast() && this.hasBeenPaused) {
          progessToDraw = lastProgressToDraw;
          arcIndex = lastArcIndex;
          this.hasBeenPaused = false;
        }

        // The arc starts at -90 degrees (12 o'clock) and sweeps progessToDraw * arcIndex. With 60 s that
        // is 6 degrees per second, reaching a full circle on the last second.
        ShapeDrawable progressArc = new ShapeDrawable(new ArcShape(-90f, (progessToDraw * arcIndex)));

        progressArc.setIntrinsicHeight(144);
        progressArc.setIntrinsicWidth(144);

        progressArc.getPaint().setColor(Color.rgb(92, 228, 228)); // color
                                                                  // azul
        progressArc.getPaint().setStrokeWidth(1);
        progressArc.getPaint().setStyle(Paint.Style.FILL_AND_STROKE); // el
                                                                      // fondo
                                                                      // al
                                                                      // color
                                                                      // puesto
                                                                      // tmb
        progressArc.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);

        iView.setImageDrawable(progressArc);

        arcIndex++;
      }

      mRedrawHandler.sleep(1000);
    } else if (secondsLeft <= 0 && mRedrawHandler != null) {
      // Reaching zero hands the end of the round to songRunnable on songHandler and stops the
      // ticks by dropping the handler.
      if (songRunnable != null) { // termino el tiempo: cierra el baile
        songHandler.post(songRunnable);
      }

      mRedrawHandler.removeCallbacks(null);
      mRedrawHandler = null;

    } else if (mRedrawHandler != null) {
      mRedrawHandler.removeCallbacks(null);
      mRedrawHandler = null;
    }

    // When casting, the remaining seconds are sent on every call, including paused ticks and the
    // final zero.
    if (isUsingChromecast()) {
      try {
        HashMap<String, String> listaComandosValores = new HashMap<String, String>();
        listaComandosValores.put("songTime", "" + secondsLeft);
        sendToChromecast("setSongTime", listaComandosValores);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public void resumeTimer(int lastPos) {

    // Only the label comes from lastPos. The countdown continues from secondsLeft, which normally
    // equals lastSecondsLeft.
    mRedrawHandler = new RefreshHandler();

    long duration = lastPos;

    long h = duration / 3600;
    long m = (duration - h * 3600) / 60;
    long s = duration - (h * 3600 + m * 60);

    txtCounter = (TextView) this.findViewById(R.id.txtTimer);
    txtCounter.setText(String.format(getString(R.string.formato_m_s), m, s));
    txtCounter.setTypeface(FONT_LIGHT);
    iView = (ImageView) this.findViewById(R.id.imgPlayPause);
    // updateUI runs at once, so the first second is counted right away and the next tick is
    // scheduled a second later.
    updateUI();
  }

  public void starTimer(int lenght) {
    // A fresh RefreshHandler replaces the field, and updateUI runs at once, so the display
    // immediately shows one second less.
    mRedrawHandler = new RefreshHandler();

    // A zero or negative length is raised to 1, so the round still ends through updateUI's zero
    // branch and the division below never sees zero.
    secondsLeft = (lenght <= 0 ? 1 : lenght);

    long duration = secondsLeft;

    long h = duration / 3600;
    long m = (duration - 3600 * h) / 60;
    long s = duration - (3600 * h + 60 * m);

    txtCounter = (TextView) this.findViewById(R.id.txtTimer);
    txtCounter.setText(String.format(getString(R.string.formato_m_s), m, s));
    txtCounter.setTypeface(FONT_LIGHT);
    iView = (ImageView) this.findViewById(R.id.imgPlayPause);

    // Degrees per second of the progress arc: 60 s gives 6°, 45 s gives 8°, so arcIndex reaching
    // duration closes the circle.
    progessToDraw = 360f / duration;
    arcIndex = 1;

    updateUI();
  }

  public void stopMusic() {
    // isSongFinished makes later pauses skip the receiver's pause command.
    isSongFinished = true;

    if (mVisualizer != null) {
      mVisualizer.setEnabled(false);
      mVisualizer.release();
      mVisualizer = null;

    }

    // A playing or paused player is stopped before being released; any other remaining player is
    // reset and released, so mainMediaPlayer is null afterwards.
    if (mainMediaPlayer != null && (mainMediaPlayer.isPlaying() || isPaused)) {

      mainMediaPlayer.stop();
      mainMediaPlayer.reset();
      mainMediaPlayer.release();
      mainMediaPlayer = null;
    }

    if (mainMediaPlayer != null) {

      mainMediaPlayer.reset();
      mainMediaPlayer.release();
      mainMediaPlayer = null;
    }

    // The effect player is handled the same way, so a later playSoundFx call would build a new
    // one.
    if (mpfx != null && (mpfx.isPlaying() || isPaused)) {

      mpfx.stop();
      mpfx.reset();
      mpfx.release();
      mpfx = null;
    }

    if (mpfx != null) {
      mpfx.release();
      mpfx = null;
    }

    TextView txtConsejo = (TextView) this.findViewById(R.id.txtConsejo);
    if (txtConsejo != null) {
      txtConsejo.setVisibility(View.INVISIBLE);
    }

    // Cancels a round end that was posted but has not run yet; songRunnable clears these fields
    // itself before it calls stopMusic.
    if (songHandler != null && songRunnable != null) {
      songHandler.removeCallbacks(songRunnable);
      songHandler = null;
      songRunnable = null;
    }

    if (mRedrawHandler != null) {
      mRedrawHandler.removeCallbacks(null);
      mRedrawHandler = null;
    }

    if (mSensorManager != null) {
      mSensorManager.unregisterListener(this);
      mSensorManager = null;
    }

  }

  @Override
  public void onSensorChanged(SensorEvent event) {

    if (event != null) {
      // Event timestamps are in nanoseconds. The first event only sets lastUpdate, and later
      // events closer than 166 ms to the last accepted one are skipped and counted in salteo.
      now = event.timestamp; // nano seconds

      if (lastUpdate == 0) {
        lastUpdate = now;
        return;
      } else {
        timeDiff = now - lastUpdate;

        if (timeDiff <= 166000000) { // intervalo para deteccion de
                                     // mov
          salteo++;
          return;
        }
      }
    }

    lastUpdate = now;

    if (salteo > 0) {
      // lastUpdate moves only on accepted events, so the skipped intervals are taken off: 400 ms
      // since the last accepted event with 2 skips gives 400 − 332 = 68 ms.
      timeDiff -= (salteo * 166000000);
      salteo = 0;
    }

    // Converts nanoseconds to seconds: 68000000 becomes 0.068.
    timeDiff /= 1000000000;

    showLog(TAG, "time difference: " + timeDiff);

    if (event != null) {
      x = event.values[0];
      y = event.values[1];
      z = event.values[2];
    }

    // The first accepted event of a round only stores the baseline; the delta fields keep their
    // previous values.
    if (mInitialized == false) {
      mLastX = x;
      mLastY = y;
      mLastZ = z;
      mInitialized = true;
    } else {
      deltaX = Math.abs(mLastX - x);
      deltaY = Math.abs(mLastY - y);
      deltaZ = Math.abs(mLastZ - z);

      // Axis changes below 2.0 m/s² count as noise; if all three are filtered the event scores
      // nothing and takes the no-movement branch.
      if (deltaX < NOISE) {
        deltaX = 0.0f;
      }
      if (deltaY < NOISE) {
        deltaY = 0.0f;
      }
      if (deltaZ < NOISE) {
        deltaZ = 0.0f;
      }

      mLastX = x;
      mLastY = y;
      mLastZ = z;
    }

    // si tengo el modo experto en on, me guardo los valores
    if (accelerometerDance != null) {
      accelerometerDance.addAccelerometerValues(x, y, z, timeDiff); // guardo
                                                                    // los
                                                                    // valores
                                                                    // del
                                                                    // acelerometro
    }

    // Magnitude of the acceleration vector; with linear acceleration, a still phone gives a value
    // near zero.
    double accelerometerValue = Math.sqrt(x * x + y * y + z * z);
    showLog(TAG, "Accelerometer value: " + accelerometerValue);

    if (accelerometerValue != 0 && (deltaX + deltaY + deltaZ) != 0) {

      // energia de la onda de audio capturada
      double soundValue = 0.0;

      // Energy of the latest waveform captured by the Visualizer, or 0.0 before any capture.
      if (mBytes != null) {
        AudioData audioData = new AudioData(mBytes);
        soundValue = render(audioData);
      }

      // Both values become angles: the atan of the movement magnitude, and the atan of the energy
      // change per second since the previous accepted event.
      double variacionAcel = Math.atan(accelerometerValue);
      double variacionOnda = Math.atan((ondAnterior - soundValue) / timeDiff);

      if (accelerometerValue == 0) {
        accelerometerValue = 0.01;
      }

      valAnterior = accelerometerValue;

      // A silent capture is stored as 0.01 so that the next event's difference starts from a small
      // nonzero value.
      if (soundValue == 0) {
        soundValue = 0.01;
      }

      ondAnterior = soundValue;

      showLog(TAG, "variacion acel: " + variacionAcel);
      showLog(TAG, "variacion anterior: " + valAnterior);

      // Points shrink as the two angles drift apart: 45° against 45° gives 100, then 10; 45°
      // against 0° gives 50, then 5; any gap of 81° or more is floored to 10, then 1. Each event
      // therefore adds 1 to 10 points.
      double diferencia = Math.abs(Math.toDegrees(variacionOnda) - Math.toDegrees(variacionAcel));

      double puntosObtenidos = ((90.0 - diferencia) / 90.0 * 100);

      if (puntosObtenidos < 10.0) {
        puntosObtenidos = 10;
      }

      puntosObtenidos /= 10;

      // verifico si necesito mostrar la explocion
      double nuevoScore = theCurrentScore + puntosObtenidos;

      // An explosion plays when the score crosses a threshold, e.g. 95 → 102 passes 100. Landing
      // exactly on a threshold does not trigger it, and older platform versions load a shorter
      // animation.
      for (int i = 0; i < flagExplosion.length; i++) {
        if (theCurrentScore < flagExplosion[i] && nuevoScore > flagExplosion[i]) {
          if (anim_explosion != null) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
              anim_explosion.loadAnimation("group", 8);
            } else {
              anim_explosion.loadAnimation("group", 15);
            }
            anim_explosion.playAnimation();
          }
        }
      }

      theCurrentScore = nuevoScore;

      TextView txtScore = (TextView) this.findViewById(R.id.txtScore);
      txtScore.setText("" + (int) theCurrentScore);

      actualizarPromedioBarra(puntosObtenidos);

      // A running half-and-half mean: an average of 5 followed by 9 points gives 7; this value
      // drives the score bar direction.
      puntosPromedio = (puntosPromedio + puntosObtenidos) / 2;
      iteracion++;

      barraActual = this.actualizarBarraScore(puntosPromedio);

      // Tip cycle: when startTime is 0 a tip is chosen from the average and the average restarts
      // at 5; after 2300 ms startTime is cleared so the next event shows another tip.
      if (startTime == 0) {
        startTime = System.currentTimeMillis();

        recursoSonido = this.mostrarConsejo(puntosPromedio);
        puntosPromedio = 5;
        iteracion = 1;
      } else {
        timeGoneMillis = System.currentTimeMillis() - startTime;

        if (timeGoneMillis > 2300) {
          startTime = 0;
        }
      }

      // si la barra se actualizo, reproduzco algun fx y vibro
      if (enableSoundFx == 1) {
        // Reaching the bottom from above whistles and vibrates; reaching the top (20) from below
        // plays applause. Both stamp startTimeFx so the gate below stays quiet for 6 s.
        if (barraPrevia > 0 && barraActual == 0) {
          barraPrevia = barraActual;

          startTimeFx = System.currentTimeMillis();
          playSoundFx(R.raw.silbido_3);
          vibrar(200);
        } else if (barraPrevia < 20 && barraActual == 20) {
          barraPrevia = barraActual;
          startTimeFx = System.currentTimeMillis();
          playSoundFx(R.raw.aplauso_2);
        }

        // Other effects fire only when startTimeFx is 0 and the bar moved more than 2 steps or
        // fell to 0. startTimeFx starts at -1, so the first pass lands in the timing branch and
        // clears it.
        if (startTimeFx == 0) {
          startTimeFx = System.currentTimeMillis();

          if (Math.abs(barraPrevia - barraActual) > 2) {
            playSoundFx(recursoSonido);
            barraPrevia = barraActual;
          } else if (barraActual == 0 && barraActual != barraPrevia) {
            playSoundFx(recursoSonido);
            barraPrevia = barraActual;
          }
        } else {
          timeGoneMillis = System.currentTimeMillis() - startTimeFx;

          if (timeGoneMillis > 6000) {
            startTimeFx = 0;
          }
        }
      }

      HashMap<String, String> listaComandosValores = new HashMap<String, String>();
      listaComandosValores.put("score", "" + (int) theCurrentScore);
      sendToChromecast("setScore", listaComandosValores);

    } else {
      // actualizo el promedio si no hay movimiento
      actualizarPromedioBarra(1);
      // Without movement the average is divided by the iteration count, which grows each time: 5
      // with iteracion 1 gives 6, then (6 + 1) / 2 = 3.5, so the bar falls quickly.
      puntosPromedio = (puntosPromedio + 1) / iteracion++;

      barraActual = this.actualizarBarraScore(puntosPromedio);

      TextView txtConsejo = (TextView) this.findViewById(R.id.txtConsejo);

      // When a tip cycle begins without movement, a fixed scolding tip is shown and mirrored to
      // the receiver, the average restarts at 2, and the tip hides after 1 s of the 2.3 s cycle.
      if (startTime == 0) {
        startTime = System.currentTimeMillis();

        txtConsejo.setVisibility(View.VISIBLE);
        txtConsejo.setText(getString(R.string.Consejo_Mal5));
        puntosPromedio = 2;
        iteracion = 1;

        HashMap<String, String> listaComandosValores = new HashMap<String, String>();
        listaComandosValores.put("msg", txtConsejo.getText().toString());
        sendToChromecast("showPopup", listaComandosValores);

        if (barraPrevia > 0 && barraActual == 0) {
          barraPrevia = barraActual;
          startTimeFx = System.currentTimeMillis();

          playSoundFx(R.raw.silbido_3);
          vibrar(200);
        } else if (Math.abs(barraPrevia - barraActual) > 2) {
          playSoundFx(R.raw.silbido_3);
          barraPrevia = barraActual;
        }
      } else {
        timeGoneMillis = System.currentTimeMillis() - startTime;

        if (timeGoneMillis > 2300) {
          startTime = 0;
        } else if (timeGoneMillis > 1000) {
          txtConsejo.setVisibility(View.INVISIBLE);
        }

        if (barraPrevia > 0 && barraActual == 0) {
          barraPrevia = barraActual;
          playSoundFx(R.raw.silbido_3);
          vibrar(200);
        }
      }
    }
  }

  private void actualizarPromedioBarra(double puntosObtenidos) {
    // Records the points as an int in ultimos; the index returns to 0 once it reaches ultimosTomar
    // − 1, so with 10 slots index 9 wraps to 0 before writing.
    if (ultimosIndice == ultimosTomar - 1) {
      ultimosIndice = 0;
    }
    ultimos[ultimosIndice] = (int) puntosObtenidos; // salvo para
                                                    // chequear luego
                                                    // la barra
    ultimosIndice++;
  }

  /**
   * Actualizo la posicion de la barra, manteniendo el tipo de animacion.
   * 
   * @param elProm
   *          : el promedio actual de acierto
   * @return actual: la posicion nueva de la barra
   */
  private int actualizarBarraScore(double elProm) {

    // An average above 5.5 raises the bar; 3.5 or below lowers it by 1 or 2 steps, chosen at
    // random with equal odds; values in between keep it. The new position is returned and sent to
    // the receiver.
    int scoreBarPosition = 0;

    if (barra == null) {
      return scoreBarPosition;
    }

    if (elProm > 5.5) {
      scoreBarPosition = barra.playAnimation(1); // voy subiendo

    } else if (elProm <= 3.5) {
      Random r = new Random();
      float f = r.nextFloat();

      if (f > 0.5) {
        scoreBarPosition = barra.playAnimation(-1); // voy bajando
      } else {
        scoreBarPosition = barra.playAnimation(-2); // voy
                                                    // violentamente
                                                    // bajando

      }

    } else { // se mantiene igual
      scoreBarPosition = barra.playAnimation(0);

    }

    HashMap<String, String> listaComandosValores = new HashMap<String, String>();
    listaComandosValores.put("position", scoreBarPosition + "");
    sendToChromecast("setScoreBarPosition", listaComandosValores);

    return scoreBarPosition;
  }

  @SuppressLint("NewApi")
  private void vibrar(int milisegundos) {

    // Vibration is tried only on versions above GINGERBREAD_MR1, with a vibrator present and
    // effects enabled; any exception is swallowed so the round goes on.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) { // para que no tire
                                      // excepciones en versiones viejas
      try {
        if (vibrator != null && vibrator.hasVibrator() && enableSoundFx == 1) {
          vibrator.vibrate(milisegundos);
        }
      } catch (Exception e) {
      }

    }

  }

  /**
   * Muestra consejos para animar al usuario a bailar mejor.
   * 
   * @param nuevoValor
   *          the nuevo valor
   * @return el recurso de sonido a reproducir
   */
  private int mostrarConsejo(double nuevoValor) {

    // The tip text is always set and mirrored, but is visible only half the time. randMsg is 0 to
    // 9; when no case matches, the defaults set above stay.
    TextView txtConsejo = (TextView) this.findViewById(R.id.txtConsejo);
    Random r = new Random();
    float f = r.nextFloat();
    int theMsg = R.string.Consejo_Bien1;
    int randMsg = r.nextInt(10);
    int recursoSonido = R.raw.aplauso_1;

    if (f > 0.5) { // 50% de salir el tip
      txtConsejo.setVisibility(View.VISIBLE);
    } else {
      txtConsejo.setVisibility(View.INVISIBLE);
    }

    // Averages above 5 choose praise and applause; lower averages vibrate and choose a scolding
    // tip with a whistle. The returned sound is stored in recursoSonido for later effects.
    if (nuevoValor > 5) { // va bien

      switch (randMsg) {
      case 1:
        theMsg = R.string.Consejo_Bien1;
        recursoSonido = R.raw.aplauso_1;
        break;
      case 2:
        theMsg = R.string.Consejo_Bien2;
        recursoSonido = R.raw.aplauso_1;
        break;
      case 3:
        theMsg = R.string.Consejo_Bien3;
        recursoSonido = R.raw.aplauso_1;
        break;
      case 4:
        theMsg = R.string.Consejo_Bien4;
        recursoSonido = R.raw.aplauso_2;
        break;
      case 5:
        theMsg = R.string.Consejo_Bien5;
        recursoSonido = R.raw.aplauso_2;
        break;
      case 6:
        theMsg = R.string.Consejo_Bien6;
        recursoSonido = R.raw.aplauso_2;
        break;
      case 7:
        theMsg = R.string.Consejo_Bien7;
        recursoSonido = R.raw.aplauso_3;
        break;
      case 8:
        theMsg = R.string.Consejo_Bien8;
        recursoSonido = R.raw.aplauso_3;
        break;
      case 9:
        theMsg = R.string.Consejo_Bien9;
        recursoSonido = R.raw.aplauso_3;
        break;
      case 10:
        theMsg = R.string.Consejo_Bien10;
        recursoSonido = R.raw.aplauso_3;
        break;
      }
    } else { // ir subiendo valor
      vibrar(200);

      switch (randMsg) {
      case 1:
        theMsg = R.string.Consejo_Mal1;
        recursoSonido = R.raw.silbido_1;
        break;
      case 2:
        theMsg = R.string.Consejo_Mal2;
        recursoSonido = R.raw.silbido_1;
        break;
      case 3:
        theMsg = R.string.Consejo_Mal3;
        recursoSonido = R.raw.silbido_1;
        break;
      case 4:
        theMsg = R.string.Consejo_Mal4;
        recursoSonido = R.raw.silbido_2;
        break;
      case 5:
        theMsg = R.string.Consejo_Mal5;
        recursoSonido = R.raw.silbido_2;
        break;
      case 6:
        theMsg = R.string.Consejo_Mal6;
        recursoSonido = R.raw.silbido_2;
        break;
      case 7:
        theMsg = R.string.Consejo_Mal7;
        recursoSonido = R.raw.silbido_3;
        break;
      case 8:
        theMsg = R.string.Consejo_Mal8;
        recursoSonido = R.raw.silbido_3;
        break;
      case 9:
        theMsg = R.string.Consejo_Mal9;
        recursoSonido = R.raw.silbido_3;
        break;
      case 10:
        theMsg = R.string.Consejo_Mal10;
        recursoSonido = R.raw.silbido_3;
        break;
      }
    }

    txtConsejo.setText(getString(theMsg));

    HashMap<String, String> listaComandosValores = new HashMap<String, String>();
    listaComandosValores.put("msg", txtConsejo.getText().toString());
    sendToChromecast("showPopup", listaComandosValores);

    return recursoSonido;
  }

  private void playSoundFx(int recursoSonido) {

    // Only one effect plays at a time: while mpfx exists, new requests are ignored. Effects also
    // need the song player, since its volume is lowered to 0.3 while the effect plays.
    if (enableSoundFx == 1 && mainMediaPlayer != null) {
      try {

        if (mpfx == null) {
          mpfx = new MediaPlayer();
          mpfx.setDataSource(this, Uri.parse("android.resource://" + "ar.com.na8.fandanz" + "/" + recursoSonido));
          mpfx.setAudioStreamType(AudioManager.STREAM_MUSIC);

          // When the effect ends, the song's volume goes back to 0.6, or to 0.01 when casting, and
          // the effect player is released so the next request can create one.
          mpfx.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

              if (mpfx != null) {
                synchronized (mp) {
                  if (mp != null) {
                    if (mainMediaPlayer != null) {
                      if (isUsingChromecast()) { // restauro el volumen
                        mainMediaPlayer.setVolume(.01f, .01f);
                      } else {
                        mainMediaPlayer.setVolume(0.6f, 0.6f);
                      }
                    }

                    mp.stop();
                    mp.reset();
                    mp.release();
                    mpfx = null;
                  }
                }
              }
            }
          });

          if (mpfx != null && mainMediaPlayer != null) {
            synchronized (mpfx) {

              mpfx.prepare();

              if (isUsingChromecast()) {
                mainMediaPlayer.setVolume(.01f, .01f);
              } else {
                mainMediaPlayer.setVolume(.3f, .3f); // bajo
                                                     // el
                                                     // sonido
                                                     // mientras
                                                     // suena
                                                     // el fx
                mpfx.setVolume(1, 1);

              }

              mpfx.start();

            }
          }

        }

      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (NullPointerException e) {
        e.printStackTrace();
      }
    }
  }

  /** Stores the current visualization state. */
  private Visualizer mVisualizer;
  /**
   * Latest waveform capture from the Visualizer, replaced on each callback and read by
   * onSensorChanged; null until the first capture.
   */
  private byte[] mBytes;
  /**
   * Latest FFT capture, stored by updateVisualizerFFT.
   */
  private byte[] mFFTBytes;
  /**
   * Buffer sized by render to four times the capture length.
   */
  protected float[] mFFTPoints;

  public final double render(AudioData data) {

    // Grows mFFTPoints to four floats per captured byte when it is missing or too small, then
    // returns the waveform energy from onRender.
    if (mFFTPoints == null || mFFTPoints.length < data.bytes.length * 4) {

      mFFTPoints = new float[data.bytes.length * 4];

    }
    return onRender(data);
  }

  public double onRender(AudioData data) {

    return computeEnergy(data.bytes, true);

  }

  /**
   * Calculates the overall energy of the data as the sum of the squared samples. pcm = true for waveform data, false
   * for FFT data (starting at the second element).
   */

  private int computeEnergy(byte[] data, boolean pcm) {
    // Sum of squared samples. For waveform data each unsigned 8-bit byte is centered first, so
    // 0xC0 (192) becomes 64 and adds 4096; each sample adds at most 128 × 128 = 16384. Empty input
    // returns 0.
    int i;
    int energy = 0;

    if (data.length != 0) {

      if (pcm) { // time data, so convert to signed

        for (i = 0; i < data.length; i++) {

          int tmp = (data[i] & 0xFF) - 128; // to make signed
          energy += (tmp * tmp);
        }
      } else { // frequency data
        // For FFT data the first byte is the DC term; pairs from index 2 on are real and imaginary
        // parts, and index 1 is skipped.
        energy = data[0] * data[0]; // DC
        for (i = 2; i < data.length;) {
          int real = data[i];
          int img = data[i + 1];

          energy += (real * real + img * img);
          i += 2;
        }
      }
    }
    return energy;
  }

  /**
   * Links the visualizer to a player
   * 
   * @param player
   *          - MediaPlayer instance to link to
   */
  public void link(MediaPlayer player) {
    // Equalizer failures other than UnsupportedOperationException are rethrown as
    // NullPointerException, which iniciarCancion(boolean) catches and reports as a sensor error.
    if (player == null) {
      throw new NullPointerException("Cannot link to null MediaPlayer");
    }

    // Create the Visualizer object and attach it to our media player.
    int sessionId = player.getAudioSessionId();
    try {
      // Enable an equalizer on the player's session
      Equalizer eq = new Equalizer(0, sessionId);
      eq.setEnabled(true);
    } catch (UnsupportedOperationException ec) {
    } catch (RuntimeException ex) {
      throw new NullPointerException("Cannot link to Equalizer RE");
    }

    mVisualizer = new Visualizer(sessionId);

    // Uses the largest capture size the platform allows, so each waveform passed to computeEnergy
    // is as long as possible.
    mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

    Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
      @Override
      public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        updateVisualizer(bytes);
      }

      @Override
      public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        updateVisualizerFFT(bytes);
      }
    };

    // Captures both waveform and FFT at half the maximum rate; the callbacks only store the latest
    // arrays, which onSensorChanged reads on its own schedule.
    mVisualizer.setDataCaptureListener(captureListener, Visualizer.getMaxCaptureRate() / 2, true, true);
    mVisualizer.setEnabled(true);
    // This replaces the completion listener set in onCreate, so at the end of the song only the
    // Visualizer is released; the player itself is released by stopMusic.
    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer mediaPlayer) {

        if (mVisualizer != null) {
          mVisualizer.setEnabled(false);
          mVisualizer.release();
          mVisualizer = null;
        }
      }
    });
  }

  public void updateVisualizer(byte[] bytes) {
    mBytes = bytes;
  }

  public void updateVisualizerFFT(byte[] bytes) {
    mFFTBytes = bytes;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void finishedOk(int screen, String respuesta) {
    // Request 127 ends the catalog download started by mostrarProductos and reopens it from local
    // data; request 140 confirms a purchase started in onDialogPositiveClick and equips the
    // selected item in its section.
    if (screen == 127) {
      SharedPreferences.Editor miEditor = mSharedPreferences.edit();
      miEditor.putBoolean("refreshProd", false);
      miEditor.commit();
      int seccion = mSharedPreferences.getInt("lastSection", 1);
      mostrarProductos(seccion);// recargo luego de traer los datos
    } else if (screen == 140) {
      // Analytics
      Map<String, String> gaEvent = MapBuilder.createEvent("Store", "Buy Product", "Success "
          + selectedItem.getIdproduct(), 3l).build();
      // Construct an EasyTracker.
      EasyTracker easyTracker = EasyTracker.getInstance(this);
      // Send the Event.
      easyTracker.send(gaEvent);

      // Equips the item after the server confirms, in its own section, as an owned item is.
      seleccionarItemComprado(selectedItem.getSection(), selectedItem);
    }
  }

  /**
   * Si presiona back mientras suena la cancion la pausa; si no, cierra la pantalla.
   */
  @Override
  public void onBackPressed() {
    // While the song is playing, back only pauses it; a second press on the paused song closes the
    // screen, telling the receiver to clear when casting.
    boolean cerrarActivity;

    if (mainMediaPlayer != null) {
      if (mainMediaPlayer.isPlaying()) {
        playPauseButton(true);
        cerrarActivity = false;
      } else {
        cerrarActivity = true;
      }
    } else {
      cerrarActivity = true;
    }

    if (isUsingChromecast() && cerrarActivity) {
      clearChromecastData();
    }

    if (cerrarActivity) {
      cerrarActivity();
    }
  }

  private void clearChromecastData() {
    sendToChromecast("command", "clearData");
  }

  /**
   * El usuario cancelo el baile.
   */
  private void cerrarActivity() {
    // Cancelling stops audio, sensor and timers, drops the countdown, deletes a dance that already
    // has an id, records the cancel in analytics and closes the screen.
    if (mainMediaPlayer != null) {
      stopMusic();
      mainMediaPlayer = null;
    }

    if (mCuentaAtrasHandler != null) {
      mCuentaAtrasHandler.removeCallbacks(null);
      mCuentaAtrasHandler = null;
    }

    if (currentDance != null && currentDance.getIddance() > 0) {
      Dance.removeDanceId(currentDance.getIddance(), this);
    }

    // Analytics
    Map<String, String> gaEvent = MapBuilder.createEvent("Dancing", "User Cancel", "Pressed Back Button", 1l).build();
    // Construct an EasyTracker.
    EasyTracker easyTracker = EasyTracker.getInstance(this);
    // Send the Event.
    easyTracker.send(gaEvent);

    finishAnimated();
  }

  /** {@inheritDoc} */
  @Override
  public void showUserNotification(String title, String msg, int kind, int refId) {

    // Push notifications are shown only when no song is playing, so a popup does not interrupt a
    // round in progress.
    if (mainMediaPlayer == null || !mainMediaPlayer.isPlaying()) { // solo
                                                                   // muestro
                                                                   // popup
                                                                   // si no
                                                                   // suena
                                                                   // la cancion
      showNoticeDialog(title, msg, "http://dancegame.example/assets/images/circle2.png", null, "push");
    }

  }

  /** {@inheritDoc} */
  @Override
  protected void agregarPublicidad(int tipoPubli) {
  }

  // Handler that refreshes the song timer
  class RefreshHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {

      // Each message runs one updateUI tick, which schedules the next one through sleep.
      updateUI();
    }

    public void sleep(long delayMillis) {
      // Removing pending message 0 first keeps at most one tick queued per handler, so repeated
      // sleep calls do not speed up the timer.
      this.removeMessages(0);
      sendMessageDelayed(obtainMessage(0), delayMillis);
    }
  }

  // Handler that advances the countdown
  class CuentaAtrasHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      updateCuenta();
    }

    public void sleep(long delayMillis) {
      // Same single-pending-tick rule for the countdown, so onResume cannot queue a second step
      // next to one already waiting.
      this.removeMessages(0);
      sendMessageDelayed(obtainMessage(0), delayMillis);
    }
  }

  /**
   * @param arcIndex
   *          the arc index to set
   */
  public void setArcIndex(int arcIndex) {
    // Keeps secondsLeft in step with the arc index: with 60 s, arcIndex 11 leaves 50 s.
    this.arcIndex = arcIndex;
    secondsLeft = songDuration - arcIndex + 1;
  }

}

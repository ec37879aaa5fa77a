/*
 * Runs the app's main menu. It links the menu buttons to the other screens and does first-session
 * and periodic upkeep in SharedPreferences on creation. Server replies come back through
 * finishedOk, chosen by request code. On each start it clears pending notifications and shows at
 * most one of a push redirect, a level-completed notice, a new-items notice or a review prompt;
 * the answers return through the dialog click handlers, keyed by the dialog tag. A featured banner
 * is filled from the 153 reply and shown only after the menu entry animation ends. It also finds
 * Cast routes with MediaRouter, connects a GoogleApiClient to the chosen device and sends JSON
 * commands over a custom channel.
 */
package ar.com.na8.fandanz;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ar.com.na8.fandanz.cast.ChromecastChannel;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Dance;
import ar.com.na8.fandanz.model.Feed;
import ar.com.na8.fandanz.model.Level;
import ar.com.na8.fandanz.model.Reto;
import ar.com.na8.fandanz.model.Song;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.util.CircleTransform;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own button clicks and the notice dialog callbacks. mSharedPreferences, the FONT_
 * typefaces, errorNumber, refId and the Cast helper calls are not declared here and come from the
 * superclass.
 */
public class MenuActivity extends BaseShareActivity implements View.OnClickListener, NotificationDialog.NotificationDialogListener  {
	
	private static final String TAG = MenuActivity.class.getSimpleName();
    /**
     * Static, so the count of found Cast routes outlives any one instance of this activity;
     * onResume reads it to restore the route button's visibility.
     */
    private static int mRouteCount = 0;

	AtomicInteger msgId = new AtomicInteger();
	
	//VISUAL-------------------------------------------------------------------------------------
	private Context context = null;
	/**
	 * Set to false by the dance button and true by the duel button, then sent as the bailaAmigos
	 * extra, including from refrescarListadoLocal, so it carries the last chosen mode.
	 */
	boolean bailaAmigos = false;
	
	//DESTACADO-----------------------------------------------------
	String destacadoUrl = null;
	/**
	 * Set from the featured reply (screen 153). onClick uses the URL and this id to decide where a
	 * tap on the banner goes; 0 means there is no feed target.
	 */
	int destacadoFeedId = 0;
	/**
	 * Set when the featured reply arrives before the entry animation has ended; animateOnStart
	 * then shows the banner when the animation ends and clears the flag.
	 */
	boolean lanzarDestacadoDelayed = false;
	/**
	 * True once the menu entry animation has ended, or at once on API 10 and below. The 153 reply
	 * checks it to choose between animating the banner now and deferring it.
	 */
	boolean cargoBarraMenu = false;
	
	private ArrayList<JSONObject> collection = new ArrayList<JSONObject>();
	
	private CastDevice mSelectedDevice;

    private GoogleApiClient mApiClient;

    private Cast.Listener mCastListener;

    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks;

    private ConnectionFailedListener mConnectionFailedListener;

    private ChromecastChannel castChannel;

    /**
     * Set when the Cast connection is suspended, so the next onConnected re-registers the message
     * channel instead of launching the receiver again.
     */
    private boolean mWaitingForReconnect;

    /**
     * True only after launchApplication succeeded; teardown stops the receiver app only while it
     * is set.
     */
    private boolean mApplicationStarted;
    
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;
    private MediaRouteButton mMediaRouteButton;

    /**
     * Session id returned by the receiver launch; teardown needs it to stop that application.
     */
    private String mSessionId;

    private RelativeLayout rlInvitarFacebook;

    private Button btnInvitarFacebook;
	
	// FIN VISUAL-------------------------------------------------------------------------------------
    
    //MENU-------------------------------------------------------
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.menu_activity);
		showLog(TAG, "onCreate");
		
		// Picasso later loads the featured badge with this application context.
		context = getApplicationContext();
		
		setMenuActivity(this);

        mMediaRouter = MediaRouter.getInstance(getApplicationContext());

        // The selector matches only Cast routes for the receiver app id in
        // R.string.appIdChromecast, so the route button lists only devices for that app.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(
                        CastMediaControlIntent.categoryForCast(
                                getResources().getString(R.string.appIdChromecast))).build();

        mMediaRouterCallback = new MyMediaRouterCallback();

        mMediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);
        mMediaRouteButton.setRouteSelector(mMediaRouteSelector);

        // A channel exists before any device is connected, and the superclass receives the same
        // object. It is replaced when a receiver is launched in onConnected.
        castChannel = new ChromecastChannel();

        setChromecastChannel(castChannel);

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
		
		//OK -CONFIGURAR BOTONOS--------------------------------------------------------
		
		//Configurar los botones de MENU principales.
        View btnProfile = findViewById(R.id.btnProfile);
        btnProfile.setOnClickListener(this);

        View btnFriends = findViewById(R.id.btnFriends);
        btnFriends.setOnClickListener(this);

        View btnRank = findViewById(R.id.btnRank);
        btnRank.setOnClickListener(this);

        View btnDance = findViewById(R.id.btnDance);
        btnDance.setOnClickListener(this);

        View btnDuelo = findViewById(R.id.btnDuelo);
        btnDuelo.setOnClickListener(this);

        View btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(this);
        
        View btnStore = findViewById(R.id.btnStore);
        btnStore.setOnClickListener(this);
        
        // btnBack alone is null-checked, so a layout without it still works; every other button
        // lookup assumes the view exists.
        View btnBack = findViewById(R.id.btnBack);
	    if (btnBack != null) {
	        btnBack.setOnClickListener(this);
	    }
        
        View btnMap = findViewById(R.id.btnMap);
        btnMap.setOnClickListener(this);
        
        showLog(TAG, "Elementos creados");
		
		
		//Configuracion del Texto de "Baila Fandanz"
        TextView one_player_dance = (TextView) findViewById(R.id.one_player_dance);
		one_player_dance.setTypeface(FONT_REGULAR);
		
		TextView two_player_dance = (TextView) findViewById(R.id.two_player_dance);
		two_player_dance.setTypeface(FONT_REGULAR);
		
		TextView lblHelp = (TextView) findViewById(R.id.lblHelp);
		lblHelp.setTypeface(FONT_BOLD);
		
		TextView lblProfile = (TextView) findViewById(R.id.lblProfile);
		lblProfile.setTypeface(FONT_BOLD);
		
		TextView lblFriends = (TextView) findViewById(R.id.lblFriends);
		lblFriends.setTypeface(FONT_BOLD);
		
		TextView lblRank = (TextView) findViewById(R.id.lblRank);
		lblRank.setTypeface(FONT_BOLD);
		
		TextView lblNews = (TextView) findViewById(R.id.lblNews);
		lblNews.setTypeface(FONT_BOLD);
		
		TextView lblStore = (TextView) findViewById(R.id.lblStore);
		lblStore.setTypeface(FONT_BOLD);
		
		rlInvitarFacebook = (RelativeLayout) findViewById(R.id.rlInvitarFacebook);
		btnInvitarFacebook = (Button) findViewById(R.id.btnInvitarFacebook);
		btnInvitarFacebook.setOnClickListener(this);
        
		
    	// The login type picks the first-session sync below: 1 syncs Facebook friends, 2 refreshes
    	// the avatar from the stored Twitter id, 6 only logs. A missing key gives 0, which does
    	// none of these.
    	int tipoLogin = mSharedPreferences.getInt("tipoLogin", 0);
        showLog(TAG, "Tipo login: " + tipoLogin);
        
    	//Primer Sesión
        String primerLogin = mSharedPreferences.getString("primerLogin", "false");
        // First session only. The flag is changed to "false" and committed before any work is
        // queued, so this block runs once even if the activity is created again.
        if (primerLogin.equals("true")) {
        	SharedPreferences.Editor miEditor = mSharedPreferences.edit();

            miEditor.putString("primerLogin", "false");            
            miEditor.commit();
            
            // The badge request comes first; the 114 branch of finishedOk then sends the user feed
            // request, so the two calls always run in that order.
            serviceTask("userBadges/500", 114, null);
            
            if (tipoLogin==1) {
            	// The friend sync is posted 400 ms later on the main thread instead of running
            	// inline during onCreate.
            	Handler handler = new Handler();
            	handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						synFbFriends();
					}
				}, 400);
            } else if (tipoLogin==2) {
            	// The avatar lookup runs on a plain background thread, off the main thread. Both
            	// the server sync (screen 151, whose reply finishedOk ignores) and the local User
            	// row are updated from that thread.
            	new Thread(new Runnable() {
					public void run() {
						// A missing Twitter id falls back to 0.
						long twid = mSharedPreferences.getLong("tw_user_id", 0);
						String urlAvatar = mTwitter.getProfileImageURL(twid);
						
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("avatar", urlAvatar);
			        	prepareServiceTask("syncUserInfo/",151, map, true);
			        	
			        	//Actualizar local
			        	User miUsuario = getUsuario();
						miUsuario.setAvatar(urlAvatar);
						miUsuario.updateOnDb(MenuActivity.this);
					}
				}).start();

            } else if (tipoLogin==6) {
            	//Se debería actualizar el Avatar. Por Ahora no se hace.
            	showLog(TAG, "Iniciada la sesión con Google, la pantalla principal debería ser visible");
            }
            
            
        } else {
            // A missing lastRefreshed defaults to now, so neither age check below fires without a
            // stored timestamp. Example: a time 20 minutes old passes the 15-minute check but not
            // the one-hour check.
            long longDate = mSharedPreferences.getLong("lastRefreshed", new Date().getTime());
        	Date ultFecha = new Date(longDate); 
        	// One hour ago: 1000*60*60 = 3,600,000 ms before now.
        	Date menosHora = new Date(new Date().getTime()-(1000*60*60*1));
        	
        	// Fifteen minutes ago: 1000*60*15 = 900,000 ms before now.
        	Date menos15Min = new Date(new Date().getTime()-(1000*60*15*1));
        	
        	// Older than 15 minutes: raise the refresh flags for duels, favourites, products,
        	// badges, friends and coins, which other screens read later.
        	if (menos15Min.after(ultFecha)) {
        		//PRENDER LA BANDERA PARA UCHAR EL LISTADO DE DUELOS AL VOLVER
                SharedPreferences.Editor miEditor = mSharedPreferences.edit();
                miEditor.putBoolean("refreshDuelo", true);
                miEditor.putBoolean("refreshFavs", true);
                miEditor.putBoolean("refreshProd", true);
                miEditor.putBoolean("refreshBADGE", true);
                miEditor.putBoolean("refreshFriends", true);
                miEditor.putBoolean("refreshCoins", true);
                miEditor.commit();
        	}
        	
        	// Older than one hour: the stored registration_id is overwritten with an empty string.
        	if (menosHora.after(ultFecha)) {
        		//Borrar el registration_id guardado
                SharedPreferences.Editor miEditor = mSharedPreferences.edit();
                miEditor.putString("registration_id", "");
                miEditor.commit();
        	}
        }
        
    	//Chequear Version
        Runnable verificarVersion = new Runnable() {
			@Override
			public void run() {
				checkVersion();
			}
        };
        // run() is called directly, so checkVersion runs synchronously on the main thread here;
        // the Runnable does not move it to another thread.
        verificarVersion.run();
		
        //Chequear si puede usar el service
        prepareServiceTask("checkAccess/",154, true);
        
        //Destacado del Menu
        prepareServiceTask("destacado/menu",153, true);
        
        int pendingStatus = mSharedPreferences.getInt("pendingStatus", 0);
        // pendingStatus 2 means the user agreement still has to be sent. procesarRtaLegal removes
        // the key once the server reports status 2, which stops this resend on later creations.
        if (pendingStatus == 2) {
        	prepareServiceTask("syncUserAgree/",123, true);
        }
        
        
	}
    
    /**
     * Runs on Facebook session changes. A stored invitation request id is passed to getRequestData
     * once the session is open and then removed, so each id is handled once; a closed session or
     * no stored id leaves things unchanged.
     */
    @Override
    protected void onSessionStateChange(Session session, SessionState state,
    		Exception exception) {
    	

        String reqId = mSharedPreferences.getString("fbInvitationReqId", null);
    	if (state.isOpened() && reqId!=null) {
    		getRequestData(reqId);
        	SharedPreferences.Editor miEditor = mSharedPreferences.edit();
            miEditor.remove("fbInvitationReqId");
            miEditor.commit();
    	}
    	
    }


	@Override
	protected void onStart() {
		super.onStart();
		
		//Mostrar la cantidad de monedas normales
		actualizarMonedas();
		
		Button badgePendientes = (Button) findViewById(R.id.cantidadBadges);
        int badgePending = mSharedPreferences.getInt("badgePending", 0);
        // The badge counter appears only for a positive count; 0 or a missing key sets it GONE, so
        // it takes no layout space.
        if (badgePending > 0) {
            badgePendientes.setVisibility(View.VISIBLE);
            badgePendientes.setText("" + badgePending);
        } else {
            badgePendientes.setVisibility(View.GONE);
        }
        
        //DESBANDEAR NOTIFICACIONES EN EL CELULARs
        boolean huboPush = false;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int notifID = mSharedPreferences.getInt("NotifId", 0);
        int notifRef = mSharedPreferences.getInt("NotifRef", 0);
        int kind = mSharedPreferences.getInt("NotifKind", 0);
    	// Runs when a stored NotifId or a positive NotifID extra on the launching intent exists. A
    	// stored id clears every notification; otherwise only the intent's notification is
    	// cancelled and the stored reference goes into the inherited refId.
    	if (notificationManager != null && ((this.getIntent().getExtras() != null && this.getIntent().getExtras().getInt("NotifID")>0) || notifID>0)) {
    		if (notifID>0) {
    			notificationManager.cancelAll();
    		} else {
    			notificationManager.cancel(this.getIntent().getExtras().getInt("NotifID"));
    			refId = notifRef;
    			kind = mSharedPreferences.getInt("NotifKind", 0);
    		}
    		
	        

    		// The stored kind decides which screen switchTipoPush opens; a true result suppresses
    		// the start-up prompts below.
    		huboPush = switchTipoPush(kind);
    		    		
            // All three notification keys are reset to 0 so the same push is not handled again on
            // the next start.
            SharedPreferences.Editor miEditor = mSharedPreferences.edit();
    		miEditor.putInt("NotifId", 0);
    		miEditor.putInt("NotifRef", 0);
    		miEditor.putInt("NotifKind", 0);
            miEditor.commit();
    		
    	}


        //CHEQUEAR SI TERMINE ALGUN MODO HISTORIA
        if (!huboPush && !chequearNivelCompleto() && !chequearNuevosItems()) {
        	solicitarReview();
        }

	}


	/**
	 * Asks for a store review once. askReview is committed as true before the dialog shows, so
	 * closing the dialog never brings the prompt back. It waits until at least four recent dances
	 * are stored; with three, the flag stays false and the check runs again next start.
	 */
	private void solicitarReview() {
		boolean askReview = mSharedPreferences.getBoolean("askReview", false);
        if (!askReview) {
        	
        	ArrayList<Dance> ultimosBailes = Dance.getLastDances(4, this);
        	if (ultimosBailes.size()>=4) {
        		SharedPreferences.Editor miEditor = mSharedPreferences.edit();
                miEditor.putBoolean("askReview", true);
                miEditor.commit();
    			
    			String titulo = getString(R.string.askReview);
    			String texto = getString(R.string.askReviewMsg);
    			String imagen = "http://dancer-app.example/assets/images/circle1.png";
    	
    			showNoticeDialog(titulo, texto, imagen, null, "askReview");
        	}
        }
	}


	/**
	 * Shows the new-items notice once for each time nuevasArmas is raised, clearing the flag
	 * first. Returns true when the notice was shown, so onStart skips the review prompt.
	 */
	private boolean chequearNuevosItems() {
		boolean ret = false;

		boolean nuevaArma = mSharedPreferences.getBoolean("nuevasArmas", false);
		if (nuevaArma) {
    		SharedPreferences.Editor miEditor = mSharedPreferences.edit();
            miEditor.putBoolean("nuevasArmas", false);
            miEditor.commit();
            
            showNoticeDialog(getString(R.string.nuevosItemsTitulo), getString(R.string.nuevosItemsMsg), "http://dancer-app.example/assets/images/circle1.png", null, "alert");
            ret = true;
		}
		return ret;
	}


	/**
	 * Scans levels in order and stops at the first one with an unfinished challenge. nivelCompleto
	 * becomes that level's 1-based position, or the level count if all challenges are done, and
	 * currentLevel is the level where the scan stopped.
	 */
	private boolean chequearNivelCompleto() {
		//CHEQUEAR SI TERMINE ALGUN MODO HISTORIA
        ArrayList<Level> lista = Level.obtenerTodos(this);
        if (lista!=null) {
        	
        	int nivelCompleto = 0;
            boolean exit = false;
            Level currentLevel = null;
            for (Level level : lista) {
                nivelCompleto++;
                currentLevel = level;
                for (Reto reto : level.getRetos()) {
                    if (reto.getDone() != 1) {
                        exit = true;
                        break;
                    }
                }
                if (exit) {
                    break;
                }
            }
        	
        	int nivelPrevio = mSharedPreferences.getInt("levelPrevio", 1);
        	// Example: first level done, second not: nivelCompleto is 2, which beats the default
        	// 1, so the notice names the second level and 2 is stored, and it does not show again
        	// until the scan stops further on. An empty list gives 0, which never passes, so
        	// currentLevel is never null here.
        	if (nivelCompleto>nivelPrevio) {
        		SharedPreferences.Editor miEditor = mSharedPreferences.edit();
                miEditor.putInt("levelPrevio", nivelCompleto);
                miEditor.commit();
        		
        		String titulo = getString(R.string.levelCompletedTitle);
        		String texto = String.format(getString(R.string.levelCompletedMsg), currentLevel.getTitle());
        		String imagen = "http://dancer-app.example/assets/images/circle1.png";
        		
        		showNoticeDialog(titulo, texto, imagen, null, "alert");
        		return true;
        	}
        }
		return false;
	}


	/**
	 * Maps a notification kind to the preference key given to verificarSiAceptaPushDialog: 1 duel,
	 * 101 partner, 104 and 5 to 8 duel news; any other kind opens nothing. When an intent comes
	 * back it is started and true is returned.
	 */
	private boolean switchTipoPush(int kind) {
		boolean huboPush = false;
    	
    	Intent i = null;
    	switch (kind) {
		case 1: i = verificarSiAceptaPushDialog("pushDuelo", i);
			break;
		case 101: i = verificarSiAceptaPushDialog("pushPartner", i);
			break;
		case 104:
		case 5:
		case 6:
		case 7:
		case 8: i = verificarSiAceptaPushDialog("pushDueloNews", i);
			break;

		default:
			break;
		}

        if (i!=null) {
        	startActivityAnimated(i);
        	huboPush = true;
        }
    	
		return huboPush;
	}


   
    /**
     * On API 10 and below the intent starts at once. Newer versions first play the logo hide
     * animation and start the activity, with the zoom-in transition, only when it ends. setFlags
     * replaces any flags already on the intent with FLAG_ACTIVITY_CLEAR_TOP in both paths.
     */
    @Override
    protected void startActivityAnimated(final Intent i) {
    	if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1) {
    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(i);
    	} else {
		  
			final View logo = findViewById(R.id.ivLogo);
			final View destacadoView = findViewById(R.id.destacadoLayout);
		
			final Animation ocultarDown = AnimationUtils.loadAnimation(this, R.anim.ocultar_down);
			ocultarDown.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					// The featured banner is made invisible just as the next screen starts.
					destacadoView.setVisibility(View.INVISIBLE);
					
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	MenuActivity.this.startActivity(i);
			    	MenuActivity.this.overridePendingTransition(R.anim.menu_zoom_in, R.anim.keep);
				}
			});
			
			// Clearing any running logo animation first makes sure the hide animation starts now
			// and its end listener fires.
			logo.clearAnimation();
			logo.startAnimation(ocultarDown);
    	}
    }

    
    @Override
	protected void animateOnStart() {
		super.animateOnStart();
		
		final View logo = findViewById(R.id.ivLogo);
		final View destacadoView = findViewById(R.id.destacadoLayout);
		
		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1) {
    		cargoBarraMenu = true;
    		if (lanzarDestacadoDelayed) {
	    		animateDestacado();
	    		lanzarDestacadoDelayed = false;
	    	}
    	} else {
		
			// Three phases: btnDance zooms in while btnDuelo slides up, then the logo runs
			// subirDelayed, then the banner may appear.
			final Animation subir = AnimationUtils.loadAnimation(this, R.anim.menu_zoom_in);
			Animation subirDuelo = AnimationUtils.loadAnimation(this, R.anim.menu_subir);
			final Animation subirDelayed = AnimationUtils.loadAnimation(this, R.anim.menu_subir_delayed);
			
			subir.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					cargoBarraMenu = false;
					// The banner stays invisible until animateDestacado shows it.
					destacadoView.setVisibility(View.INVISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					subirDelayed.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							cargoBarraMenu = true;
							if (lanzarDestacadoDelayed) {
					    		animateDestacado();
					    		lanzarDestacadoDelayed = false;
					    	}
						}
					});
					logo.startAnimation(subirDelayed);
				}
			});
			
			View btnDance = findViewById(R.id.btnDance);
			btnDance.startAnimation(subir);
						
			View btnDuelo = findViewById(R.id.btnDuelo);
			btnDuelo.startAnimation(subirDuelo);
    	}
	}
    
    /**
     * Shows the featured banner and schedules its hide: 5000 ms after the show animation ends, or
     * 4500 ms at once on API 10 and below, where there is no show animation. It calls
     * super.animateOnStart, not this class's override, so the menu entry animation does not play
     * again.
     */
    protected void animateDestacado() {
    	
    	super.animateOnStart();
    	
    	final View destacadoView = findViewById(R.id.destacadoLayout);
    	
    	if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1) {
	    	delayedDestacado(4500);
    	} else {
    	
	    	final Animation destacadoAnimation = AnimationUtils.loadAnimation(this, R.anim.menu_mostrar_destacado);
			destacadoAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					delayedDestacado(5000);
				}
			});
			
			destacadoView.startAnimation(destacadoAnimation);
    	}
    }
    
    /**
     * Plays the hide animation only on API 11 and up and only while the banner is on screen; in
     * any other case it does nothing.
     */
    private void ocultarDestacado() {
    	View destacadoView = findViewById(R.id.destacadoLayout);
    	
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && destacadoView.isShown()) {

	    	final Animation destacadoAnimation = AnimationUtils.loadAnimation(this, R.anim.menu_ocultar_destacado);
			destacadoAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
				}
			});
	
			destacadoView.clearAnimation();
			destacadoView.startAnimation(destacadoAnimation);
    	}
    }

	/**
	 * Handler and runnable used only for the delayed banner hide. The Handler is built with the
	 * activity, so it uses the looper of the thread creating the activity.
	 */
	Handler mNextHandler = new Handler();
    Runnable mNextRunnable = new Runnable() {

        @Override
        public void run() {
        	ocultarDestacado();
        }

    };

	private void delayedDestacado(int delay) {
		
		// Removing any pending run first keeps at most one hide scheduled, so showing the banner
		// again restarts the countdown instead of adding a second one.
		mNextHandler.removeCallbacks(mNextRunnable);

		mNextHandler.postDelayed(mNextRunnable, delay);
	}
    
	
    /**
     * Acts on the positive button according to the dialog tag. duplica and inviteFbFriend call
     * sendRequestDialog with modes 1 and 3; askReview and version open the store page; sincro
     * starts the server song sync after 1000 ms; logout logs out. The shared tail below then
     * finishes the dialog.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
    	// The cast expects every dialog reaching this listener to be a NotificationDialog.
    	NotificationDialog nd = (NotificationDialog) dialog;
    	Intent i = null;
    	if (nd!=null && nd.getTagId().equals("error")) {
    		// errorNumber holds the inherited code of the last server error; only 111 leads to a
    		// logout.
    		if (errorNumber==111) {
    			logoutApp();
    		}
    	} else if (nd!=null && nd.getTagId().equals("duplica")) {
    		
    		sendRequestDialog(this, 1);
    		
        } else if (nd!=null && nd.getTagId().equals("askReview")) {
             i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ar.com.na8.fandanz"));
             
        } else if (nd!=null && nd.getTagId().equals("sincro")) {
    		startSyncOnServer(1000);
        } else if (nd!=null && nd.getTagId().equals("version")) {
    		i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ar.com.na8.fandanz"));
        } else if (nd!=null && nd.getTagId().equals("logout")) {
    		logoutApp();
        } else if (nd!=null && nd.getTagId().equals("inviteFbFriend")) {
        	
           	sendRequestDialog(this, 3);
        	
           	// The invite branch dismisses the dialog itself and, if an intent comes back, hides
           	// the invite bar before starting it. The shared tail below then runs as well.
           	i = verificarSiAceptaPushDialog(nd.getTagId(), i);
			dialog.dismiss();
			
			FandanzApplication.hayPopupAbierto = false;
	    	
	        if (i!=null) {
	        	showHideInvitarFb(false);
	        	startActivityAnimated(i);
	        }
        }
       
        
		// Shared tail for every tag, including tags with no branch above such as accesos or alert.
		// The intent goes through verificarSiAceptaPushDialog with the tag, the dialog is
		// dismissed, the global popup flag is cleared and any resulting intent is started.
		if (dialog!=null) {
			i = verificarSiAceptaPushDialog(nd.getTagId(), i);
			dialog.dismiss();
		}
		
		FandanzApplication.hayPopupAbierto = false;
    	
        if (i!=null) {
        	startActivityAnimated(i);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    	NotificationDialog nd = (NotificationDialog) dialog;
    	Intent i = null;
    	
    	// User touched the dialog's negative button
        if (nd!=null && nd.getTagId().equals("sincro")) {
        	i = new Intent(MenuActivity.this, DanceActivity.class);
        }
        
        if (dialog!=null) {
			dialog.dismiss();
		}

		FandanzApplication.hayPopupAbierto = false;
    	
        if (i!=null) {
        	startActivityAnimated(i);
        }
    }

    //END MENU-------------------------------------------------------
    @Override
	public void refrescarListadoLocal(ArrayList<Song> canciones) {
		// Called with the refreshed local song list. After the superclass has handled it, the list
		// and the last chosen mode go to DanceActivity as extras.
		super.refrescarListadoLocal(canciones);
		//Serializar canciones en el intent.
		Intent i = new Intent(MenuActivity.this, DanceActivity.class);
		i.putExtra("bailaAmigos", bailaAmigos);
        i.putExtra("canciones", canciones);
        
        startActivityAnimated(i);
	}
    
    
    
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// Each resume may show an interstitial.
		showAdmobInterstitial(this, null);
        
        
		showLog(TAG, "onResume");
		
		// Route discovery is requested on every resume. The button's visibility is then set from
		// the static route count, which also covers a new instance whose button starts with its
		// layout default.
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

        if (mMediaRouteButton != null) {
            if (mRouteCount > 0) {
                if (mMediaRouteButton.getVisibility() != View.VISIBLE) {
                    mMediaRouteButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (mMediaRouteButton.getVisibility() != View.GONE) {
                    mMediaRouteButton.setVisibility(View.GONE);
                }
            }
        }
		
	}
	
	@Override
    public void onPause() {
		showLog(TAG, "onPause");
		// The route callback stays registered while the activity is only paused and is removed
		// only when it is finishing, so route changes keep updating mRouteCount meanwhile.
		if (this.isFinishing()) {
        	mMediaRouter.removeCallback(mMediaRouterCallback);
        }
        super.onPause();
    }
	
	@Override
	protected void onStop() {
		showLog(TAG, "onStop");
		
		// Sets the inherited interstitial flag to true on every stop.
		mostradoAdmobIntersitial = true;
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		showLog(TAG, "onDestroy");
		
		super.onDestroy();
    }
	
	/**
	 * Ends the Cast session in order: stop the receiver app with the saved session id, remove the
	 * channel's message callbacks, then disconnect. This happens only when the app was started and
	 * the client is connected or connecting. IOException, IllegalArgumentException and
	 * IllegalStateException are ignored so disconnect still runs. Device, client, session id and
	 * reconnect flag are cleared every time, so a second call only clears fields that are already
	 * empty.
	 */
	public void teardown() {
        if (mApiClient != null) {
            if (mApplicationStarted) {
                if (mApiClient.isConnected() || mApiClient.isConnecting()) {
                    try {
                        Cast.CastApi.stopApplication(mApiClient, mSessionId);
                        if (castChannel != null) {
                            Cast.CastApi.removeMessageReceivedCallbacks(
                                    mApiClient,
                                    castChannel.getNamespace());
                            // With the channel set to null, sendMessage does nothing until a new
                            // receiver launch creates another channel.
                            castChannel = null;
                        }
                    } catch (IOException e) {
                    	
                    } catch (IllegalArgumentException e) {
                    	
                    } catch (IllegalStateException e) {
                    	
                    }
                    mApiClient.disconnect();
                }
                mApplicationStarted = false;
            }
            mApiClient = null;
        }
        mSelectedDevice = null;
        mWaitingForReconnect = false;
        mSessionId = null;
    }

	@Override
	public void onClick(View v) {
		// The superclass sees every click first; then the view id picks the target. Most targets
		// go through startActivityAnimated, while the rank screen and the artist link use plain
		// startActivity and skip the logo animation.
		super.onClick(v);
		Intent i = null;
		switch (v.getId()) {
		  case R.id.btnBack:
			  onBackPressed();
            break;
		  case R.id.btnDance:
		  case R.id.btnDuelo:
			  	// Duels need a connection, and offline the button only shows a notice. The dance
			  	// button has no such check.
			  	if (v.getId()==R.id.btnDuelo && !cd.isConnectingToInternet()) {
				    String titulo = getString(R.string.offlineDueloTitle);
					String texto = getString(R.string.offlineDueloMsg);
					
					String url = "http://dancer-app.example/assets/images/circle2.png";
					
					showNoticeDialog(titulo, texto, url, null, "alert");
				} else {
					showLog(TAG, "CLICK BOTON DANCE");
			        
			        i = new Intent(MenuActivity.this, DanceActivity.class);
			        SharedPreferences.Editor e = mSharedPreferences.edit();
			        // ultimoFiltro is forced to suit the mode. Dance keeps 0, 1 or 2 and turns
			        // anything else into 0; duel turns 0, 1 or 2 into 3 and keeps anything else.
			        // Example: a stored 3 with dance becomes 0, and a stored 1 with duel becomes
			        // 3. A missing key counts as 3.
			        int seccion = mSharedPreferences.getInt("ultimoFiltro", 3);
			        if (v.getId()==R.id.btnDance) {
			        	// With a cast session, the receiver is told to show its individual window;
			        	// a JSON error only skips that message.
			        	if(isUsingChromecast()){
			        		JSONObject jo = new JSONObject();
			        		try {
				    			jo.put("command", "showIndividualWindow");
				    			sendMessage(jo.toString());
				    		} catch (JSONException jsone) {

				    		}
			        	}
			        	bailaAmigos = false;
				        if (seccion!=0 && seccion!=1 && seccion!=2) {
				        	e.putInt("ultimoFiltro", 0); //Tipo de canción
				        }
			    	} else {
			        	// With a cast session, the receiver is told to show its duel window; a
			        	// JSON error only skips that message.
			        	if(isUsingChromecast()){
			        		JSONObject jo = new JSONObject();
			        		try {
				    			jo.put("command", "showDueloWindow");
				    			sendMessage(jo.toString());
				    		} catch (JSONException jsone) {

				    		}
			        	}

			        	bailaAmigos = true;
					    if (seccion==0 || seccion==1 || seccion==2) {
					    	e.putInt("ultimoFiltro", 3); //Tipo de canción
					    }
			    	}
			        i.putExtra("bailaAmigos", bailaAmigos);
			        e.commit();
					
					String sincronizeMusica = mSharedPreferences.getString("sincronizeMusica", "false");
					// Until songs have been synced once, an online user gets the sincro dialog
					// instead of DanceActivity. The intent built above is dropped, and the dialog
					// handlers decide what opens. Offline users go straight in.
					if (sincronizeMusica.equals("false") && cd.isConnectingToInternet()) {
						String titulo = getString(R.string.songSyncTitle);
						String texto = getString(R.string.songSyncMsg);
						String url = "http://dancer-app.example/assets/images/badges/duelo-ico-win3.png";
						showNoticeDialog(titulo, texto, url, null, "sincro");
					} else {
						        
						startActivityAnimated(i);
					}
				}
			  break;
		  case R.id.btnInvitarFacebook:
			  // The invite notice is offered only to users logged in with Facebook; otherwise the
			  // click does nothing.
			  boolean logueadoFb = logueadoEnFb();

    		  if (logueadoFb) {
    			  	String titulo = getString(R.string.inviteFbTitle);
					String texto = getString(R.string.inviteFbMsg);
					String url = "http://dancer-app.example/assets/images/circle1.png";
					showNoticeDialog(titulo, texto, url, null, "inviteFbFriend");
    		  }
    		  
			  break;
  		  	case R.id.badgeIcon:
  		  	case R.id.titleLabel:
  		  	case R.id.subtitleLabel:
			  //Redirección al Artista
			  if (destacadoUrl!=null && !destacadoUrl.equals("") && !(destacadoUrl.startsWith("http://") || destacadoUrl.startsWith("https://"))) {
				  i = new Intent(MenuActivity.this, DanceActivity.class);
				  i.putExtra("artist", destacadoUrl);
				  
				  startActivity(i);
			  } else if (destacadoFeedId>0) {
				  i = new Intent(MenuActivity.this, NewsDetailActivity.class);
				  // A locally stored Feed is passed whole; if none is found, only its id is sent.
				  Feed feed = Feed.obtenerId(destacadoFeedId, this); //Para pre-cargar  
				  if (feed!=null) {
					  i.putExtra("feed", feed);
				  } else {
					  i.putExtra("feedId", destacadoFeedId);
				  }
				  
				  startActivityAnimated(i);
			  } else if (destacadoUrl!=null && !destacadoUrl.equals("") && (destacadoUrl.startsWith("http://") || destacadoUrl.startsWith("https://"))) {
				  i = new Intent(Intent.ACTION_VIEW, Uri.parse(destacadoUrl));
				  startActivityAnimated(i);
			  } 
			  
			  View destacadoView = findViewById(R.id.destacadoLayout);
			  break;
		  
		  case R.id.btnHelp:
			  i = new Intent(MenuActivity.this, HelpActivity.class);
			  
			  startActivityAnimated(i);
			  break;
		  case R.id.btnRank:
			  i = new Intent(MenuActivity.this, RankDetailActivity.class);
			  
			  // The general ranking is opened with aid -1, a fixed title and an empty route.
			  String name = "RANK GENERAL";
			  String ruta = "";
			  int aid = -1;
			  
			  showLog(TAG, "aid: "+aid+", nombre: "+name+", ruta:"+ruta);
			  
			  i.putExtra("aid", aid);
			  i.putExtra("name", name);
			  i.putExtra("ruta", ruta);  
			  
			  startActivity(i);
			  break;
		  case R.id.btnStore:
			  i = new Intent(MenuActivity.this, StoreActivity.class);
			  
			  startActivityAnimated(i);
			  break;
		  case R.id.btnProfile:
			  i = new Intent(MenuActivity.this, ProfileActivity.class);
			  
			  startActivityAnimated(i);			  
			  break;
		  case R.id.btnFriends:
			  i = new Intent(MenuActivity.this, FriendsActivity.class);
			  
			  startActivityAnimated(i);
			  break;
		  case R.id.btnMap:
			  i = new Intent(MenuActivity.this, MapActivity.class);
			  
			  startActivityAnimated(i);
			  break;
		  
		  default:
			  break;
		}
	}
	
	
	/**
	 * Handles the reply to syncUserAgree. An empty reply does nothing, and an errorNumber shows
	 * the server error under the legal title. Status 2 is stored and pendingStatus is removed; any
	 * other status is ignored. A reply with neither key, or one that fails to parse, shows the
	 * offline alert.
	 */
	private void procesarRtaLegal(String respuesta) {
		if (respuesta.length() > 0) {
	    	try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
	    			String tituloAlerta = getString(R.string.legalTitle);
	    			alertaErrorServer(tituloAlerta, jsonO);
				} else if (jsonO.has("status")) {
					int status = jsonO.getInt("status");
					if (status == 2) {
						SharedPreferences.Editor ed = mSharedPreferences.edit();
						ed.putInt("status", 2);
						ed.remove("pendingStatus");
						ed.commit();
					}
				} else {
					alertUser(getString(R.string.offline_title), getString(R.string.offline_msg));
				}
			} catch (Exception e) {
				e.printStackTrace();
				alertUser(getString(R.string.offline_title), getString(R.string.offline_msg));
			}
		} 
	}
	
	
	
	
	/**
	 * Sends the installed version code to the server, with the reply handled in the 138 branch,
	 * and records it locally.
	 */
	public void checkVersion() {
		int version = getAppVersion(this); 
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("version", ""+version);
		prepareServiceTask("checkVersion/", 138, map, true);
		
		
    	//COMPROBAR MI VERSION ANTERIOR
        int cur_version = mSharedPreferences.getInt("cur_version", 99);
        // A stored cur_version of 99 or less, or none (default 99), first marks badges for
        // refresh. The new version is then saved, so the refresh is asked for only while the
        // stored value stays at or below 99. Example: stored 120 means no badge refresh.
        if (cur_version<=99) {
        	SharedPreferences.Editor miEditor = mSharedPreferences.edit();
        	miEditor.putBoolean("refreshBADGE", true);
	        miEditor.commit();
        }
		
		SharedPreferences.Editor miEditor = mSharedPreferences.edit();
        miEditor.putInt("cur_version", version);
        miEditor.commit();
	}
	
	@Override
	public void finishedOk(int screen, String respuesta) {		
		if (screen == 109) {
			
		} else if (screen == 123) {
			procesarRtaLegal(respuesta);
		}else if (screen == 114) {
			
			// The feed is fetched from id 0 with the stored country iso and name; missing values
			// are sent as empty strings.
			int lastNewsId = 0;
			
			String iso = mSharedPreferences.getString("iso", "");
			String pais = mSharedPreferences.getString("pais", "");
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("iso", iso);
			map.put("pais", pais);
			serviceTask("userFeed/"+lastNewsId, 107, map);
						
		 } else if (screen == 151) { 
			//Nada, no necesito saber el resultado
        } else if (screen == 110) { 
			
            syncMyMusic();

        } else if (screen == 142) { 
        	// updateCoins processes the reply before the on-screen counter is refreshed.
        	updateCoins(respuesta);

        	actualizarMonedasEnPantalla();
        } else if (screen == 130) { 
        	//ACTUALIZAR EL USUARIO Y SU DEVICE ID
        	SharedPreferences.Editor miEditor = mSharedPreferences.edit();
            miEditor.putString("device_id", respuesta);
            miEditor.commit();
            
            // The device id is stored and the inherited in-progress flag is cleared.
            estaRegistrandoDevice = false;
        } else if (screen == 131) { 
        	
        } else if (screen == 154) {
        	try {
            	//PROCESAR RETA DE CHEQUEAR ACCESOS
    	    	JSONObject jsonO = new JSONObject(respuesta);
    	    	
    			if (jsonO.has("errorNumber")) {
	    			String tituloAlerta = getString(R.string.removeFBTitle);
	    			alertaErrorServer(tituloAlerta, jsonO);
	    		} else if (jsonO.has("resultado")) {
	                int rta = jsonO.getInt("resultado");
	                // Coins are granted only for resultado 1 with a positive coins value. A
	                // positive kind with a Facebook login also resyncs friends. Kind 0 to 7 picks
	                // the message, but kind 0 with Facebook offers the duplica dialog instead.
	                // Example: coins 50 and kind 2 add 50 coins and show the acceso14 text; kind 9
	                // adds coins with no dialog.
	                if (rta==1) {
	                	int coins = jsonO.getInt("coins");
	                	if (coins>0) {
		                	int kind = jsonO.getInt("kind");
		                	boolean logueadoFb = logueadoEnFb();
		                	if (kind>0 && logueadoFb) {
		                		synFbFriends();
		                	}

		                    User user = miUsuario();
		                    user.addCoins(coins);
		                    user.updateOnDb(this);
		                    actualizarMonedasEnPantalla();
		                    
		                    String titulo = getString(R.string.accesoTitle);
		        			String texto = "";
		        			String imagen = "http://dancer-app.example/assets/images/circle1.png";
		        			
		                    switch (kind) {
		        		    	case  0: 
		        		    		if (logueadoFb) {
		        		    			texto = getString(R.string.duplica);
			        		    		showNoticeDialog(getString(R.string.inviteFbTitle), texto, imagen, null, "duplica");
		        		    		} else {
		        		    			texto = getString(R.string.accesoNormal);
		        		    			showNoticeDialog(titulo, texto, imagen, null, "accesos");
		        		    		}
		        		    		break;
		        		    	case  1: texto = getString(R.string.acceso7);
				        		    	showNoticeDialog(titulo, texto, imagen, null, "accesos");
				        		    	break;
		        		    	case  2: texto = getString(R.string.acceso14);
				        		    	showNoticeDialog(titulo, texto, imagen, null, "accesos");
				        		    	break;
		        		    	case  3: texto = getString(R.string.acceso30);
				        		    	showNoticeDialog(titulo, texto, imagen, null, "accesos");
				        		    	break;
		        		    	case  4: texto = getString(R.string.acceso45);
				        		    	showNoticeDialog(titulo, texto, imagen, null, "accesos");
				        		    	break;
		        		    	case  5: texto = getString(R.string.acceso60);
				        		    	showNoticeDialog(titulo, texto, imagen, null, "accesos");
				        		    	break;
		        		    	case  6: texto = getString(R.string.acceso90);
				        		    	showNoticeDialog(titulo, texto, imagen, null, "accesos");
				        		    	break;
		        		    	case  7: texto = getString(R.string.acceso180);
				        		    	showNoticeDialog(titulo, texto, imagen, null, "accesos");
				        		    	break;
		        		    	default: break;
		        		    }
	                	}
	                }
    	    	}
        	} catch (Exception e) {
    			e.printStackTrace();
        	}
        } else if (screen == 141) {
        	try {
    	    	JSONObject jsonO = new JSONObject(respuesta);
    	    	
    			if (jsonO.has("errorNumber")) {
	    			String tituloAlerta = getString(R.string.removeFBTitle);
	    			alertaErrorServer(tituloAlerta, jsonO);
	    		} else if (jsonO.has("successNumber")) {
	                int rta = jsonO.getInt("successNumber");
	                // successNumber replaces the coin total instead of adding to it, and only when
	                // it is greater than 1; 1 or 0 leaves the stored coins unchanged.
	                if (rta>1) {
	                    User user = miUsuario();
	                    user.setCoins(rta);
	                    user.updateOnDb(this);
	                    actualizarMonedasEnPantalla();
	                }
    	    	}
        	} catch (Exception e) {
    			e.printStackTrace();
        	}
        } else if (screen == 153) {
        	try {
            	//PROCESAR EL DESTACADO DEL MENU
    	    	JSONObject jsonO = new JSONObject(respuesta);
    	    	
    			// An error reply also hides the banner if it is on screen.
    			if (jsonO.has("errorNumber")) {
	    			String tituloAlerta = getString(R.string.removeFBTitle);
	    			alertaErrorServer(tituloAlerta, jsonO);
	    			ocultarDestacado();
	    		} else if (jsonO.has("id")) {
	    			
	                // The check is for id, but all five fields below are read with getInt or
	                // getString; a missing one throws JSONException, and the catch below hides the
	                // banner.
	                destacadoFeedId = jsonO.getInt("feed_id");
	                destacadoUrl =  jsonO.getString("url");
	                String ruta =  jsonO.getString("badge_image");
	    			String title = jsonO.getString("title");
	    			String subtitle = jsonO.getString("subtitle");
	    			
	    			TextView txtTitle = (TextView) findViewById(R.id.titleLabel);
			        txtTitle.setText(title.toUpperCase(Locale.getDefault()));
					txtTitle.setTypeface(FONT_LIGHT);
					
					TextView txtSubtitle = (TextView) findViewById(R.id.subtitleLabel);
					txtSubtitle.setText(subtitle.toUpperCase(Locale.getDefault()));
					txtSubtitle.setTypeface(FONT_REGULAR);
					
					ImageView imgBadge = (ImageView) findViewById(R.id.badgeIcon);
					
					
					// The badge image is resized to 50x50 and passed through CircleTransform
					// before display.
					Picasso.with(context)
				    .load(ruta)
				    .resize(50, 50)
			        .transform(new CircleTransform())
				    .into(imgBadge);
					// The three banner views get this activity as click listener only after their
					// content is set; onClick sends these ids to the banner target.
					txtTitle.setOnClickListener(this);
					txtSubtitle.setOnClickListener(this);
					imgBadge.setOnClickListener(this);
					
					// While the entry animation is still running, showing is deferred to
					// animateOnStart through lanzarDestacadoDelayed.
					if (cargoBarraMenu) {
						animateDestacado();
					} else {
						lanzarDestacadoDelayed = true;
					}
					
					
	    		}
        	} catch (Exception e) {
    			e.printStackTrace();
    			ocultarDestacado();
        	}
        }else if (screen == 138) {
        	try {
            	//PROCESAR RETA DE CHEQUEAR VERSION
    	    	JSONObject jsonO = new JSONObject(respuesta);
    	    	
    			if (jsonO.has("errorNumber")) {
	    			String tituloAlerta = getString(R.string.removeFBTitle);
	    			alertaErrorServer(tituloAlerta, jsonO);
	    		} else if (jsonO.has("resultado")) {
	                int rta = jsonO.getInt("resultado");
	                // A resultado of 0 or below shows the update notice, whose positive button
	                // opens the store page.
	                if (rta<=0) {
	        			String titulo = getString(R.string.updateTitle);
	        			String texto = getString(R.string.updateMsg);
	        			String imagen = "http://dancer-app.example/assets/images/circle2.png";
	        			
	        			showNoticeDialog(titulo, texto, imagen, null, "version");
	                } 
	    			
	    		}
        	} catch (Exception e) {
    			e.printStackTrace();
        	}
        }
	}
	
	@Override
	public void onBackPressed() {
		// Back does not finish the menu. It clears the popup flag and starts the home screen in a
		// new task, leaving this activity in its task.
		showLog(TAG, "onBackPressed");
		
		FandanzApplication.hayPopupAbierto = false;
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
		
	}

	@Override
	protected void agregarPublicidad(int tipoPubli) {
		// Ignores the requested ad type and always asks the superclass for type 3.
		super.agregarPublicidad(3);
	}
    
    
	
	
	/**
	 * Builds a GoogleApiClient for mSelectedDevice, which onRouteSelected must set first, and
	 * starts connecting; the outcome arrives in ConnectionCallbacks or ConnectionFailedListener.
	 * The Cast listener runs teardown when the receiver app disconnects. Any exception while
	 * building or connecting is caught and ignored.
	 */
	private void launchReceiver() {
		try {
        	mCastListener = new Cast.Listener() {

                @Override
                public void onApplicationDisconnected(int errorCode) {
                    teardown();
                }

            };
            mConnectionCallbacks = new ConnectionCallbacks();
            mConnectionFailedListener = new ConnectionFailedListener();

            Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
                    .builder(mSelectedDevice, mCastListener)
                    .setVerboseLoggingEnabled(true);

            mApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Cast.API, apiOptionsBuilder.build())
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mConnectionFailedListener)
                    .build();
        	
        	// The superclass receives the client before the connection starts.
        	setApiClient(mApiClient);
        	mApiClient.connect();
        	
        } catch (Exception e) {
        	
        }
    }
	
	//SEND MESSAGES TO CHROMECAST, JSON
    /**
     * Send a text message to the receiver
     *
     * @param message
     */
    public void sendMessage(String message) {
    	
    	// Sends only when a cast session is flagged active and both the client and the channel
    	// exist; otherwise the message is dropped. A failed send result and any exception are
    	// ignored.
    	if(isUsingChromecast() && mApiClient != null && castChannel != null) {
        	
    		try {
	            Cast.CastApi.sendMessage(mApiClient, castChannel.getNamespace(), message)
	                    .setResultCallback(
	                            new ResultCallback<com.google.android.gms.common.api.Status>() {
	                                @Override
	                                public void onResult(com.google.android.gms.common.api.Status result) {
	                                    if (!result.isSuccess()) {
	                                    }
	                                }
	                            });
    		} catch (Exception e) {
    			
    		}
    	}
    }
    
    /**
     * Builds {"command": command, key: value, ...} from the map and sends it. A map key equal to
     * "command" replaces the command, since JSONObject.put overwrites existing keys. Nothing
     * happens without an active cast session.
     */
    public void sendToChromecast(String command, HashMap<String, String> commandValueList) {
    	
    	if(isUsingChromecast()) {
    		JSONObject jo = new JSONObject();
    		try {
    			jo.put("command", command);
    			for (Map.Entry<String, String> commandValue : commandValueList.entrySet())
    			{
    				jo.put(commandValue.getKey(),commandValue.getValue());
    			}
    			
    			sendMessage(jo.toString());
    		} catch (JSONException jsone) {
    			jsone.printStackTrace();
    		}
    	}
    }
    
    /**
     * Unlike the map overload, the command name itself becomes the key, giving {command: value}
     * with no "command" field.
     */
    public void sendToChromecast(String command, String value) {
    	
    	if(isUsingChromecast()) {
    		JSONObject jo = new JSONObject();
    		try {
    			jo.put(command, value);
    			
    			sendMessage(jo.toString());
    		} catch (JSONException jsone) {
    			jsone.printStackTrace();
    		}
    	}
    }

    /**
     * A fresh connection launches the receiver app. On success it saves the session id, marks the
     * app started and registers a new message channel; on failure it tears down. After a
     * suspension it either tears down, when the hint says the receiver app stopped, or
     * re-registers the existing channel.
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

    	@Override
        public void onConnected(Bundle connectionHint) {
    		
    		// The cast flag is set first and reverted at once when the client field is null.
    		setIsUsingChromecast(true);
    		
    		if (mApiClient == null) {
    			setIsUsingChromecast(false);
                return;
            }

            try {
                if (mWaitingForReconnect) {
                    mWaitingForReconnect = false;

                    // Check if the receiver app is still running
                    if ((connectionHint != null)
                            && connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                        teardown();
                    } else {
                        // Re-create the custom message channel
                        try {
                            // Registers the same channel object under its namespace again; an
                            // IOException is ignored.
                            Cast.CastApi.setMessageReceivedCallbacks(
                                    mApiClient,
                                    castChannel.getNamespace(),
                                    castChannel);
                        } catch (IOException e) {
                        }
                    }
                } else {
                    // Launch the receiver app
                    Cast.CastApi.launchApplication(mApiClient, getString(R.string.appIdChromecast), false) 
                            .setResultCallback(
                                    new ResultCallback<Cast.ApplicationConnectionResult>() {
                                        @Override
                                        public void onResult(Cast.ApplicationConnectionResult result) {
                                            com.google.android.gms.common.api.Status status = result.getStatus();
                                            if (status.isSuccess()) {

                                            	setIsUsingChromecast(true);
                                            	
                                                result.getApplicationMetadata();
                                                mSessionId = result.getSessionId();
                                                result.getApplicationStatus();
                                                result.getWasLaunched();

                                                mApplicationStarted = true;
                                                
                                                // Create the custom message
                                                // channel
                                                castChannel = new ChromecastChannel();
                                                try {
                                                    Cast.CastApi.setMessageReceivedCallbacks(
                                                            mApiClient,
                                                            castChannel.getNamespace(),
                                                            castChannel);
                                                } catch (IOException e) {
                                                }
                                            } else {
                                                teardown();
                                                setIsUsingChromecast(false);
                                            }
                                        }
                                    });
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Routes the next onConnected into the reconnect path and clears the cast flag, which
            // stops sendMessage until then.
            mWaitingForReconnect = true;
            setIsUsingChromecast(false);
        }
    }
    
    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
        	// Any connection failure clears the cast flag and ends the session.
        	setIsUsingChromecast(false);
            teardown();
        }
    }
    
    /**
     * Keeps the static route count and the route button in step, and turns a route selection into
     * a Cast connection.
     */
    private class MyMediaRouterCallback extends MediaRouter.Callback {
    	      	
    	@Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            // Pre-increment: the button appears when the count goes from 0 to 1; later additions
            // only raise the count.
            if (++mRouteCount == 1) {
                // Show the button when a device is discovered.
                mMediaRouteButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            // Hidden only when the count drops back to 0. Example: with two routes, removing one
            // leaves the button visible.
            if (--mRouteCount == 0) {
                // Hide the button if there are no devices discovered.
                mMediaRouteButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            // Handle the user route selection.
            mSelectedDevice = CastDevice.getFromBundle(route.getExtras());
            
            // The cast flag is set right after launchReceiver, before the connection completes;
            // onConnected or the failure listener change it later.
            launchReceiver();

            setIsUsingChromecast(true);
            
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            // Deselecting drops the device and ends the session.
            mSelectedDevice = null;
            teardown();
            setIsUsingChromecast(false);
        }

        @Override
		public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
			super.onRouteChanged(router, route);
			
		}

		@Override
		public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
			super.onProviderAdded(router, provider);
			
		}

		@Override
		public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
			super.onProviderChanged(router, provider);
			
		}
    }

    private void ocultarInvitarFbAnimado() {
    	// Hides the invite bar and does nothing if it is already GONE. On API 10 and below it
    	// disappears at once; otherwise it stays visible while the animation runs and is set GONE
    	// when it ends.
    	if (rlInvitarFacebook.getVisibility()==View.GONE) return;
    	
		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1) {
			rlInvitarFacebook.setVisibility(View.GONE);
		} else {
		
			final Animation animOut = AnimationUtils.loadAnimation(this, R.anim.menu_ocultar_destacado);
			animOut.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					rlInvitarFacebook.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					rlInvitarFacebook.setVisibility(View.GONE);
				}
			});
			rlInvitarFacebook.clearAnimation();
			rlInvitarFacebook.startAnimation(animOut);
		}
	}

	public void mostrarInvitarFbAnimado() {
		// Shows the invite bar and does nothing if it is already visible. On newer versions it is
		// GONE while the animation runs and VISIBLE only when it ends.
		if (rlInvitarFacebook.getVisibility()==View.VISIBLE) return;
		
		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1) {
			rlInvitarFacebook.setVisibility(View.VISIBLE);
		} else {
		
			final Animation animIn = AnimationUtils.loadAnimation(this, R.anim.menu_ocultar_destacado);
			
			animIn.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					rlInvitarFacebook.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					rlInvitarFacebook.setVisibility(View.VISIBLE);
				}
			});
			
			rlInvitarFacebook.clearAnimation();
			rlInvitarFacebook.startAnimation(animIn);
		}
	}

	/**
	 * Public entry point for the invite bar; the invite dialog handler calls it with false before
	 * leaving the screen.
	 */
	public void showHideInvitarFb(boolean show) {
		if (show) {
			mostrarInvitarFbAnimado();
		} else {
			ocultarInvitarFbAnimado();
		}
	}

}

/*
 * Runs the player profile screen. Every control goes to one click handler, and three on/off
 * settings (expert mode, push, sound effects) are kept in step between SharedPreferences and their
 * toggle images. When online, onCreate asks the server for the user's info (callback key 115).
 * finishedOk then sends each numeric callback key to a handler that updates the stored User, the
 * widgets and the top-fan, dance, favourite and following lists. When offline, the local best
 * score is shown instead. onStart re-reads the stored user id, closes the screen if there is none,
 * rebuilds the badge list from local rows of four and asks the server for newer badges while
 * refreshBADGE is set. Other flows cover changing the password, redeeming a friend code, picking,
 * shrinking, saving and uploading an avatar, and linking Facebook, Twitter or Google Play Games.
 */
package ar.com.na8.fandanz;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.na8.fandanz.adapter.InvitarListAdapter;
import ar.com.na8.fandanz.adapter.RetosListAdapter;
import ar.com.na8.fandanz.adapter.SongsListAdapter2;
import ar.com.na8.fandanz.adapter.TopFanListAdapter;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Dance;
import ar.com.na8.fandanz.model.Entidad;
import ar.com.na8.fandanz.model.Logro;
import ar.com.na8.fandanz.model.Reto;
import ar.com.na8.fandanz.model.Song;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.tasks.CallUploadTask;
import ar.com.na8.fandanz.tasks.CallWebServiceTask;
import ar.com.na8.fandanz.util.CircleTransform;
import ar.com.na8.fandanz.util.ProcesarJson;

import com.facebook.model.GraphUser;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseShareActivity implements View.OnClickListener {
	private static final String TAG = ProfileActivity.class.getSimpleName();
	
	/**
	 * Number of local badges that cargarRetosLocales read in onStart; cargarNuevosRetos adds 10 to
	 * it to size its server request.
	 */
	private int delta = 0;
	/**
	 * Badge rows for RetosListAdapter: each inner list holds up to four Reto, and only the last
	 * row can be short.
	 */
	private ArrayList<ArrayList<Reto>> collection = new ArrayList<ArrayList<Reto>>();
	/**
	 * JPEG that saveToDisk last wrote and handed to uploadImage; it stays null until an avatar has
	 * been picked.
	 */
	private File fileToUpload = null;
	private TextView tvCodigoInvitacion;
	private Button btnOpenChangeView, btnFBLogin, btnLoginGoogleGames, btnShowGoogleGamesAchievements, btnUseFriendCode, btnCancelarCodigoAmigo, btnAceptarCodigoAmigo;
	private EditText etFriendCode;
	private RelativeLayout rlChangePass, rlGastarCodigoAmigo;
	private LinearLayout llFacebookChangePass, llBotonUsarCodigoAmigo;
	private FrameLayout flShowGoogleGamesAchievements, flLoginGoogleGames;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must be set up first because the preferences and user helpers used below
        // belong to it.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.player_profile);
        
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
    	// Registers this screen with the base class before any listener can fire.
    	setProfileActivity(this);
    	
        View btnBack = findViewById(R.id.btnVolver);
        btnBack.setOnClickListener(this);
        
        View btnLogout = findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this);
        
        View btnSync = findViewById(R.id.btnSync);
        btnSync.setOnClickListener(this);
        
        View btnPickAvatar = findViewById(R.id.btnCambiarAvatar);
        btnPickAvatar.setOnClickListener(this);
        
        btnOpenChangeView = (Button) findViewById(R.id.btnChangePass);
        btnOpenChangeView.setOnClickListener(this);
        
        View btnExpertHelp = findViewById(R.id.btnExpertHelp);
        btnExpertHelp.setOnClickListener(this);
        
        View btnChangePassRequest = findViewById(R.id.btnRequestChangePass);
        btnChangePassRequest.setOnClickListener(this);
        
        View btnCloseChangePass = findViewById(R.id.btnCloseChangePass);
        btnCloseChangePass.setOnClickListener(this);
        
        btnFBLogin = (Button) findViewById(R.id.btnFBLogin);
        btnFBLogin.setOnClickListener(this);
        
        // A user named exactly "Fandanzer" cannot link Facebook, so the button is hidden from the
        // start; onClick also checks this name.
        if(getUsuario().getName().equals("Fandanzer")){
            btnFBLogin.setVisibility(View.GONE);
        }
        
        btnUseFriendCode = (Button) findViewById(R.id.btnUsarCodigoAmigo);
        btnUseFriendCode.setOnClickListener(this);
        
        ImageView ivExpertMode = (ImageView) findViewById(R.id.activarModoExperto);
        ivExpertMode.setOnClickListener(this);
        
        ImageView ivPushNotif = (ImageView) findViewById(R.id.activoPush);
        ivPushNotif.setOnClickListener(this);
        
        ImageView ivSfx = (ImageView) findViewById(R.id.activoSFX);
        ivSfx.setOnClickListener(this);
        
	    View btnInstructions = findViewById(R.id.rlInstrucciones);
	    btnInstructions.setOnClickListener(this);
	    
        View btnCountry = findViewById(R.id.imgFlag);
        btnCountry.setOnClickListener(this);
        
        btnLoginGoogleGames = (Button) findViewById(R.id.btnLoginGoogleGames);
        btnLoginGoogleGames.setOnClickListener(this);
        
        btnShowGoogleGamesAchievements = (Button) findViewById(R.id.btnShowGoogleGamesAchievements);
        btnShowGoogleGamesAchievements.setOnClickListener(this);
        
        btnCancelarCodigoAmigo = (Button) findViewById(R.id.btnCancelarUsarCodigoAmigo);
        btnCancelarCodigoAmigo.setOnClickListener(this);
        
        btnAceptarCodigoAmigo = (Button) findViewById(R.id.btnAceptarUsarCodigoAmigo);
        btnAceptarCodigoAmigo.setOnClickListener(this);
        
        llFacebookChangePass = (LinearLayout) findViewById(R.id.llFacebookYChangePass);
        rlGastarCodigoAmigo = (RelativeLayout) findViewById(R.id.rlGastarCodigoAmigo); 
        llBotonUsarCodigoAmigo = (LinearLayout) findViewById(R.id.llBotonCarjarCodigoAmigo);
        flShowGoogleGamesAchievements = (FrameLayout) findViewById(R.id.frameShowGoogleGamesAchivements);
        flLoginGoogleGames = (FrameLayout) findViewById(R.id.frameLoginGoogleGames);
        tvCodigoInvitacion = (TextView) findViewById(R.id.tvCodigoInvitacion);
        etFriendCode = (EditText) findViewById(R.id.etCodigoAmigo);
        
        // Logs the two visibilities that showHideEmptyFbLoginAndChangePassLayout will use at the
        // end of onCreate.
        showLog(TAG, "Visibility, fb login: " + btnFBLogin.getVisibility() + ", open change pass: " + btnOpenChangeView.getVisibility(), false);
    	
    	// Expert mode is off by default (0), while push and sound effects below default to on (1);
    	// onClick uses the same defaults when it flips them.
    	int modoExperto = mSharedPreferences.getInt("modoExperto", 0);
    	if (modoExperto == 0) {
    		ivExpertMode.setImageResource(R.drawable.btn_off);
    	} else {
    		ivExpertMode.setImageResource(R.drawable.btn_on);
    	}
    	
    	int modoNotif = mSharedPreferences.getInt("aceptaPush", 1); //Por defecto la activa
    	if (modoNotif == 0) {
    		ivPushNotif.setImageResource(R.drawable.btn_off);
    	} else {
    		ivPushNotif.setImageResource(R.drawable.btn_on);
    	}
    	
    	int modoFx = mSharedPreferences.getInt("enableSFX", 1); //Por defecto la activa
    	if (modoFx == 0) {
    		ivSfx.setImageResource(R.drawable.btn_off);
    	} else {
    		ivSfx.setImageResource(R.drawable.btn_on);
    	}
    	
    	// The password change button is only kept visible when tipoLogin is 3; facebookSucced and
    	// twitterSuccess store 4 and 5.
    	int tipoLogin = mSharedPreferences.getInt("tipoLogin", 0);
    	if(tipoLogin != 3){
        	btnOpenChangeView.setVisibility(View.INVISIBLE);
    	}
    	
    	//Si esta logueado en fb o twitter entonces no muestro el fb login
    	if(logueadoEnFb() || logueadoEnTw()){
    		btnFBLogin.setVisibility(View.GONE);
    	}

    	// This panel must be found before updateMyInfo runs, because finishedOk key 125 hides it.
    	rlChangePass = (RelativeLayout) findViewById(R.id.rlChangePass);
        
        // Online, the record comes from the server reply (mostrarRecordDeUsuario); offline,
        // cargarRecord shows the best score stored on the device.
        if (!FandanzApplication.modoOffline){
        	updateMyInfo();
        } else {
        	cargarRecord();
        }
        
        // Runs last so it sees the final state of the Facebook and change-password buttons set
        // above.
        showHideEmptyFbLoginAndChangePassLayout();
	}
    
    @Override
	public void onDestroy() {
        super.onDestroy();
	}
    
    /**
     * Shows the best locally stored Dance. If there is none, or it has no song, the record fields
     * get placeholder texts instead.
     */
    private void cargarRecord() {
    	//Muestra el récord guardado en local
    	Dance dance = Dance.getMaxScore(this);
    	Song song = null;
    	if (dance != null){
        	song = dance.getSong();
        	if (song != null){
            	TextView txtTitle = (TextView) findViewById(R.id.item_title);
            	txtTitle.setText(song.getTitle());
            	
            	TextView txtArtist = (TextView) findViewById(R.id.item_subtitle);
            	txtArtist.setText(song.getArtistName().toUpperCase(Locale.getDefault()));
            	
            	TextView txtScore = (TextView) findViewById(R.id.lbl_score);
    			txtScore.setText(dance.getScore() + " " + getString(R.string.user_pts));
            	
    			ImageView imgBadge = (ImageView) findViewById(R.id.item_icon);
            	
            	//Si no hay imagen del artista se utiliza el album art de la canción
            	
        		String ruta = null;
        		
        		// Prefers the artist's image; if there is none, the song artwork or a default icon
        		// is used.
        		if(song != null && song.getArtist() != null && song.getArtist().getArtist_image() != null){
        			ruta = song.getArtist().getArtist_image();
        		}
            	
            	if(ruta != null && !ruta.equals("") && ruta.startsWith("http://")){
                	Picasso.with(context)
            			.load(ruta)
            		 	.resize(100, 100)
            		 	.transform(new CircleTransform())
            		 	.into(imgBadge);
            	} else {
        			// getArtwork can return null; in that case the bundled round icon is decoded
        			// and shown instead.
        			Bitmap bmp = song.getArtwork(getResources().getDisplayMetrics(), getResources(), 1);
        			if (bmp == null){
            			//Cargo el ícono por default, si no existen las imagenes
            			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icono_circ200);
    		    		imgBadge.setImageBitmap(bmp);
        			} else {
        				imgBadge.setImageBitmap(bmp);
        			}
            	}
            	
        	}
    	}
    	
    	// Also catches the case where a Dance exists but has no song, in which the block above
    	// drew nothing.
    	if (dance == null || song == null){
    		TextView txtTitle = (TextView) findViewById(R.id.item_title);
    		txtTitle.setText(getString(R.string.user_record_nodefinido));
    		TextView txtArtist = (TextView) findViewById(R.id.item_subtitle);
    		txtArtist.setText("");
    		TextView txtScore = (TextView) findViewById(R.id.lbl_score);
			txtScore.setText(getString(R.string.user_no_hay_record));
    	}
    }

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		// Resets the Facebook loading flag on every click; only the btnFBLogin case turns it back
		// on.
		estaCargandoFB = false;
		
		switch (v.getId()) {
		case R.id.btnVolver:
			finishAnimated();
			break;
		case R.id.activarModoExperto:
			// Reads the current value with the same default as onCreate, flips 0 and 1, saves it
			// and swaps the toggle image.
			int modoExperto = mSharedPreferences.getInt("modoExperto", 0);
			SharedPreferences.Editor miEditor = mSharedPreferences.edit();
			int ruta;
			ImageView imgv = (ImageView) v;
			if (modoExperto == 0) {
				ruta = R.drawable.btn_on;
				modoExperto = 1;
				miEditor.putInt("modoExperto", modoExperto);
			} else {
				ruta = R.drawable.btn_off;
				modoExperto = 0;
				miEditor.putInt("modoExperto", modoExperto);
			}
			miEditor.commit();
			// The drawable is loaded through Picasso by resource id here, while the other toggles
			// call setImageResource directly.
			Picasso.with(context).load(ruta).into(imgv);
			break;
			
		case R.id.activoPush:
			// Flips the push setting locally first, then reports the new value to the server under
			// callback key 98; finishedOk ignores that reply.
			int recibirNotific = mSharedPreferences.getInt("aceptaPush", 1);
			SharedPreferences.Editor miEditor2 = mSharedPreferences.edit();
			ImageView imgv2 = (ImageView) v;
			if (recibirNotific == 0) {
				recibirNotific = 1;
				miEditor2.putInt("aceptaPush", recibirNotific);
				imgv2.setImageResource(R.drawable.btn_on);
			} else {
				recibirNotific = 0;
				miEditor2.putInt("aceptaPush", recibirNotific);
				imgv2.setImageResource(R.drawable.btn_off);
			}
			miEditor2.commit();
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("notific", "" + recibirNotific);
			prepareServiceTask("userPrefs/", 98, map, true);
			
			break;
		case R.id.activoSFX:
			// The sound effects setting is only saved locally; no server request is sent for it.
			int enableSFX = mSharedPreferences.getInt("enableSFX", 1);
			SharedPreferences.Editor miEditor4 = mSharedPreferences.edit();
			ImageView imgv4 = (ImageView) v;
			if (enableSFX == 0) {
				enableSFX = 1;
				miEditor4.putInt("enableSFX", enableSFX);
				imgv4.setImageResource(R.drawable.btn_on);
			} else {
				enableSFX = 0;
				miEditor4.putInt("enableSFX", enableSFX);
				imgv4.setImageResource(R.drawable.btn_off);
			}
			miEditor4.commit();
			break;

        case R.id.btnLogout:
        	// The tag "logout" makes onDialogPositiveClick log the user out and close the Google
        	// API session.
        	showNoticeDialog(getString(R.string.user_logout_pregunta),
        			getString(R.string.user_logout_detalle),
        			getUsuario().getAvatar(), null, "logout");
    	    break;
			
        case R.id.btnSync:
			// Starts the sync only with a connection. Otherwise it shows an alert and saves
			// "sincronizeMusica" as the string "false".
			if(cd.isConnectingToInternet()) {
				startSyncOnServer(1000);
			} else {
				showNoticeDialog(getString(R.string.user_sincronizacion_sinconexion), getString(R.string.user_sincronizacion_sinconexion_detalles), "http://app.example/assets/images/circle2.png", null, "alert");
				
				SharedPreferences.Editor e = mSharedPreferences.edit();
				e.putString("sincronizeMusica", "false");
				e.commit();
			}
    	    break;
			
        case R.id.btnCambiarAvatar:
        	// Users with the special name cannot change their avatar. Everyone else opens the
        	// image picker, and the result comes back in onActivityResult with request code 100.
        	if(!getUsuario().getName().equals("Fandanzer")){
				Intent photoPickerIntent;
	
				photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, 100);
        	} else {
        		showNoticeDialog(getString(R.string.user_no_avatar_anonimo),
            			getString(R.string.user_no_integrar_anonimo),
            			"http://app.example/assets/images/circle2.png", null, "alert");
        	}
    	    break;
        case R.id.imgFlag:
        	openCountryDialog();
        	break;
        case R.id.btnFBLogin:
        	if(!getUsuario().getName().equals("Fandanzer")){
            	// Set just before the Facebook sign-in starts, overriding the reset at the top of
            	// this method.
            	estaCargandoFB = true;
            	signInWithFacebook();
        	} else {
        		showNoticeDialog(getString(R.string.user_facebook_anonimo),
            			getString(R.string.user_no_integrar_anonimo),
            			"http://app.example/assets/images/circle2.png", null, "alert");
        	}
        	break;
        case R.id.btnChangePass:
        	if(!getUsuario().getName().equals("Fandanzer")){
        		// The change-password and friend-code panels exclude each other: opening one hides
        		// the other if it is visible.
        		showHideLayoutAnimated(rlChangePass);
        		
        		if(rlGastarCodigoAmigo.getVisibility() == View.VISIBLE){
        			showHideLayoutAnimated(rlGastarCodigoAmigo, false);
        		}
        	} else {
        		showNoticeDialog(getString(R.string.user_no_avatar_anonimo),
            			getString(R.string.user_no_integrar_anonimo),
            			"http://app.example/assets/images/circle2.png", null, "alert");
        	}
        	break;
        case R.id.btnRequestChangePass:
        	requestCambioClave();
        	break;
        case R.id.btnCloseChangePass:
        	showHideLayoutAnimated(rlChangePass, false);
        	break;
        case R.id.btnExpertHelp:
        	showNoticeDialog(getString(R.string.user_lbl_modo_experto),
			getString(R.string.user_explicacion_modo_experto),
			"http://app.example/assets/images/circle1.png", null, "expertHelp");
    	    break;
        case R.id.btnLoginGoogleGames:
        	// The sign-in click is recorded even for the special-name user, who then only sees an
        	// alert.
        	setSignInClicked(true);
        	if(!getUsuario().getName().equals("Fandanzer")){
    			connectGoogleApiClient();
        	} else {
        		showNoticeDialog(getString(R.string.user_googleplayservices_anonimo),
            			getString(R.string.user_no_integrar_anonimo),
            			"http://app.example/assets/images/circle2.png", null, "alert");
        	}
        	break;
        case R.id.btnShowGoogleGamesAchievements:
        	getUserAchievements();
        	break;
        case R.id.btnUsarCodigoAmigo:
        	// Mirrors the change-password case: opens the friend-code panel and closes the
        	// password panel if it is open.
        	showHideLayoutAnimated(rlGastarCodigoAmigo);
        	
        	if(rlChangePass.getVisibility() == View.VISIBLE){
        		showHideLayoutAnimated(rlChangePass, false);
        	}
        
        	break;
        case R.id.btnAceptarUsarCodigoAmigo:
        	useFriendInvitationCode();
        	break;
        case R.id.btnCancelarUsarCodigoAmigo:
        	showHideLayoutAnimated(rlGastarCodigoAmigo, false);
        	break;
        case R.id.rlInstrucciones:
        	Intent i = new Intent(this, InstruccionActivity.class);
        	startActivity(i);
        	break;
		}
	}
	
    @Override
    protected void onStart() {
    	// Runs on every return to this screen, so the coins, user header and badges are refreshed
    	// each time, not only on creation.
    	super.onStart();
    	
    	actualizarMonedas();
    	
		String auserId = mSharedPreferences.getString("user_id", "");
		// An empty or non-positive stored user id means nobody is logged in, and the screen closes
		// (else branch).
		if (!auserId.equals("") && Integer.parseInt(auserId) > 0){
			User user = User.obtenerId(Integer.parseInt(auserId), this);
			String ruta = user.getAvatar();
			
			ImageView imgAvatar = (ImageView) findViewById(R.id.imgUserAvatar);
			
			Picasso.with(context)
    			.load(ruta)
    		 	.resize(100, 106)
    		 	.transform(new CircleTransform())
    		 	.into(imgAvatar);
			
			// Without a network connection the friend-code button is hidden rather than checked
			// against the server.
			if(isNetworkConnected()){
				showLog(TAG, "(Código usado) Se comprueba en el servidor");
				checkFriendCodeUsed();
			} else {
				showHideUseFriendCodeButton(false);
			}
			
			TextView txtName = (TextView) findViewById(R.id.user_name);
			txtName.setTypeface(FONT_BOLD);
			txtName.setText(user.getName().toUpperCase(Locale.getDefault()));
			
	        String pais_iso = mSharedPreferences.getString("iso", "");
	        if (pais_iso != null && !pais_iso.equals("")){
	        	ImageView imgFlag = (ImageView) findViewById(R.id.imgFlag);
	        	loadFlagIcon(pais_iso, imgFlag, 60, 38);
	        }
			
			TextView txtScore = (TextView) findViewById(R.id.user_score);
			txtScore.setText(getString(R.string.user_pts) + ": " + user.getScore());
			
			TextView txtLevel = (TextView) findViewById(R.id.user_level);
			txtLevel.setText(getString(R.string.user_lbl_level) + ": " + user.getLevel());
			
			TextView txtRank = (TextView) findViewById(R.id.user_rank);
			txtRank.setText(getString(R.string.user_lbl_rank) + ": " + user.getRank());
			
			Button btnXp = (Button) findViewById(R.id.btnXp);
			btnXp.setText(user.userXpLabel(this));
			
			btnXp.setBackgroundResource(user.userXpImage(this));
			
			/** Cargo el listado de retos locales*/
			
            delta = cargarRetosLocales();
        	Runnable refreshRunnable = new Runnable() {
    			public void run() {
    				cargarListado();
    			}
    		};
    		// run() is called directly, so the list is built at once on the current thread, before
    		// any server reply.
    		refreshRunnable.run();
    			
    		// refreshBADGE defaults to true and is set to false after a successful badge download
    		// (key 114), so later visits use local badges only.
    		boolean needRefresh = mSharedPreferences.getBoolean("refreshBADGE", true);
    		if(needRefresh && !FandanzApplication.modoOffline){
                cargarNuevosRetos(delta);
    		} else {
    			cargarRecord();
    		}
    		
    		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollPerfil);
    		scrollView.scrollTo(0, 0);
	        
		} else {
			finishAnimated();
		}
    }
    
    
    
    /**
     * Asks the server whether this user has already redeemed a friend code; the answer arrives in
     * finishedOk under key 161. Users with the special name skip the request and get the button
     * hidden.
     */
    private void checkFriendCodeUsed(){
		User miUsuario = getUsuario();
		
		if(!miUsuario.getName().equals("Fandanzer")){
			
	    	setTask(new CallWebServiceTask());
	    	getTask().setEntidad(this);
	    	getTask().setCtx(this);
	    	
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("user_id", "" + miUsuario.getIduser()) );
			getTask().setNameValuePairs(nameValuePairs);
			
    		//Callback value
    		getTask().setClaveRetorno(161);
    		
    		getTask().execute(new String[]{"https://www.app.example/index12.php/api14/checkIsFriendCodeUsed"});
			
		} else {
			showHideUseFriendCodeButton(false);
		}
    }
    
    /**
     * Sends the typed friend code for redemption under key 160. An empty field or the user's own
     * code gives an alert, and a non-numeric code is only logged.
     */
    private void useFriendInvitationCode(){
    	String friendCode = etFriendCode.getText().toString();
    	
    	if(!friendCode.equals("")){
    		

    		User miUsuario = getUsuario();
    		
    		try{
    			
    			// The text must parse as an int so it can be compared with the user's own
    			// invitation code. For example, "abc" throws and falls to the catch without an
    			// alert.
    			int intFriendCode = Integer.parseInt(friendCode);
    			
    			if(intFriendCode != miUsuario.getCodigoInvitacion()){
    				
    		    	setTask(new CallWebServiceTask());
    		    	getTask().setEntidad(this);
    		    	getTask().setCtx(this);
    		    	
    				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    				nameValuePairs.add(new BasicNameValuePair("user_id", "" + miUsuario.getIduser()) );
    				nameValuePairs.add(new BasicNameValuePair("token", "" + miUsuario.getToken()) );
    				nameValuePairs.add(new BasicNameValuePair("codigo_invitacion", friendCode) );
    				getTask().setNameValuePairs(nameValuePairs);
    				
    	    		//Callback value
    	    		getTask().setClaveRetorno(160);
    	    		
    	    		// The code is sent as the original string, together with the user's id and
    	    		// token.
    	    		getTask().execute(new String[]{"https://www.app.example/index12.php/api14/userInvitedFriend"});
    				
    			} else {
    				showNoticeDialog(getResources().getString(R.string.user_lbl_enviar_codigo_amigo), getResources().getString(R.string.user_no_codigo_propio), "http://app.example/assets/images/circle2.png", null, "alert");
    			}
    		}catch(NumberFormatException nfe){
    			nfe.printStackTrace();
    			showLog(TAG, "Error: " + nfe.getMessage());
    		}
    		
    	} else {
			showNoticeDialog(getResources().getString(R.string.user_lbl_enviar_codigo_amigo), getResources().getString(R.string.user_codigo_amigo_en_blanco), "http://app.example/assets/images/circle2.png", null, "alert");
    	}
    }
    
    /**
     * Requests the full profile for the stored user id under key 115. Each map entry names a
     * section that updateFriendsRta later reads (record, topfan, dances, favorites, following).
     */
    private void updateMyInfo() {
		String auserId = mSharedPreferences.getString("user_id", "");

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("badges", "badges");
		map.put("win", "win");
		map.put("topfan", "topfan");
		map.put("dances", "dances");
		map.put("record", "record");
		map.put("favorites", "favorites");
		map.put("following", "following");
        
        serviceTask("userInfo/" + auserId, 115, map);
	}
    
	/**
	 * Dispatches server replies by the callback key set when the request was made: 115 fills the
	 * profile, 125 handles the password reply, 114 refreshes badges, 124 updates the country, 130
	 * stores the device id, 160 and 161 handle friend codes, and 98 and 109 are ignored.
	 */
	@Override
	public void finishedOk(int screen, String respuesta) {
		if(screen == 115){
			updateFriendsRta(respuesta);
		} else if (screen == 109 || screen == 98) {
			// Sin procesamiento de la respuesta
		} else if (screen == 110) {
    		syncMyMusic();
    	} else if (screen == 125) {
    		procesarRtaCambioClave(respuesta);
    		// The password panel closes once the reply has been handled, whatever the result was.
    		showHideLayoutAnimated(rlChangePass, false);
    	} else if (screen == 114) {
    		SharedPreferences.Editor miEditor = mSharedPreferences.edit();
			// Clearing the flag stops onStart from requesting badges again on later visits.
			miEditor.putBoolean("refreshBADGE", false);
			miEditor.commit();
			
			// Rebuilds the rows and the list after the download, so new badges appear; the
			// returned count is not stored in delta here.
			cargarRetosLocales();
			cargarListado();
    	} else if (screen == 124) {
    		User user = getUsuario();
        	
        	// Reads the country ISO code already saved in preferences, redraws the flag, and
        	// writes the code to the User both in memory and through updateEntity.
        	String pais_iso = mSharedPreferences.getString("iso", "");
	        if (pais_iso != null && !pais_iso.equals("")){
	        	ImageView imgFlag = (ImageView) findViewById(R.id.imgFlag);
	        	loadFlagIcon(pais_iso, imgFlag, 60, 38);
	        }
    		
    		user.setPais_iso(pais_iso);
    		user.updateEntity("pais_iso", pais_iso, this);
    	} else if (screen == 130) {
    		SharedPreferences.Editor miEditor = mSharedPreferences.edit();
    		miEditor.putString("device_id", respuesta);
    		miEditor.commit();
    		// Clears the registration-in-progress flag once the device id has been saved.
    		estaRegistrandoDevice = false;
    	} else if (screen == 160) {
    		try {
				JSONObject jsonRespuesta = new JSONObject(respuesta);
				
				showLog(TAG, "JSON Respuesta: " + jsonRespuesta + "\nSucces number: " + jsonRespuesta.getInt("successNumber"));
				
				if(jsonRespuesta.has("successNumber")){
					// The reply's successNumber is the number of coins granted. It is shown to the
					// user, added to the stored User and saved before the coin counter is redrawn.
					int coinsEarned = jsonRespuesta.getInt("successNumber");
					
					showNoticeDialog(getResources().getString(R.string.user_lbl_enviar_codigo_amigo), getResources().getString(R.string.user_success_codigo_amigo_entregado_1) + " " + coinsEarned + " " + getResources().getString(R.string.user_success_codigo_amigo_entregado_2), "http://app.example/assets/images/circle2.png", null, "alert");
					// Saved to preferences so the redemption is remembered; the button and panel
					// are also hidden at once.
					mSharedPreferences.edit().putBoolean("used_friend_code", true).commit();
					
					showHideUseFriendCodeButton(false);
					showHideLayoutAnimated(rlGastarCodigoAmigo, false);
					
					// Add coins to the user
					
					User user = getUsuario();
					user.addCoins(coinsEarned);
					user.updateOnDb(this);
					
					actualizarMonedasEnPantalla();
				} else {
					showNoticeDialog(getResources().getString(R.string.user_lbl_enviar_codigo_amigo), getResources().getString(R.string.user_errServidor), "http://app.example/assets/images/circle2.png", null, "alert");
				}
			} catch(JSONException je) {
				je.printStackTrace();
				
				showNoticeDialog(getResources().getString(R.string.user_lbl_enviar_codigo_amigo), getResources().getString(R.string.user_errServidor), "http://app.example/assets/images/circle2.png", null, "alert");
			}
    	} else if (screen == 161) {
    		showLog(TAG, "REspuesta (check code): " + respuesta);
    		
    		try {
    			JSONObject jsonRespuesta = new JSONObject(respuesta);
    			// Here successNumber is read as a boolean. A true value hides the button and saves
    			// used_friend_code; false leaves the button as it is.
    			boolean isFriendCodeUsed = jsonRespuesta.getBoolean("successNumber");
    			
    			showLog(TAG, "Is friend code used?: " + isFriendCodeUsed);
    			
    			if(isFriendCodeUsed){
    				showHideUseFriendCodeButton(false);
    				mSharedPreferences.edit().putBoolean("used_friend_code", true).commit();
    			}
    		} catch (JSONException je) {
    			je.printStackTrace();
    			// A reply that cannot be parsed hides the button as well.
    			showHideUseFriendCodeButton(false);
    		}
    	}
	}
	
	/**
	 * Handles the key 115 profile reply. A reply with errorNumber goes to alertaErrorServer, one
	 * without a "user" key gets a server error alert, and otherwise the User, the widgets and all
	 * lists are updated. Any JSON error is only printed.
	 */
	private void updateFriendsRta(String respuesta) {
		showLog(TAG, "Respuesta: " + respuesta);
		
    	if (respuesta.length() > 0){
			JSONObject jsonO;
			try {
				jsonO = new JSONObject(respuesta);
				
		    	if (jsonO.has("errorNumber")) {
		    		alertaErrorServer(getString(R.string.user_logout_pregunta), jsonO);
		    	} else {
		    		if(jsonO.has("user")){

			          	// getString and getInt throw on a missing key; the catch below swallows
			          	// that, so every step after the missing key is skipped.
			          	String nombre = jsonO.getString("user");
		          		String pais = jsonO.getString("pais");
		          		String iso = jsonO.getString("iso");
		          		if (iso == null){
		          			iso = "en";
		          		}
		          		int level = jsonO.getInt("level");
		          		int xp = jsonO.getInt("xp");
		          		int score = jsonO.getInt("score");
		          		int rank = jsonO.getInt("rank");
		          		int shares = jsonO.getInt("shares");
		          		int coins = jsonO.getInt("coins");
		          		int win = jsonO.getInt("win");
		          		String avatar = jsonO.getString("avatar_image");
		          		String notific = jsonO.getString("notific");
		          		
		          		int recibirNotific;
		          		// Only the exact text "YES" counts as on; any other value saves 0 and
		          		// shows the off image, overriding the local push setting.
		          		if(notific.equals("YES")){
		          			recibirNotific = 1;
		          		} else {
		          			recibirNotific = 0;
		          		}
		    			SharedPreferences.Editor miEditor = mSharedPreferences.edit();
		    			ImageView imgv = (ImageView) findViewById(R.id.activoPush);
		    			if (recibirNotific == 0) {
		    				miEditor.putInt("aceptaPush", recibirNotific);
		    				imgv.setImageResource(R.drawable.btn_off);
		    			} else {
		    				miEditor.putInt("aceptaPush", recibirNotific);
		    				imgv.setImageResource(R.drawable.btn_on);
		    			}
		    			miEditor.commit();
		    			
		              	// The reply's fields are copied onto the local User and saved with
		              	// updateOnDb; "win" is only shown, not stored.
		              	User user = miUsuario();
		              	user.setName(nombre);
		            	user.setAvatar(avatar);
		            	user.setScore(score);
		            	user.setLevel(level);
		            	user.setRank(rank);
		            	user.setXp(xp);
		            	user.setPais(pais);
		            	user.setPais_iso(iso);
		            	user.setShares(shares);
		            	user.setCoins(coins);
		            	user.updateOnDb(this);
		            	
		            	TextView txtName = (TextView) findViewById(R.id.user_name);
		            	txtName.setText(user.getName().toUpperCase(Locale.getDefault()));
		            	
		            	// Users with the special name do not see an invitation code.
		            	if(user.getName().equals("Fandanzer")){
		            		tvCodigoInvitacion.setVisibility(View.GONE);
		            	} else {
		            		showLog(TAG, "Código invitación: " + user.getCodigoInvitacion());
		            		tvCodigoInvitacion.setText(getResources().getString(R.string.user_codigo_de_invitacion) + ": " + user.getCodigoInvitacion());
		            	}
		            	
		            	ImageView imgFlag = (ImageView) findViewById(R.id.imgFlag);
		                loadFlagIcon(iso, imgFlag, 60, 38);
		            	
		            	TextView txtScore = (TextView) findViewById(R.id.user_score);
		            	txtScore.setText(getString(R.string.user_pts) + ": " + user.getScore());
		            	
		            	TextView txtLevel = (TextView) findViewById(R.id.user_level);
		            	txtLevel.setText(getString(R.string.user_lbl_level) + ": " + user.getLevel());
		            	
		            	TextView txtRank = (TextView) findViewById(R.id.user_rank);
		            	txtRank.setText(getString(R.string.user_lbl_rank) + ": " + user.getRank());
		            	
		            	TextView txtWins = (TextView) findViewById(R.id.user_wins);
		            	txtWins.setText(getString(R.string.user_lbl_wins) + ": " + win);
		            	
		            	Button btnXp = (Button) findViewById(R.id.btnXp);
		            	btnXp.setText(user.userXpLabel(this));
		            	
		            	ImageView imagenUser = (ImageView) findViewById(R.id.imgUserAvatar);
		            	
		            	btnXp.setBackgroundResource(user.userXpImage(this));
		            	
		            	// An empty avatar value keeps whatever image onStart already loaded.
		            	if(avatar != null && !avatar.equals("")){
		            		Picasso.with(context).load(avatar).resize(82, 84).transform(new CircleTransform()).into(imagenUser); 
		            	}
		            	
		            	//Obtenemos el último juego, el top fan y otros
		            	
		            	mostrarRecordDeUsuario(jsonO);
		            	cargarListadoTop(jsonO);
		            	cargarListadoDances(jsonO);
		            	cargarListadoFavs(jsonO);
		            	cargarListadoFollowing(jsonO);
		            	
		                actualizarMonedasEnPantalla();
		            	
		    		} else {
		            	alertUser(getString(R.string.user_errServidor),getString(R.string.user_errServidor2));	
		    		}
		    	}	    
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Puts each entry of "favorites" into a SongsListAdapter2 that marks them all as favourites.
	 * Tapping a row passes its artist to openExternalMusicPartner.
	 */
	private void cargarListadoFavs(JSONObject jsonO) {
		ArrayList<JSONObject> collectionTop = new ArrayList<JSONObject>();
    	
    	try {
    		if (jsonO.has("favorites")) {
          		JSONArray rta = jsonO.getJSONArray("favorites");
        		
            	int rl = rta.length();

      			for (int i = 0; i < rl; i++) 
      			{
      				JSONObject dic = (JSONObject) rta.get(i);	
            		collectionTop.add(dic);
           	    }    		
    	    }
    	} catch (Exception e){
			// A bad entry stops the loop, but the entries read before it are still shown.
			e.printStackTrace();
    	}

        setUserId(mSharedPreferences.getString("user_id", "0"));
        
        ListView listv = (ListView) findViewById(R.id.listViewFavorites);
        listv.setFocusableInTouchMode(false);

        final SongsListAdapter2 adapter = new SongsListAdapter2(this, android.R.layout.simple_list_item_2, collectionTop);
        adapter.setAllFavs(true);
        listv.setAdapter(adapter);
        listv.setTextFilterEnabled(true);
        
        listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			JSONObject object = adapter.getItems().get(position);
    			
    			try {
        	      	String artist = object.getString("artist");
        	      	openExternalMusicPartner("7d",artist);
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
    		}
        });	
	}

	/**
	 * Turns the following section into Entidad objects with ProcesarJson and lists them. Tapping a
	 * row opens UserInfoActivity for that entry.
	 */
	private void cargarListadoFollowing(JSONObject jsonO) {
        final ArrayList<Entidad> amigos = new ProcesarJson().following(jsonO, this);
        
        //Creo la lista de amigos
        ListView listv = (ListView) findViewById(R.id.listViewFollowing);
        listv.setFocusableInTouchMode(false);
        InvitarListAdapter ila = new InvitarListAdapter(this, android.R.layout.simple_list_item_2, amigos, getUsuario().getIduser());
        listv.setAdapter(ila);
        ila.setForceFollowers(true);
        listv.setTextFilterEnabled(true);
        
        listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// Each entry is cast to User here, so every item that ProcesarJson returns must be
    			// a User.
    			User user = (User) amigos.get(position);	     
    			//Abro userInfo
    			Intent i = new Intent(ProfileActivity.this, UserInfoActivity.class);
    			i.putExtra("user", user);
    			startActivity(i);
    		}
        });	
	}

	/**
	 * Same as cargarListadoFavs but for "dances", and the items are not marked as favourites.
	 */
	private void cargarListadoDances(JSONObject jsonO) {
		ArrayList<JSONObject> collectionTop = new ArrayList<JSONObject>();
    	
    	try {
    		if (jsonO.has("dances")) {
          		JSONArray rta = jsonO.getJSONArray("dances");
        		
            	int rl = rta.length();

      			for (int i = 0; i < rl; i++) 
      			{
      				JSONObject dic = (JSONObject) rta.get(i);	
            		collectionTop.add(dic);
           	    }    		
    	    }
    	} catch (Exception e){
			e.printStackTrace();
    	}

        setUserId(mSharedPreferences.getString("user_id", "0"));
        
        ListView listv = (ListView) findViewById(R.id.listViewDances);
        listv.setFocusableInTouchMode(false);

        final SongsListAdapter2 adapter = new SongsListAdapter2(this, android.R.layout.simple_list_item_2, collectionTop);
        listv.setAdapter(adapter);
        listv.setTextFilterEnabled(true);
        
        listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			JSONObject object = adapter.getItems().get(position);
    			try {
        	      	String artist = object.getString("artist");
        	      	openExternalMusicPartner("7d",artist);
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
    		}
        });	
	}

	/**
	 * Builds the top-fan list with every entry in a single row, so collectionTop always holds
	 * exactly one row, which may be empty.
	 */
	private void cargarListadoTop(JSONObject jsonO) {
		ArrayList<ArrayList<JSONObject>> collectionTop = new ArrayList<ArrayList<JSONObject>>();
    	ArrayList<JSONObject> fila = new ArrayList<JSONObject>();
    	
    	try {
    		if (jsonO.has("topfan")) {
          		JSONArray rta = jsonO.getJSONArray("topfan");
        		
            	int rl = rta.length();

      			for (int i = 0; i < rl; i++) 
      			{
      				JSONObject dic = (JSONObject) rta.get(i);	
	            	fila.add(dic);
           	    }    		
    	    }
    	} catch (Exception e){
			e.printStackTrace();
    	}

    	collectionTop.add(fila);

        setUserId(mSharedPreferences.getString("user_id", "0"));
        
        ListView listv = (ListView) findViewById(R.id.listViewTopFan);
        listv.setFocusableInTouchMode(false);

        TopFanListAdapter adapter = new TopFanListAdapter(this, android.R.layout.simple_list_item_2, collectionTop);
        // The stored user id is passed so the adapter can tell which rank belongs to the owner;
        // getUserId_2 must return a numeric string or parseInt throws.
        adapter.setRankOwnerId(Integer.parseInt(getUserId_2()));
        listv.setAdapter(adapter);
        listv.setTextFilterEnabled(true);
	}

	/**
	 * Shows the profile's record from the "record" array. Each entry overwrites the last, and only
	 * title, artist, score, artist image and iTunes id are used. Missing keys throw to the caller,
	 * where updateFriendsRta catches them.
	 */
	private void mostrarRecordDeUsuario(JSONObject jsonO) throws JSONException {
		String badgeAmostrar = null;
		String titleAmostrar = null;
		String artistAmostrar = null;
		String scoreAmostrar = null;
		String idItunes = "";
		
		//Se queda con el último récord recibido
		if (jsonO.has("record")) {
			JSONArray rta = jsonO.getJSONArray("record");
			
			int rl = rta.length();
			
			for (int i = 0; i < rl; i++) 
			{
				JSONObject dic = (JSONObject) rta.get(i);
				titleAmostrar = dic.getString("title");
				scoreAmostrar = dic.getString("score");
				artistAmostrar = dic.getString("artist");
				badgeAmostrar = dic.getString("artistImage");
				idItunes = dic.getString("idItunes");
			}
		}
		
		if (titleAmostrar != null) {
			TextView txtTitle = (TextView) findViewById(R.id.item_title);
			txtTitle.setText(titleAmostrar.toUpperCase(Locale.getDefault()));
			
			TextView txtArtist = (TextView) findViewById(R.id.item_subtitle);
			txtArtist.setText(artistAmostrar.toUpperCase(Locale.getDefault()));
			
			TextView txtScore = (TextView) findViewById(R.id.lbl_score);
			txtScore.setText(scoreAmostrar + " " + getString(R.string.user_pts));
			
			ImageView imagenBadge = (ImageView) findViewById(R.id.item_icon);
			
			String ruta = badgeAmostrar;
			if(ruta != null && !ruta.equals("") && ruta.startsWith("http://")){
				Picasso.with(context)
					.load(ruta)
					.resize(100, 100)
					.transform(new CircleTransform())
					.into(imagenBadge);
			} else {
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icono_record_default);
				imagenBadge.setImageBitmap(bmp);
			}
			
			//Al tocar la imagen se abre el baile de la canción, si está disponible
			imagenBadge.setTag(idItunes);
			imagenBadge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Song aSong = Song.obtenerIdItunes((String) v.getTag(), ProfileActivity.this);
					if (aSong != null) {
						// A local song is only opened in DanceActivity when its source is ready; a
						// missing or not-ready song gives the same "not available" dialog.
						if (aSong.isSourceReady()) {
							Intent i = new Intent(ProfileActivity.this, DanceActivity.class);
							i.putExtra("song", aSong);
							startActivity(i);
						} else {
							showNoticeDialog(getString(R.string.user_cancion_no_disponible),
									getString(R.string.user_cancion_no_disponible_detalle), "nofav");
						}
					} else {
						showNoticeDialog(getString(R.string.user_cancion_no_disponible),
								getString(R.string.user_cancion_no_disponible_detalle), "nofav");
					}
				}
			});
		} else {
			TextView txtTitle = (TextView) findViewById(R.id.item_title);
			txtTitle.setText(getString(R.string.user_sin_record));
			TextView txtArtist = (TextView) findViewById(R.id.item_subtitle);
			txtArtist.setText("");
			TextView txtScore = (TextView) findViewById(R.id.lbl_score);
			txtScore.setText("");
		}
	}

	/**
	 * Tag "error" logs out only when errorNumber is 111; tag "logout" logs out and closes the
	 * Google session. Afterwards verificarSiAceptaPushDialog may return an Intent, which is
	 * started once the popup flag is cleared.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;
		Intent i = null;
		
		if(nd != null && nd.getTagId().equals("error")){
	        if(errorNumber == 111){
	           	logoutApp();
	        }
		} else if(nd != null && nd.getTagId().equals("logout")){
        	logoutApp();
        	closeGoogleApiSession();
        }
		
		if (dialog != null){
			i = verificarSiAceptaPushDialog(nd.getTagId(), i);
			
			dialog.dismiss();
		}
		
		// Cleared for every dialog, so a new popup can open later.
		FandanzApplication.hayPopupAbierto = false;
        if(i != null){
        	startActivityAnimated(i);
		}
	}
	
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// Only dismisses the dialog and clears the popup flag; the "logout" branch does nothing.
		NotificationDialog nd = (NotificationDialog) dialog;
		if(nd != null && nd.getTagId().equals("logout")){
		}
		
		// User touched the dialog's negative button
	    if(dialog != null){
        	dialog.dismiss();
        }
	    FandanzApplication.hayPopupAbierto = false;
	}
	
	/**
	 * Checks the three password fields and sends the change request under key 125, with the stored
	 * email, the old and new passwords and the current time in milliseconds.
	 */
	private void requestCambioClave(){
        TextView old = (TextView) findViewById(R.id.email_old_pass);
        TextView newPass  = (TextView) findViewById(R.id.email_new_pass);
        TextView newPass2  = (TextView) findViewById(R.id.email_new_pass_2);
		
        //clave must be longer than 4 chars
		if(newPass.length() > 4 && newPass2.length() > 4 && old.length() > 4){
			if(!newPass.getText().toString().equals(newPass2.getText().toString())){
				//clave debe ser igual
				alertUser(getString(R.string.user_cambio_de_clave), getString(R.string.user_cambio_de_clave2));
			} else {
				Date time = new Date();
				String ts = ""+time.getTime();
				String email = mSharedPreferences.getString("email", "");

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("email", email);
				map.put("password", "" + old.getText());
				map.put("nueva", "" + newPass.getText());
		        map.put("ts", "" + ts);
		        
		        // Only the first new-password field is sent, since the check above made both
		        // equal.
		        prepareServiceTask("changePassword/", 125, map);
			}
		} else {
			//clave must be at least 5 letters
			alertUser(getString(R.string.user_cambio_de_clave), getString(R.string.user_cambio_de_clave3));
		}
	}
    
    /**
     * Handles the key 125 reply. On resultado 1, the returned token is saved over the old one in
     * preferences, because later calls such as uploadImage read it from there.
     */
    private void procesarRtaCambioClave(String respuesta) {
    	if (respuesta.length() > 0){
			JSONObject jsonO;

			try {
				jsonO = new JSONObject(respuesta);
		    	if (jsonO.has("errorNumber")) {
		    		alertaErrorServer(getString(R.string.user_olvido_password), jsonO);
		    	} else 	if (jsonO.has("resultado")) {
		    		int result = jsonO.getInt("resultado");
		    		// Any resultado other than 1 shows the failure message, not the generic server
		    		// error.
		    		if(result == 1){
				        String token = jsonO.getString("token");
				        SharedPreferences.Editor miEditor = mSharedPreferences.edit();
				        miEditor.putString("token",token);
				        miEditor.commit();
		    			alertUser(getString(R.string.user_cambio_de_clave), getString(R.string.user_cambio_de_clave4));
		    		} else {
		            	alertUser(getString(R.string.user_cambio_de_clave),getString(R.string.user_cambio_de_clave5));
		    		}
		    	} else {
		    		alertUser(getString(R.string.user_errServidor),getString(R.string.user_errServidor2));
		    	}					
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Función invocada luego de un intent
     */
    
    @Override
    @SuppressLint("ParserError")
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
        // Only request code 100, the avatar picker opened in onClick, is handled; a cancelled pick
        // does nothing.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

        switch(requestCode) { 
        case 100:
            if(resultCode == RESULT_OK){  
                Uri selectedImage = imageReturnedIntent.getData();
                try {
					// The image is read in two ways: a small prescaled bitmap for the avatar view,
					// and decodeUri's bitmap for the JPEG file written and uploaded by saveToDisk.
					InputStream imageStream = getContentResolver().openInputStream(selectedImage);
					
					Bitmap yourSelectedImage = loadPrescaledBitmap(imageStream);
					ImageView imageView1 = (ImageView) findViewById(R.id.imgUserAvatar);
					
					saveToDisk(decodeUri(selectedImage));
					
					imageView1.setImageBitmap(yourSelectedImage);
					imageView1.setTag("imagen");
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}  
            }
        }
    }
    
	/**
	 * Decodes the stream with a power-of-two inSampleSize chosen so the longer side ends up near
	 * 240 px. Images that already fit use scale 1.
	 */
	private Bitmap loadPrescaledBitmap(InputStream fis) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		int resizeScale = 1;
		opts.inJustDecodeBounds = true;
		// The buffered stream is marked so it can be rewound after the bounds-only pass; without
		// reset the second decode would start at the end of the data.
		fis = new BufferedInputStream(fis);
		fis.mark(Integer.MAX_VALUE);
		BitmapFactory.decodeStream(fis, null, opts);
		fis.reset();
		if ((opts.outHeight > 240) || (opts.outWidth > 240)) {
			// Rounds log base 0.5 of 240/max to a whole power of two. Example: a 1000x800 image
			// gives 240/1000 = 0.24, log0.5(0.24) is about 2.06, which rounds to 2, so the scale
			// is 4 and the result is about 250x200.
			resizeScale = (int) Math.pow( 2.0, (int) Math.round(Math.log(240 / (double) Math.max(opts.outHeight, opts.outWidth)) / Math.log(0.5)) );
		}
		// Fresh options make sure inJustDecodeBounds is false, so the second pass returns real
		// pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = resizeScale;
		Bitmap bmp = BitmapFactory.decodeStream(fis, null, opts);
		fis.close();
		return bmp;
	}
    
    /**
     * Writes the bitmap as a JPEG at quality 60 to the external storage root, recycles the bitmap,
     * points the User's avatar at the server path with the same file name, and starts the upload.
     */
    private void saveToDisk(Bitmap _bitmapScaled) throws IOException{
    	 //create a file to write bitmap data
		 ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		 _bitmapScaled.compress(Bitmap.CompressFormat.JPEG, 60 /*ignored for PNG*/, bytes);
		 
		 Date time = new Date();
		 String ts = ""+time.getTime();
		 // The name is "f-1-" plus the current time in milliseconds, and the avatar path below
		 // uses this same name.
		 String nombre = "f-1-" + ts + ".jpg";
		 fileToUpload = new File(Environment.getExternalStorageDirectory() + File.separator + nombre);
		 fileToUpload.createNewFile();
		 //write the bytes in file
		 FileOutputStream fo = new FileOutputStream(fileToUpload);
		 try {
			 fo.write(bytes.toByteArray());
		 } finally {
			 fo.close();
		 }
		 
		 // The bitmap is recycled after it has been written, so the caller must not use it again.
		 if(!_bitmapScaled.isRecycled()){
			 _bitmapScaled.recycle();
		 }
		 
		 //Actualizo el modelo
		 User user = getUsuario();
		 user.setAvatar("http://www.app.example/assets/images/avatar/" + nombre);
		 user.updateOnDb(this);
		 
		 uploadImage(fileToUpload);
    }

    /**
     * Uploads the file to a path built from the stored user id and token (defaults "0" and ""). It
     * does nothing when the file is null.
     */
    private void uploadImage(File f) {
		if (f != null) {
			String auserId = mSharedPreferences.getString("user_id", "0");
			String aToken = mSharedPreferences.getString("token", "");
			
			CallUploadTask task = new CallUploadTask();
			task.setCtx(this);
			task.setFile(f);
			task.setUserId(auserId);
			task.execute(new String[] {"https://www.app.example/index12.php/ser/uploadImage/" + auserId + "/" + aToken});
		}
	}
    
    @Override
    public void refrescarListadoLocal(ArrayList<Song> canciones) {
    	super.refrescarListadoLocal(canciones);
    	// The toast is shown after the base class has refreshed the local song list.
    	Toast.makeText(this, getString(R.string.download_sincrozacion_musica_exitosa), Toast.LENGTH_SHORT).show();
    }

    /*
     * CARGARLOGROS BADGE
     * Agrupa los logros de a 4 por fila y luego
     * los agrega a una coleccion global.
     */
        
    private int cargarRetosLocales(){
        collection = new ArrayList<ArrayList<Reto>>();

        // Asks for the latest badges; each Logro gives its Reto to the rows.
        ArrayList<Logro> todos = Logro.getLastBadge(this, 4, false);

        int tot = todos.size();
        // The row count is rounded up. Example: 6 badges give 1 full row plus 1 for the remainder
        // of 2, so 2 rows; 0 badges give no rows and an empty collection.
        int filas = tot/4;
        int resto = tot%4;
       
        ArrayList<Reto> fila = null;
        
        if (resto > 0){
        	filas++;
        }
        
        for (int i = 0; i<filas; i++){
    		fila = new ArrayList<Reto>();
    		
        	for (int j = 0; j < 4; j++){
        		// Skips the slots past the last badge. A full row is added as soon as its fourth
        		// slot (j == 3) is filled.
        		if (tot - 1 >= (i*4) + j ) {
            		fila.add(todos.get((i*4) + j).getReto());
                	if (j == 3){
                		collection.add(fila);
                	} 
        		}
        	}
        }
 
        // Adds the short last row, which the loop never added because it has no fourth slot. When
        // the count is a multiple of 4, that row is already in and is not added twice.
        if(fila != null && fila.size() < 4) {
        	collection.add(fila);
        } 

        return tot;
	}
    
    /**
     * Shows the current badge rows in listview2 through RetosListAdapter; a row click does
     * nothing.
     */
    public void cargarListado() {
        ListView listv = (ListView) findViewById(R.id.listview2);
        
        listv.setFocusableInTouchMode(false);
        listv.setAdapter(new RetosListAdapter(this, android.R.layout.simple_list_item_2, collection));
        listv.setTextFilterEnabled(true);
        
		listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});	
	}
    
    private void cargarNuevosRetos(int delta){
		// Example: 6 local badges request "userBadges/16". The reply arrives in finishedOk under
		// key 114.
		prepareServiceTask("userBadges/" + (delta + 10), 114);	  
    }

    /**
     * Shows a badge's title, text and image in an alert dialog.
     */
    public void userTouchBadge(Reto reto){
		String ruta = reto.getBadgeImageUrl();
		showNoticeDialog(reto.getTitle(),
    			reto.getContent(),
    			ruta, null, "alert");
    }

	@Override
	protected void facebookSucced(GraphUser user) {
		// Saves login type 4 for Facebook. Since it is not 3, the next onCreate hides the password
		// change button.
		SharedPreferences.Editor ed = mSharedPreferences.edit();
        ed.putInt("tipoLogin", 4);
        ed.commit();
        
        socialNetworkAdded();
        
        // Links the Facebook account on the server, then syncs the Facebook friends.
        joinFbAccountOnServer(user);
        synFbFriends();
	}
	
	private void socialNetworkAdded() {
        // Hides the Facebook button and then re-checks whether the shared Facebook and password
        // container should still be visible.
        Toast toast = Toast.makeText(this, getString(R.string.download_sincrozacion_musica_exitosa), Toast.LENGTH_LONG);
        toast.show();
        
		findViewById(R.id.btnFBLogin).setVisibility(View.GONE);
		
		showHideEmptyFbLoginAndChangePassLayout();
	}
	
	@Override
	protected void facebookFail() {
	}

	@Override
	protected void facebookCancel() {
	}
	
	@Override
	protected void twitterSuccess(String username) {
		SharedPreferences.Editor ed = mSharedPreferences.edit();
        // Saves login type 5 for Twitter. Unlike Facebook, no account linking or friend sync
        // follows.
        ed.putInt("tipoLogin", 5);
        ed.commit();
        
        socialNetworkAdded();
	}
	
	@Override
	public void cancelProgressBar() {
		// Sets the read count to -1 on the file-reading task, if one is running.
		if (readingFilesRunnable!= null){
			readingFilesRunnable.setArchivosLeidos(-1);
		}
	}

	/**
	 * Exactly one of the two Google Play Games frames is visible: the achievements frame when
	 * connected, the sign-in frame otherwise.
	 */
	public void showHideGoogleAchievementsButton(boolean show){
		if(show){
			flShowGoogleGamesAchievements.setVisibility(View.VISIBLE);
			flLoginGoogleGames.setVisibility(View.GONE);
		} else {
			flShowGoogleGamesAchievements.setVisibility(View.GONE);
			flLoginGoogleGames.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Checked on each resume, so the frames show the connection state after returning from a
		// sign-in flow.
		if (isGoogleApiConnected()) { 
			showHideGoogleAchievementsButton(true);
        } else { 
			showHideGoogleAchievementsButton(false);
        } 
		
		showHideEmptyFbLoginAndChangePassLayout();
	}
	
	private void showHideEmptyFbLoginAndChangePassLayout(){
		// The shared container is hidden when neither button is VISIBLE; both GONE and INVISIBLE
		// count as hidden here.
		if(btnFBLogin.getVisibility() != View.VISIBLE && btnOpenChangeView.getVisibility() != View.VISIBLE){
			llFacebookChangePass.setVisibility(View.GONE);
		} else {
			if(btnFBLogin.getVisibility() == View.VISIBLE || btnOpenChangeView.getVisibility() == View.VISIBLE){
				llFacebookChangePass.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Shows or hides the row with the friend-code button.
	 */
	public void showHideUseFriendCodeButton(boolean show){
		if(show){
			llBotonUsarCodigoAmigo.setVisibility(View.VISIBLE);
		} else {
			llBotonUsarCodigoAmigo.setVisibility(View.GONE);
		}
	}
}

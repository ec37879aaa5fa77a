/*
 * Entry login screen offering Facebook sign-in, email login, registration and guest play. onStart
 * resets needsLogout and checks the stored user_id and status: status 2 goes to the menu and
 * status 1 to the legal screen. Otherwise, on the first install it opens help and sends an
 * analytics event, and on later starts it restores the Facebook button state. Every click needs a
 * connection and records tipoLogin before acting. Web-service replies come back through finishedOk
 * under a return key (102 Facebook sync, 103 and 158 login, 105 guest registration), and the
 * status that guardarLogin returns picks the next screen.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.na8.fandanz.helper.AlertDialogManager;
import ar.com.na8.fandanz.helper.ConnectionDetector;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.tasks.CallWebServiceTask;

import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Tag passed to showLog for every log line from this activity.
	 */
	private static final String TAG = LoginActivity.class.getSimpleName();

	private Button btnJugarComoInvitado;	

	
	/**
	 * User id
	 */
	private String userId = "";
	
	private String token = "";
	
	/**
	 * Get user id
	 */
	@Override
	public String getUserId_2() { return userId; }
	
	/**
	 * Set userId
	 * 
	 * @param userId
	 */
	@Override
	public void setUserId(String userId){
	    this.userId = userId;
	}
	
    /**
     * Used by onClick to show the no-connection dialog.
     */
    AlertDialogManager alert = new AlertDialogManager();

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		permitePopup = false;
		setContentView(R.layout.activity_login);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		View btnFacebook = findViewById(R.id.btnConectarFacebook);
		btnFacebook.setOnClickListener(this);
		
		View btnLoginEmail = findViewById(R.id.btnLoginLogin);
		btnLoginEmail.setOnClickListener(this);
		
		View btnRegister = findViewById(R.id.btnRegisterLogin);
		btnRegister.setOnClickListener(this);
		
		btnJugarComoInvitado = (Button) findViewById(R.id.btnJugarYa);
		btnJugarComoInvitado.setOnClickListener(this);
        
        
        
        if(mTwitter.hasAccessToken()){
        	if(mTwitter.getUsername().equals("")){
        	}
        }
        
	}
	
	@Override
	protected void onStart() {
		// needsLogout is reset to "no" on every start, before the stored session is inspected.
		SharedPreferences.Editor e = mSharedPreferences.edit();
		e.putString("needsLogout", "no");
		e.commit();
		
		super.onStart();
		showLog(TAG, "onStart");
		
		String auserId = mSharedPreferences.getString("user_id", "");
		int status = mSharedPreferences.getInt("status", 0);
		
		// A stored user_id with status 2 or 1 leaves this screen at once; any other status falls
		// through to the first-install check below.
		if(auserId.length() > 0){

			// Cleared so the Facebook button, not the progress text, shows if the user comes back
			// here.
			estaCargandoFB = false;
			if(status == 2){
				irAlMenu();
				return;
			}else{
				if(status == 1){
					irALegales();
					return;
				}
			}
			
		}
		
		// A missing key reads as "true", so a fresh install counts as the first run; it is set to
		// "false" before help opens, so help appears only once.
		String primerInstalacion = mSharedPreferences.getString("primerInstalacion", "true");
		if(primerInstalacion.equals("true")){
			SharedPreferences.Editor ed = mSharedPreferences.edit();
			ed.putString("primerInstalacion", "false");
			ed.commit();
			// Ir a ayuda
			Intent i = new Intent(this,HelpActivity.class);
			startActivity(i);
			
			// Google Analytics 
			Map<String, String> gaEvent = MapBuilder.createEvent(
					"Install",
					"First run",
					"Started",
					1l)
					.build();
			EasyTracker.getInstance(this).send(gaEvent);
			
		}else{
			reestablecerBotonesLogin();
		}
	}
    
    /**
     * Shows exactly one of the Facebook button and its progress text, chosen by estaCargandoFB,
     * which onClick sets true only when Facebook sign-in starts.
     */
    public void reestablecerBotonesLogin(){
		final View vista = findViewById(R.id.facebook_button);
		final TextView tvLoadingFb = (TextView)findViewById(R.id.facebook_button_progress);
		if(estaCargandoFB){
			tvLoadingFb.setText(getResources().getString(R.string.login_activity_texto_facebook_progress));
			vista.setVisibility(View.GONE);
			tvLoadingFb.setVisibility(View.VISIBLE);
		}else{
			vista.setVisibility(View.VISIBLE);
			tvLoadingFb.setVisibility(View.GONE);
		}

    }
	
	@Override
	public void onClick(View v) {
		// Connectivity is checked on every click, guest play included; with no connection only the
		// alert appears and no button acts.
		cd = new ConnectionDetector(getApplicationContext());
        if (!cd.isConnectingToInternet()) {
        	alert.showAlertDialog(LoginActivity.this, getString(R.string.sin_conexion),
                    getString(R.string.error_usar_reintentar), false);
        }else{
			// Cleared for every button, so only the Facebook branch leaves the progress state on.
			estaCargandoFB = false;
	        switch(v.getId()){
				case R.id.btnConectarFacebook:{
					estaCargandoFB = true;
					final View vista = findViewById(R.id.facebook_button);
					vista.setVisibility(View.GONE);
					final TextView tvLoadingFb = (TextView)findViewById(R.id.facebook_button_progress);
					tvLoadingFb.setVisibility(View.VISIBLE);
	
					SharedPreferences.Editor ed = mSharedPreferences.edit();
					// tipoLogin 1 marks Facebook login; the email login and register buttons both
					// store 3.
					ed.putInt("tipoLogin", 1);
					ed.commit();
					
					signInWithFacebook();
					break;
				}
				case R.id.btnJugarYa:{
					showLog(TAG,"Jugar ya");
					jugarSinRegistrar();
					break;
				}
				case R.id.btnLoginLogin:{
					SharedPreferences.Editor ed = mSharedPreferences.edit();
					ed.putInt("tipoLogin", 3);
					ed.commit();
					
					Intent i = new Intent(this, LoginDataActivity.class);
					startActivityAnimated(i);
					break;
				}
				case R.id.btnRegisterLogin:{
					SharedPreferences.Editor ed = mSharedPreferences.edit();
					ed.putInt("tipoLogin", 3);
					ed.commit();
					
					Intent i = new Intent(this, RegisterActivity.class);
					// The register flag tells RegisterActivity it was opened for a new account.
					i.putExtra("register", true);
					startActivity(i);
					break;
				}
				default:{
					break;
				}
		    }
        }
	}
	
	/**
	 * Counts back presses on this instance: the first one shows a toast, and every later one sends
	 * the user to the home screen.
	 */
	private int backButtonCount=0;

	@Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    }


	/**
	 * Sends a Facebook success event, then syncs the user with the server; the reply arrives in
	 * finishedOk under key 102.
	 */
	@Override
	protected void facebookSucced(GraphUser user) {
		// Google Analytics 
		Map<String, String> gaEvent = MapBuilder.createEvent(
				"Login",
				"Login FB",
				"Success",
				1l)
				.build();
		EasyTracker.getInstance(this).send(gaEvent);
		
		isUserRegisteredOnServer(user);
	}

	@Override
	protected void facebookFail() {
		// Google Analytics 
		Map<String, String> gaEvent = MapBuilder.createEvent(
				"Login",
				"Login FB",
				"Fail",
				1l)
				.build();
		EasyTracker.getInstance(this).send(gaEvent);
		// Sign-in has ended, so the button replaces the progress text, provided estaCargandoFB was
		// cleared in BaseActivity.
		reestablecerBotonesLogin();
	}

	@Override
	protected void facebookCancel() {
		// Google Analytics 
		Map<String, String> gaEvent = MapBuilder.createEvent(
				"Login",
				"Login FB",
				"User Cancel",
				1l)
				.build();
		EasyTracker.getInstance(this).send(gaEvent);
		reestablecerBotonesLogin();
	}
	
	/**
	 * Stores the Facebook user with setFbuser, then posts name, email, current session token,
	 * Facebook id, device id 0 and screen density to syncFacebook under return key 102. Each value
	 * is joined to "", so a null name or email is sent as the text "null".
	 */
	private void isUserRegisteredOnServer(GraphUser user){
		setFbuser(user);
		setTask(new CallWebServiceTask());
		getTask().setEntidad(this);
	    getTask().setCtx(this);
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    nameValuePairs.add(new BasicNameValuePair("username", "" + user.getName()));
	    nameValuePairs.add(new BasicNameValuePair("email", "" + getFbEmail(user)));
        nameValuePairs.add(new BasicNameValuePair("token", "" + mCurrentSession.getAccessToken()));
        nameValuePairs.add(new BasicNameValuePair("user_id", "" + user.getId()));
        nameValuePairs.add(new BasicNameValuePair("device_id", "" + 0));
        nameValuePairs.add(new BasicNameValuePair("density", "" + density));
        getTask().setNameValuePairs(nameValuePairs);
        getTask().setClaveRetorno(102);
        getTask().execute(new String[] { "https://www.game.example/index12.php/api14/syncFacebook" });
	}
	
	/**
	 * Creates a guest account with the fixed username and password "Fandanzer" and an empty email
	 * and token; the reply comes back with key 105 and is handled by procesarRtaRegistro.
	 */
	public void jugarSinRegistrar(){
		// Crear un usuario invitado en el webservice
		setTask(new CallWebServiceTask());
		getTask().setEntidad(this);
	    getTask().setCtx(this);
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    nameValuePairs.add(new BasicNameValuePair("username", "Fandanzer"));
	    nameValuePairs.add(new BasicNameValuePair("email", ""));
	    nameValuePairs.add(new BasicNameValuePair("password", "Fandanzer"));
        nameValuePairs.add(new BasicNameValuePair("token", ""));
        nameValuePairs.add(new BasicNameValuePair("device_id", "" + 0));
        getTask().setNameValuePairs(nameValuePairs);
        getTask().setClaveRetorno(105);
        getTask().execute(new String[] { "https://www.game.example/index12.php/api14/newUser/skip" });
	}

	@Override
	public void finishedOk(int claveRetorno, String result) {
		// Dispatches on the return key given to the task; keys other than 102, 103, 105 and 158
		// are ignored.
		showLog(TAG, "finished Ok, clave retorno: " + claveRetorno);
		if(claveRetorno == 103){
			// Key 103: a non-empty body other than the literal "UnknownHostException" is parsed as
			// JSON. errorNumber shows a server alert, while user_id saves the login and routes by
			// status (2 to the menu, 1 to legal); other statuses stay here.
			if(result.length() > 0){
				if(!result.equalsIgnoreCase("UnknownHostException")){
					try{
						JSONObject jsonO = new JSONObject(result);
						if(jsonO.has("errorNumber")){
							alertaErrorServer(getString(R.string.aviso), jsonO);
						}else if(jsonO.has("user_id")){
							int status = guardarLogin(jsonO);
							showLog(TAG, "Login Ok! Status: " + status);
							if(status == 2){
								irAlMenu();
							}else if(status == 1){
								irALegales();
							}
						}
					}catch (JSONException e) {
						showLog(TAG, "JsonException: " + e.getMessage());
						e.printStackTrace();
					}finally{
					}
				}
			}
		}else if(claveRetorno == 102){
			// Key 102: when finishedFbOk reports failure, a notice dialog tagged "errorFb" is
			// shown and the Facebook button is restored.
			if(!finishedFbOk()){
				showNoticeDialog(getString(R.string.mensaje),getString(R.string.error_usar_facebook),"http://game.example/assets/images/circle4.png",null,"errorFb");
				reestablecerBotonesLogin();
			}
		}else if(claveRetorno == 158){
			// Key 158 is parsed like key 103, but only status 1 navigates, to the legal screen.
			showLog(TAG, "Send Google user to the game");
			if(result.length() > 0){
				if(result.equalsIgnoreCase("UnknownHostException")){
					showLog(TAG, "UnknownHostException");
				}else{
					try{
						JSONObject jsonO = new JSONObject(result);
						if(jsonO.has("errorNumber")){
							showLog(TAG, "Error: " + jsonO.getString("errorNumber"));
							alertaErrorServer(getString(R.string.aviso), jsonO);
						}else if(jsonO.has("user_id")){
							showLog(TAG, "Login Ok!");
							int status = guardarLogin(jsonO);
							showLog(TAG, "Login Ok! Status: " + status);
							if(status == 2){
								
							}else if(status == 1){
								showLog(TAG, "Aceptar licencia");
								irALegales();
							}
						}
					}catch (JSONException e) {
						showLog(TAG, "JsonException: " + e.getMessage());
						e.printStackTrace();
					}finally{
					}
				}
			}
		} else if(claveRetorno == 105){
            // Register a JugarYa user
            procesarRtaRegistro(result);
        }
	}
	
	/**
	 * An empty reply does nothing. errorNumber logs an error event and shows the server alert, and
	 * user_id logs success, saves the login and routes by status. A reply with neither, or one
	 * that fails to parse, shows the generic server error; the neither case also logs an error
	 * event with value 2.
	 */
	private void procesarRtaRegistro(String respuesta) {
        if(respuesta.length() > 0){
            try{
                JSONObject jsonO = new JSONObject(respuesta);
                if(jsonO.has("errorNumber")){
                    // Google Analytics 
                    Map<String, String> gaEvent = MapBuilder.createEvent(
                            "Login",
                            "Email Registration",
                            "Error",
                            1l)
                            .build();
                    EasyTracker.getInstance(this).send(gaEvent);
                    alertaErrorServer(getString(R.string.error),jsonO);
                }else if(jsonO.has("user_id")){
                    // Google Analytics 
                    Map<String, String> gaEvent = MapBuilder.createEvent(
                            "Login",
                            "Email Registration",
                            "Success",
                            1l)

                            .build();
                    EasyTracker.getInstance(this).send(gaEvent);
                    int status = guardarLogin(jsonO);
                    if(status == 2){
                        irAlMenu();
                    }else if(status == 1){
                        irALegales();
                    } else {
                        // Statuses other than 1 and 2 keep the user on this screen and are only
                        // logged.
                        showLog(TAG, "Cartel informando registro ok, se envio email e ingrese codigo de validacion");
                    }
                } else {
                    // Google Analytics 
                    Map<String, String> gaEvent = MapBuilder.createEvent(
                            "Login",
                            "Email Registration",
                            "Error",
                            2l)
                            .build();
                    EasyTracker.getInstance(this).send(gaEvent);
                    alertUser(getString(R.string.error_consultando_servidor), getString(R.string.error_load_lunch));
                }
            }catch(Exception e){
                e.printStackTrace();
                alertUser(getString(R.string.error_consultando_servidor), getString(R.string.error_load_lunch));
            }
        }
    }
	
	@Override
	public void onBackPressed() {
		// Going home starts the launcher's home intent; this activity is not finished by it.
		if(backButtonCount >= 1){
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}else{
			Toast.makeText(this, "Presiona Volver otra vez si quieres cerrar la aplicacion.", Toast.LENGTH_SHORT).show();
			backButtonCount++;
		}

		// The popup flag is cleared on every back press, whether or not the app was left.
		FandanzApplication.hayPopupAbierto = false;
	}

	@Override
	protected void agregarPublicidad(int tipoPubli) {
		
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Every dialog routed here is expected to be a NotificationDialog.
		NotificationDialog nd = (NotificationDialog)dialog;
		Intent i = null;
		if(dialog != null){
			// The dialog's tag goes to verificarSiAceptaPushDialog; an intent it returns is
			// started only after the dialog is dismissed and the popup flag cleared.
			i = verificarSiAceptaPushDialog(nd.getTagId(), i);
			dialog.dismiss();
		}
		FandanzApplication.hayPopupAbierto = false;
		if(i != null){
			startActivityAnimated(i);
		}
	}



	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// Dismisses the dialog and clears the shared popup flag so another popup can be shown.
		if(dialog != null){
			dialog.dismiss();
		}
		FandanzApplication.hayPopupAbierto = false;
	}

}

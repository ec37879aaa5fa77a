/*
 * Email and password login form, with the email prefilled from the last successful login. The
 * login button validates the inputs, then posts email, password and a millisecond timestamp to the
 * login endpoint under return key 104. The forgot button checks the email and requests a new
 * password under key 126. finishedOk routes each reply by its key: a successful login saves the
 * email and the session and moves on by status, and a successful reset shows a confirmation.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import ar.com.na8.fandanz.helper.ValidationHelper;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.tasks.CallWebServiceTask;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginDataActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = LoginDataActivity.class.getSimpleName();
	/**
	 * Obtained in onCreate from getFandanzSharedPreferences; holds user_login_email between
	 * visits.
	 */
	private SharedPreferences sharedPreferences;

	private EditText etEmail, etPass;
	private Button btnLogin, btnForgot;

	private ImageButton imbtnVolver;


	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_jugarya);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		showLog(TAG, "onCreate");

		btnForgot = (Button) findViewById(R.id.btnForgot);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		etEmail = (EditText) findViewById(R.id.etEmailLoginData);
		etPass = (EditText) findViewById(R.id.etPasswordLoginData);
		imbtnVolver = (ImageButton) findViewById(R.id.imBtnVolver);
		
		btnForgot.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		imbtnVolver.setOnClickListener(this);
		
		sharedPreferences = getFandanzSharedPreferences();

		// Prefilled only when an email was saved by an earlier successful login.
		String userEmail = sharedPreferences.getString("user_login_email", "");
		if(!userEmail.equals(""))
			etEmail.setText(userEmail);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnForgot:
				forgotPass();
				break;
			case R.id.btnLogin:
				boolean inputsOk = validateInputs();
				if (inputsOk)
					sendLogin();
				break;
			case R.id.imBtnVolver:
				finishAnimated();
				break;
		default:
			break;
		}
	}

	/**
	 * Needs more than four characters, then a valid format: "a@b" (3 chars) shows the
	 * invalid-email alert, while a valid address posts to createNewPassword/ with key 126.
	 */
	private void forgotPass() {
		// Looks up the same EditText that etEmail already references.
		TextView tvEmail = (TextView) findViewById(R.id.etEmailLoginData);
		
		if (tvEmail.getText().length() > 4) {
			ValidationHelper vh = new ValidationHelper();
			// Check Email address
			if (!vh.checkEmail("" + tvEmail.getText())) {
				alertUser(getString(R.string.error),
						getString(R.string.error_register_email));
			} else {
				HashMap<String, String> pairs = new HashMap<String, String>();
				pairs.put("email", "" + tvEmail.getText());
				prepareServiceTask("createNewPassword/",
						126, pairs);
			}
		} else {
			alertUser(getString(R.string.error),
					getString(R.string.error_email_invalid));
		}
	}

	/**
	 * Validate the email and password entered by the user
	 */
	private boolean validateInputs() {
		boolean inputsOk = false;

		// Check general input's values
		String pass = etPass.getText().toString();
		String email = etEmail.getText().toString();
		if ((email.length() > 4) && (pass.length() > 0)) {
			if (pass.length() >= 4 && pass.length() <= 16) {
				ValidationHelper vh = new ValidationHelper();
				// Check Email address
				if (!vh.checkEmail(email)) {
					alertUser(getString(R.string.error),
							getString(R.string.error_register_email));
				} else {
					inputsOk = true;
				}
			} else {
				alertUser(getString(R.string.error),
						getString(R.string.error_password_length));
			}
		} else {
			alertUser(getString(R.string.error),
					getString(R.string.error_email_invalid));
		}

		return inputsOk;
	}

	/**
	 * Send the login request with email, password and timestamp
	 */
	private void sendLogin() {
		// The timestamp is the current time in epoch milliseconds, sent as text.
		Date date = new Date();
		String ts = "" + date.getTime();
		setTask(new CallWebServiceTask());
		getTask().setEntidad(this);
		getTask().setCtx(this);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("email", ""
				+ etEmail.getText()));
		nameValuePairs.add(new BasicNameValuePair("password", ""
				+ etPass.getText()));
		nameValuePairs.add(new BasicNameValuePair("ts", "" + ts));
		getTask().setNameValuePairs(nameValuePairs);
		getTask().setClaveRetorno(104);
		// The reply returns through finishedOk with key 104.
		getTask().execute(new String[] { "https://www.game.example/index12.php/api14/login" });
	}
	

	@Override
	public void finishedOk(int screen, String respuesta) {
		// Any key other than 104 and 126 is ignored.
		switch (screen) {
		case 104:
			procesarRtaLogin(respuesta);
			break;
		case 126:
			procesarRtaForgot(respuesta);
			break;
		}
	}
	
	private void procesarRtaLogin(String respuesta) {
		// An empty reply is ignored without any alert.
		if (respuesta.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					// The server alert always shows; error 400 is only logged, and any other
					// number also sends an analytics error event with value 3.
					int errorNumber = jsonO.getInt("errorNumber");
					alertaErrorServer(getString(R.string.error), jsonO);
					if(errorNumber == 400){
						showLog(TAG, "ERROR 400: Antes se pedía el código de validación, ahora hay que hacer otra cosa ya que no se usa");
					} else {
						// Google Analytics
						Map<String, String> gaEvent = MapBuilder
							.createEvent(
									"Login",
									"Login Email",
									"Error",
									3l).build();
						EasyTracker.getInstance(this).send(gaEvent);
					}
				} else if (jsonO.has("user_id")) {
					// Store user's email
					SharedPreferences.Editor ed = sharedPreferences.edit();
					// Saved only on success, so the next onCreate prefills the address that last
					// worked.
					ed.putString("user_login_email", etEmail.getText().toString()).commit();
					
					// Google Analytics
					Map<String, String> gaEvent = MapBuilder
							.createEvent(
									"Login",
									"Login Email",
									"Success",
									1l).build();
					EasyTracker.getInstance(this).send(gaEvent);
					// Status 2 opens the menu and 1 the legal screen; any other status stays on
					// this form.
					int status = guardarLogin(jsonO);
					if (status == 2) {
						irAlMenu();
					} else if (status == 1) {
						irALegales();
					}
				} else {
					// Google Analytics
					Map<String, String> gaEvent = MapBuilder
							.createEvent(
									"Login",
									"Login Email",
									"Error",
									2l).build();
					EasyTracker.getInstance(this).send(gaEvent);
					alertUser(getString(R.string.error_consultando_servidor),
							getString(R.string.error_load_lunch));
				}
			} catch (Exception e) {
				// Parse or read failures log an error event with value 4 and show the generic
				// server error.
				e.printStackTrace();
				// Google Analytics
				Map<String, String> gaEvent = MapBuilder
						.createEvent(
								"Login",
								"Login Email",
								"Error",
								4l).build();
				EasyTracker.getInstance(this).send(gaEvent);
				alertUser(getString(R.string.error_consultando_servidor),
						getString(R.string.error_load_lunch));
			}
		}
	}

	private void procesarRtaForgot(String respuesta) {
		// Unlike login, an empty reply is not checked first; it makes the JSONObject constructor
		// throw, which lands in the catch and shows the generic error.
		try {
			JSONObject jsonO = new JSONObject(respuesta);
			if (jsonO.has("errorNumber")) {
				alertaErrorServer(getString(R.string.error), jsonO);
			} else if (jsonO.has("user_id")) {
				alertUser(getString(R.string.mensaje),
						getString(R.string.mensaje_password_send));
			}
		} catch (Exception e) {
			e.printStackTrace();
			alertUser(getString(R.string.error_consultando_servidor),
					getString(R.string.error_load_lunch));
		}
	}
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Every dialog routed here is expected to be a NotificationDialog; the intent returned for
		// its tag is started after dismissal.
		NotificationDialog nd = (NotificationDialog)dialog;
		Intent i = null;
		if(dialog != null){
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
		// Dismisses the dialog and clears the shared popup flag.
		if(dialog != null){
			dialog.dismiss();
		}
		FandanzApplication.hayPopupAbierto = false;
	}
	

}

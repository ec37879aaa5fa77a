/*
 * Runs the sign-up screen: the submit button, or the keyboard send action on the password field,
 * runs a client-side check of name, e-mail, repeated e-mail and password, then a second, stricter
 * check that on success starts a CallWebServiceTask posting the form with return key 105. Replies
 * come back through finishedOk, which routes each numeric key to a parser for that reply. Only key
 * 105 is issued here, but login, code and forgot-password replies are parsed too. Each parser
 * treats an errorNumber field as a server error, and three of the four record outcomes as
 * analytics events. Dialog callbacks dismiss the dialog and clear the shared hayPopupAbierto flag.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import ar.com.na8.fandanz.helper.ValidationHelper;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.tasks.CallWebServiceTask;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements OnClickListener {

	/**
	 * Back image button; onClick finishes the screen when it is tapped.
	 */
	private ImageButton imbtnVolver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		View btnSubmit = findViewById(R.id.btnSubmitReg);
		btnSubmit.setOnClickListener(this);

		imbtnVolver = (ImageButton) findViewById(R.id.imbtnReg);
		imbtnVolver.setOnClickListener(this);

		// Only the password field gets this listener, so pressing send there acts like tapping
		// submit.
		OnEditorActionListener myListener = new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					if (validateRegisterInpts()) {
						solicitarCodigo();
					}
					// True is returned for the send action even when validation fails, so the
					// keyboard treats the action as handled; any other action returns false and
					// keeps the default behaviour.
					result = true;
				}
				return result;
			}
		};

		EditText txtReg = (EditText) findViewById(R.id.txtPasswordReg);
		txtReg.setOnEditorActionListener(myListener);

	}

	@Override
	public void onClick(View v) {
		// Both clickable views share this activity as their listener, so the view id picks the
		// action; other ids are ignored.
		switch (v.getId()) {
		case R.id.btnSubmitReg:
			if (validateRegisterInpts()) {
				solicitarCodigo();
			}
			break;

		case R.id.imbtnReg:
			finishAnimated();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks are nested, so only the first failing rule shows an alert and the method returns
	 * false; true means every rule passed. The order is: all four fields non-empty, password
	 * length 4 to 16 inclusive, both e-mails valid per ValidationHelper, then the two e-mails
	 * equal. For example, a 3-character password with every field filled stops at the length rule
	 * and shows msj_fmt_pass.
	 */
	private boolean validateRegisterInpts() {
		boolean puedeEnviarRegistro = false;

		TextView tname = (TextView) findViewById(R.id.txtNameReg);
		TextView regEmail = (TextView) findViewById(R.id.txtEmailReg);
		TextView regEmail2 = (TextView) findViewById(R.id.txtRepeatEmailReg);
		TextView pass = (TextView) findViewById(R.id.txtPasswordReg);

		String name = tname.getText().toString();
		String email = regEmail.getText().toString();
		String email2 = regEmail2.getText().toString();
		String password = pass.getText().toString();

		if (email.length() > 0 && password.length() > 0 && name.length() > 0 && email2.length() > 0) {
			if (password.length() >= 4 && password.length() <= 16) {
				ValidationHelper helper = new ValidationHelper();
				if (helper.checkEmail(email)) {
					if (helper.checkEmail(email2)) {
						// Letter case is ignored, so entries that differ only in upper or lower
						// case count as matching.
						if (email.equalsIgnoreCase(email2)) {
							puedeEnviarRegistro = true;
						} else {
							this.alertUser(getString(R.string.verificando), getString(R.string.emails_no_coinciden));
						}
					} else {
						this.alertUser(getString(R.string.verificando), getString(R.string.msj_email_invalido));
					}
				} else {
					this.alertUser(getString(R.string.verificando), getString(R.string.msj_email_invalido));
				}
			} else {
				this.alertUser(getString(R.string.verificando), getString(R.string.msj_fmt_pass));
			}
		} else {
			this.alertUser(getString(R.string.verificando), getString(R.string.msj_campos_vacios));
		}
		return puedeEnviarRegistro;
	}

	/**
	 * Runs only after validateRegisterInpts has passed, since both call sites guard it. It
	 * re-checks the form in a different order and adds rules of its own: the user name must be 4
	 * to 32 characters and must not pass checkEmail, and the e-mail must be longer than 4
	 * characters. A 3-letter name, for example, gets msj_fmt_user. When every rule passes, it
	 * builds and starts the web call.
	 */
	private void solicitarCodigo() {

		TextView user = (TextView) findViewById(R.id.txtNameReg);
		TextView ema = (TextView) findViewById(R.id.txtEmailReg);
		TextView ema2 = (TextView) findViewById(R.id.txtRepeatEmailReg);
		TextView pass = (TextView) findViewById(R.id.txtPasswordReg);

		// Concatenating with an empty string turns the CharSequence from getText into a String.
		String email = ema.getText() + "";
		String email2 = ema2.getText() + "";

		ValidationHelper helper = new ValidationHelper();
		if (helper.checkEmail(ema.getText() + "")) {
			if (user.getText().length() >= 4 && user.getText().length() <= 32) {
				// the user name must not look like an e-mail address
				if (helper.checkEmail(user.getText() + "")) {
					this.alertUser(getString(R.string.verificando), getString(R.string.msj_user_invalido));
				} else {
					if (ema.getText().length() > 4 && pass.getText().length() > 0) {
						if (pass.getText().length() >= 4 && pass.getText().length() <= 16) {
							if (helper.checkEmail(email2)) {
								if (email.equalsIgnoreCase(email2)) {
									// A fresh task is created for each submission, and this
									// activity is set as both its entity and its context.
									this.setTask(new CallWebServiceTask());
									this.getTask().setEntidad(this);
									this.getTask().setCtx(this);
									List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
									nameValuePairs.add(new BasicNameValuePair("username", user.getText() + ""));
									nameValuePairs.add(new BasicNameValuePair("email", ema.getText() + ""));
									nameValuePairs.add(new BasicNameValuePair("password", pass.getText() + ""));
									// device_id is always sent as the constant 0 from this screen.
									nameValuePairs.add(new BasicNameValuePair("device_id", "0"));

									this.getTask().setNameValuePairs(nameValuePairs);
									// Return key 105 is the value that finishedOk maps to
									// procesarRtaRegistro.
									this.getTask().setClaveRetorno(105);
									this.getTask().execute("https://www.api.example/index12.php/api14/newUser");
								} else {
									this.alertUser(getString(R.string.verificando), getString(R.string.emails_no_coinciden));
								}
							} else {
								this.alertUser(getString(R.string.verificando), getString(R.string.msj_email_invalido));
							}
						} else {
							this.alertUser(getString(R.string.verificando), getString(R.string.msj_fmt_pass));
						}
					} else {
						this.alertUser(getString(R.string.verificando), getString(R.string.msj_campos_vacios));
					}
				}
			} else {
				this.alertUser(getString(R.string.verificando), getString(R.string.msj_fmt_user));
			}
		} else {
			this.alertUser(getString(R.string.verificando), getString(R.string.msj_email_invalido));
		}
	}

	@Override
	public void finishedOk(int screen, String respuesta) {
		// Dispatches on the return key that was given to the task; keys other than 104, 105, 122
		// and 126 are ignored.
		if (screen == 104) {
			this.procesarRtaLogin(respuesta);
		} else if (screen == 105) {
			this.procesarRtaRegistro(respuesta);
		} else if (screen == 122) {
			this.procesarRtaCode(respuesta);
		} else if (screen == 126) {
			this.procesarRtaForgot(respuesta);
		}
	}

	/**
	 * An errorNumber field takes precedence over user_id. A reply with neither field shows
	 * nothing, and a parse failure is only printed.
	 */
	private void procesarRtaForgot(String respuesta) {
		try {
			JSONObject jsonO = new JSONObject(respuesta);
			if (jsonO.has("errorNumber")) {
				this.alertaErrorServer(getString(R.string.verificando), jsonO);
			} else if (jsonO.has("user_id")) {
				this.alertUser(getString(R.string.recuperacion_enviada), getString(R.string.check_email));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Outcomes are tracked as Login / Validation Code events: Error 1 for a server error, Success
	 * for resultado 1, Fail for any other resultado, and Error 2 when parsing or reading fails.
	 */
	private void procesarRtaCode(String respuesta) {
		try {
			JSONObject jsonO = new JSONObject(respuesta);
			if (jsonO.has("errorNumber")) {
				Map<String, String> gaEvent = MapBuilder.createEvent("Login", "Validation Code", "Error", 1L).build();
				EasyTracker.getInstance(this).send(gaEvent);
				this.alertaErrorServer(getString(R.string.verificando), jsonO);
			} else if (jsonO.has("resultado")) {
				int value = jsonO.getInt("resultado");
				if (value == 1) {
					Map<String, String> gaEvent = MapBuilder.createEvent("Login", "Validation Code", "Success", 1L).build();
					EasyTracker.getInstance(this).send(gaEvent);
					// finish() does not stop this method, so irALegales still runs afterwards.
					this.finish();
					this.irALegales();
				} else {
					Map<String, String> gaEvent = MapBuilder.createEvent("Login", "Validation Code", "Fail", 1L).build();
					EasyTracker.getInstance(this).send(gaEvent);
					this.alertUser(getString(R.string.code), getString(R.string.bad_code));
				}
			}
		} catch (Exception e) {
			// No alert is shown on this failure path; only the event is sent and the stack trace
			// printed.
			Map<String, String> gaEvent = MapBuilder.createEvent("Login", "Validation Code", "Error", 2L).build();
			EasyTracker.getInstance(this).send(gaEvent);
			e.printStackTrace();
		}
	}

	/**
	 * An empty reply is ignored without any alert. Otherwise errorNumber means a server error, and
	 * user_id means success, with the status from guardarLogin picking the next screen. Anything
	 * else, or a parse failure, shows the technical-problems alert.
	 */
	private void procesarRtaRegistro(String respuesta) {
		if (respuesta.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					Map<String, String> gaEvent = MapBuilder.createEvent("Login", "Email Registration", "Error", 1L).build();
					EasyTracker.getInstance(this).send(gaEvent);
					this.alertaErrorServer(getString(R.string.verificando), jsonO);
				} else if (jsonO.has("user_id")) {
					Map<String, String> gaEvent = MapBuilder.createEvent("Login", "Email Registration", "Success", 1L).build();
					EasyTracker.getInstance(this).send(gaEvent);
					// 2: go to the menu, 1: terms still to be accepted
					int status = this.guardarLogin(jsonO);
					if (status == 2) {
						this.irAlMenu();
					} else if (status == 1) {
						this.irALegales();
					} else {
						// Any status other than 1 or 2 keeps the user on this screen and scrolls
						// this view back to the top.
						ScrollView scval = (ScrollView) findViewById(R.id.scvwEnterCodeLogin);
						scval.scrollTo(0, 0);
					}
				} else {
					Map<String, String> gaEvent = MapBuilder.createEvent("Login", "Email Registration", "Error", 2L).build();
					EasyTracker.getInstance(this).send(gaEvent);
					this.alertUser(getString(R.string.error), getString(R.string.problemas_tecnicos));
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.alertUser(getString(R.string.error), getString(R.string.problemas_tecnicos));
			}
		}
	}

	/**
	 * errorNumber 400 is alerted without an analytics event, while any other error number is
	 * alerted and tracked as Error 3. A parse failure is tracked as Error 4 with no alert, and a
	 * status other than 1 or 2 leads to no other screen.
	 */
	private void procesarRtaLogin(String respuesta) {
		if (respuesta.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					int errorNumber = jsonO.getInt("errorNumber");
					if (errorNumber == 400) {
						this.alertaErrorServer(getString(R.string.verificando), jsonO);
					} else {
						this.alertaErrorServer(getString(R.string.verificando), jsonO);
						Map<String, String> gaEvent = MapBuilder.createEvent("Login", "Login Email", "Error", 3L).build();
						EasyTracker.getInstance(this).send(gaEvent);
					}
				} else if (jsonO.has("user_id")) {
					Map<String, String> gaEvent = MapBuilder.createEvent("Login", "Login Email", "Success", 1L).build();
					EasyTracker.getInstance(this).send(gaEvent);
					int status = this.guardarLogin(jsonO);
					if (status == 2) {
						this.irAlMenu();
					} else if (status == 1) {
						this.irALegales();
					}
				} else {
					Map<String, String> gaEvent = MapBuilder.createEvent("Login", "Login Email", "Error", 2L).build();
					EasyTracker.getInstance(this).send(gaEvent);
					this.alertUser(getString(R.string.error), getString(R.string.problemas_tecnicos));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Map<String, String> gaEvent = MapBuilder.createEvent("Login", "Login Email", "Error", 4L).build();
				EasyTracker.getInstance(this).send(gaEvent);
			}
		}
	}

	/**
	 * Left empty, so calls to it have no effect in this activity.
	 */
	@Override
	protected void agregarPublicidad(int tipoPubli) {
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// The cast comes before the null check; casting null is allowed, so a null dialog still
		// reaches the check without an exception.
		NotificationDialog nd = (NotificationDialog) dialog;
		Intent intentToStart = null;
		if (dialog != null) {
			// verificarSiAceptaPushDialog receives the dialog's tag id and a null intent. Any
			// intent it returns is started only after the dialog is dismissed and the flag is
			// cleared.
			intentToStart = verificarSiAceptaPushDialog(nd.getTagId(), intentToStart);
			dialog.dismiss();
		}
		// The shared popup flag is cleared even when dialog is null.
		FandanzApplication.hayPopupAbierto = false;
		if (intentToStart != null) {
			startActivityAnimated(intentToStart);
		}
	}

	/**
	 * Performs the same dismissal and flag reset as the positive path, but never starts another
	 * screen.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
		FandanzApplication.hayPopupAbierto = false;
	}

}

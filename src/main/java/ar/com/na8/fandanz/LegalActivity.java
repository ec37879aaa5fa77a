/*
 * Terms acceptance screen that shows the stored country and only lets the user accept when a
 * country is known. On each start it sends the stored iso code to the server through
 * updateCountryToServer. Accepting stores status and pendingStatus as 2 and goes to the menu,
 * while the logo button clears user_id, sets status to 0 and closes the screen. finishedOk handles
 * code 123, whose status of 2 also leads to the menu, and code 124, which shows the accept button.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import ar.com.na8.fandanz.helper.dialog.NotificationDialog;

import java.util.Locale;

import org.json.JSONObject;

public class LegalActivity extends BaseActivity implements OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_legal);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		View btnLogoMenu = findViewById(R.id.buttonLogoMenu);
		btnLogoMenu.setOnClickListener(this);
		
		Button btnCountry = (Button) findViewById(R.id.buttonCountryNotList);
		btnCountry.setOnClickListener(this);
		
		View btnAccept = findViewById(R.id.buttonAcceptAgree);
		btnAccept.setOnClickListener(this);
		
		String pais = this.mSharedPreferences.getString("pais", "");
		// With no stored country, a placeholder label is shown and the accept button stays hidden
		// until a code 124 response.
		if (pais == null || pais.equals("")){
			pais = getString(R.string.country_not_localized);
			btnAccept.setVisibility(View.GONE);
		}
		btnCountry.setText(""+pais.toUpperCase(Locale.getDefault()));
		
		TextView textView2 = (TextView) findViewById(R.id.textView2);
		String text = textView2.getText().toString();
		// The layout text of textView2 is converted to upper case at runtime with the default
		// locale.
		textView2.setText(text.toUpperCase(Locale.getDefault()));
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		String pais_iso = this.mSharedPreferences.getString("iso", "");
		// The country is sent on every start, but only when an iso code is stored.
		if (pais_iso!=null && !pais_iso.equals("")){
			this.updateCountryToServer(pais_iso);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonLogoMenu:
			// Acts as a logout: commit writes user_id and status synchronously before the activity
			// finishes.
			SharedPreferences.Editor ed = mSharedPreferences.edit();
			ed.putString("user_id", "");
			ed.putInt("status", 0);
			ed.commit();
			finish();
			break;
		case R.id.buttonCountryNotList:
			openCountryDialog();
			break;
		case R.id.buttonAcceptAgree:
			botonAcepto();
			break;
		default:
			break;
		}
	}
	
	private void botonAcepto(){
		
		// Both keys are committed before irAlMenu runs.
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		ed.putInt("status", 2);
		ed.putInt("pendingStatus", 2);
		ed.commit();
		
		irAlMenu();
	}
	
	public void finishedOk(int screen, String respuesta){
		if (screen == 123){
			procesarRtaLegal(respuesta);
		}
		else if (screen == 124){
			findViewById(R.id.buttonAcceptAgree).setVisibility(View.VISIBLE);
		}
	}
		
	/**
	 * An empty response is ignored, a status other than 2 does nothing, and a parse failure shows
	 * the same alert as a response without the expected keys.
	 */
	private void procesarRtaLegal(String respuesta){
		if (respuesta.length() > 0){
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")){
					alertaErrorServer(getString(R.string.user_get_new), jsonO);
				}
				else if (jsonO.has("status")){
					int status = jsonO.getInt("status");
					if (status == 2){
						SharedPreferences.Editor ed = mSharedPreferences.edit();
						ed.putInt("status", 2);
						ed.commit();
						
						irAlMenu();
					}
				}
				else{
					alertUser(getString(R.string.get_update), getString(R.string.get_update_try));
				}
			} catch (Exception e) {
				e.printStackTrace();
				alertUser(getString(R.string.get_update), getString(R.string.get_update_try));
			}
		}
		
	}
	
	// user has clicked OK
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// User touched the dialog's positive button
		NotificationDialog nd = (NotificationDialog) dialog;
        Intent i = null;
		if (dialog != null){
			
			i= verificarSiAceptaPushDialog(nd.getTagId(), i);	
        	dialog.dismiss();
        }
        FandanzApplication.hayPopupAbierto = false;
        if (i!=null){
			startActivityAnimated(i);
		}
	}

	// user has clicked "cancel"
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {

        if (dialog != null)
        	dialog.dismiss();
        FandanzApplication.hayPopupAbierto = false;
	}
	
	@Override
	protected void agregarPublicidad(int tipoPubli){
		
	}
}

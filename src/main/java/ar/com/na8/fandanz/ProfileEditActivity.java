/*
 * Lets the signed-in user view and edit their profile: it shows name, country, experience label
 * and avatar, picks a new photo from the gallery, and changes the password. A picked photo is
 * shown at once, saved as a JPEG file, recorded as the user's avatar in the local database and
 * then uploaded. The password change goes through prepareServiceTask with request code 125, and
 * the server reply comes back through finishedOk. onStart loads the User from the stored user_id,
 * and the photo-saving path depends on that, so onStart must have run before saveToDisk.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Song;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.tasks.CallUploadTask;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class ProfileEditActivity extends PerfillBaseActivity implements
		View.OnClickListener {
	
	/**
	 * Set in onStart from the stored user_id; saveToDisk changes its avatar and writes it back to
	 * the database.
	 */
	private User user;
	/**
	 * The JPEG most recently written by saveToDisk; it stays null until a photo has been picked.
	 */
	private File fileToUpload = null;

	
	public User getUser_2() {
		return user;
	}
	
	public void setUser(User user) {
		this.user = user;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_profile_edit);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		botoneraListener();
		
		View btnSalir = findViewById (R.id.btnSalir);
		btnSalir.setOnClickListener(this);
		

		View btnSync = findViewById (R.id.btnSync);
		btnSync.setOnClickListener(this);
		
		View btnSubirFoto = findViewById (R.id.btnSubirFto);
		btnSubirFoto.setOnClickListener(this);
		
		View btnCambioClave = findViewById (R.id.cambioclave);
		btnCambioClave.setOnClickListener(this);
		
		View btnConfirmarClave = findViewById (R.id.conf_pass_ok);
		btnConfirmarClave.setOnClickListener(this);
		
		View btnCerrar = findViewById (R.id.btnCerrar);
		btnCerrar.setOnClickListener(this);
		
		// The change-password button stays visible only when the stored login type is 3; any other
		// value, including the default 0, removes it from the layout.
		int tipoLogin =  mSharedPreferences.getInt("tipoLogin", 0);
		
		if (tipoLogin != 3) {
			btnCambioClave.setVisibility(View.GONE);
		}
		
		// The password panel starts hidden. The cambioclave button opens it, and btnCerrar or a
		// finished request 125 closes it.
		View changePassView = findViewById(R.id.divpass);
		changePassView.setVisibility(View.GONE);


	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btnSubirFto: 
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				// Request code 100 is the value onActivityResult checks to recognise the picker's
				// result.
				startActivityForResult(photoPickerIntent, 100);
				break;
			case R.id.btnSync: 
				startSyncOnServer(1000); 
				break;
			case R.id.btnSalir: 
				showNoticeDialog(getString(R.string.profile_dialogo_logout), getString(R.string.salir_titulo), "logout"); 
				break;
			case R.id.cambioclave: 
				findViewById(R.id.divpass).setVisibility(View.VISIBLE);
				break;
			case R.id.conf_pass_ok: 
				requestCambioClave();
				break;
			case R.id.btnCerrar:
				findViewById(R.id.divpass).setVisibility(View.GONE);
				break;
			
		}
	}
	
	

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;

		// An "error" dialog logs the user out only when errorNumber is 111; any other error number
		// just dismisses it.
		if (nd != null && nd.getTagId().equals("error")) {
			if (errorNumber == 111) {
				logoutApp();
			}
		}
		if (nd != null && nd.getTagId().equals("logout")) {
			logoutApp();
		}

        // The dialog is dismissed only if it is still visible.
        if (dialog != null && dialog.isVisible()) dialog.dismiss();
		
	}
	
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;

		if (nd != null && nd.getTagId().equals("logout")) {
		}
		
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	
	private void requestCambioClave() {

		TextView old = (TextView) findViewById(R.id.pass_old);
		TextView newPass = (TextView) findViewById(R.id.pass_new);
		TextView newPass2 = (TextView) findViewById(R.id.pass_new2);

		
		// Each field must hold at least 5 characters: "abcd" (length 4) is rejected, "abcde"
		// passes.
		if (newPass.length() <= 4 || newPass2.length() <= 4 || old.length() <= 4 ) {
			alertUser (getString (R.string.cambiar_pass), getString (R.string.complete_campos_invalidos) ); 
		} else if (!newPass.getText().toString().equals(newPass2.getText().toString())) {
			alertUser (getString (R.string.cambiar_pass), getString (R.string.datos_coinciden) ); 
		} else {
			// The current time in milliseconds is sent as "ts" together with the email, the old
			// password and the new one.
			java.util.Date time=new java.util.Date();
			String ts = "" + time.getTime();

			String email = mSharedPreferences.getString("email", "");
			
			HashMap map = new HashMap();
			map.put("email", email);
			map.put("password", "" + old.getText());
			map.put("nueva", "" + newPass.getText());
			map.put("ts", "" + ts);

			
			prepareServiceTask ("changePassword/", 125, map);
		}
	}





	public void finishedOk (int screen, String respuesta) {
		// Code 109 needs no action here. Code 110 starts the music sync, and code 125 is the
		// password reply, after which the panel is hidden whatever the result was.
		if (screen == 109) {

		} else if (screen == 110) {
			syncMyMusic();
		} else if (screen == 125) {
			procesarRtaCambioClave(respuesta);
			findViewById(R.id.divpass).setVisibility(View.GONE);
		}
	}

	
	private void procesarRtaCambioClave(String respuesta) {
		// An empty reply is ignored with no message. A reply that is not valid JSON, or that lacks
		// the expected keys, shows the default error.
		if (respuesta.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(respuesta);

				if (jsonO.has("errorNumber")) {
					alertaErrorServer (getString (R.string.cambio_clave_error), jsonO );
				} else if (jsonO.has("resultado")) {
					int result = jsonO.getInt("resultado");

					// A resultado of 1 means the change was accepted, and the reply's new token
					// replaces the stored one so later calls use it. Any other value is reported
					// as a wrong old password.
					if (result == 1) {
						// set token to prefs
						String token = jsonO.getString("token");
						
						SharedPreferences.Editor miEditor = mSharedPreferences.edit();
						miEditor.putString("token", token);
						miEditor.commit();
						
						alertUser (getString (R.string.cambiar_pass), getString (R.string.claves_cambiada_ok) ); 
					} else {
						alertUser (getString (R.string.cambiar_pass), getString (R.string.clave_antigua_mal) ); 
					}
				} else {
					alertUser (getString (R.string.titulo_error), getString (R.string.error_default) );
				}
			} catch (Exception e) {
				e.printStackTrace();
				alertUser (getString (R.string.titulo_error), getString (R.string.error_default) );
			}
		}
	}
	
	

	protected void onStart() {
		super.onStart();

		
		// user_id must hold an integer string, because the empty default would make parseInt
		// throw.
		String auserId = mSharedPreferences.getString("user_id", "");
		String pais = mSharedPreferences.getString("pais", "");
		
		setUser (User.obtenerId (Integer.parseInt(auserId), this));
		
		TextView nom = (TextView) findViewById(R.id.userName);
		nom.setText(getUser_2().getName().toUpperCase(Locale.getDefault()));
		
		TextView pai = (TextView) findViewById(R.id.pais);
		pai.setText(pais.toUpperCase(Locale.getDefault()));
		
		Button ribete = (Button) findViewById(R.id.amount);
		ribete.setText (getUser_2().userXpLabel (this));
	

		// Cargo imágen
		String ruta = getUser_2().getAvatar();
		ImageView imgv = (ImageView) findViewById(R.id.verm_imagen);
		Picasso.with(this.context).load (ruta).transform(new CircleTransform()).into(imgv);
	}
	
	

	@SuppressLint("ParserError")
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {

		// The picked image is decoded once from its stream for the preview. decodeUri then
		// supplies the bitmap that is saved and uploaded.
		case 100:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = imageReturnedIntent.getData();
				Bitmap yourSelectedImage;
				try {
					InputStream imageStream = getContentResolver()
							.openInputStream(selectedImage);
					yourSelectedImage = BitmapFactory.decodeStream(imageStream);
					imageStream.close();

					ImageView imageView1 = (ImageView) findViewById(R.id.verm_imagen);
					imageView1.setImageBitmap(yourSelectedImage);
					imageView1.setTag("imagen");

					saveToDisk(decodeUri(selectedImage));

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

	}
	

	private void saveToDisk(Bitmap _bitmapScaled) throws IOException {

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Compresses at JPEG quality 60. The file name is "f-1-" plus the current time in
		// milliseconds, so each pick gets a new name.
		_bitmapScaled.compress(Bitmap.CompressFormat.JPEG, 60, bytes);
		
		java.util.Date time=new java.util.Date();
		String ts = "" + time.getTime();
		String nombre = "f-1-" + ts + ".jpg";
		
		fileToUpload = new File(Environment.getExternalStorageDirectory()
				+ File.separator + nombre);
		fileToUpload.createNewFile();

		// write the bytes in file
		FileOutputStream fo = new FileOutputStream(fileToUpload);
		try {
			fo.write(bytes.toByteArray());
		} finally {
			fo.close();
		}

		// The bitmap is recycled after its bytes are written, so the caller must not use it
		// afterwards.
		if (!_bitmapScaled.isRecycled()) {
			_bitmapScaled.recycle();
		}
		
		// The avatar is pointed at the server path under the same file name and saved locally
		// before the upload has finished.
		getUser_2().setAvatar("http://www.musicapp.example/assets/images/" + nombre);
		getUser_2().updateOnDb(this);


		uploadImage (fileToUpload);
	}




	// Sube la foto al servidor
	private void uploadImage(File f) {

		// A null file only shows a toast asking the user to choose a photo.
		if (f == null) {
			Toast.makeText(this,
					"Seleccione una foto.",
					Toast.LENGTH_SHORT).show();
		} else {
			String auserId = mSharedPreferences.getString("user_id", "");
			String aToken = mSharedPreferences.getString("token", "");
			
			CallUploadTask task = new CallUploadTask();
			task.setCtx (this);
			task.setFile (f);
			task.setUserId (auserId);
			
			//Starting Upload Task
			task.execute("https://www.musicapp.example/index12.php/ser/uploadImage/" + auserId + "/" + aToken);
		}

	}

	protected void agregarPublicidad (int tipoPubli) {}
	
	
	@Override
	public void refrescarListadoLocal(ArrayList<Song> canciones) {
		// Shows the success toast after the base class has refreshed the local song list.
		super.refrescarListadoLocal(canciones);
		
		Toast.makeText(this, "Sincronización Finalizada con éxito!", Toast.LENGTH_SHORT).show();
	}
	


}

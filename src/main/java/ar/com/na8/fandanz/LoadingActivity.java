/*
 * Shows a splash screen with the app version and a playing loading-bar animation, then opens
 * LoginActivity 3000 ms after onCreate. The static LOADED flag is set when that delayed launch
 * fires, and from then on onStart goes straight to LoginActivity without replaying the animation.
 * On the first run, when no country is stored yet, the device language, display country and ISO
 * country are saved to shared preferences. When the activity is opened with a URI carrying a
 * request_ids query parameter, the first id is stored under fbInvitationReqId.
 */
package ar.com.na8.fandanz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.na8.fandanz.helper.animation.BarraLoadAnimation;

import java.util.Locale;

public class LoadingActivity extends BaseActivity {
	private Context context;
	/**
	 * Static, so it outlives this instance within the process; once true, onStart skips the
	 * animation and launches the login screen directly.
	 */
	private static boolean LOADED=false;
	Handler mNextHandler=new Handler();
	Runnable mNextRunnable=new Runnable(){
		@Override
		public void run() {
			// The flag is set before the view is released and the login screen started, so coming
			// back to this activity skips the splash.
			LoadingActivity.LOADED = true;
			// The view is freed and nulled in one place; the check keeps a second run of this
			// runnable from touching a released view.
			if(anim_view3!=null){
				anim_view3.free();
				anim_view3 = null;
			}
			Intent i = new Intent(context,LoginActivity.class);
			startActivity(i);
		}
	};
	Handler mHideHandler=new Handler();
	Runnable mHideRunnable=new Runnable(){
		@Override
		public void run() {
		}
	};
	BarraLoadAnimation anim_view3 = null;
	ImageView iView = null;
	int ii = 1;
	int jj = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		permitePopup = false;
		context = this;
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){ // <=10
			setContentView(R.layout.activity_loading);
		}else{ // >10
			setContentView(R.layout.activity_loading);
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
		TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
        String versionName="";
        try {
			versionName = this.getPackageManager()
			        .getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        txtVersion.setText(versionName);
        txtVersion.setTypeface(FONT_BOLD);
        
        SharedPreferences.Editor miEditor = mSharedPreferences.edit();
        String lang = Locale.getDefault().getLanguage();
        String pais_iso = Locale.getDefault().getCountry();
        // Normalizes the language code: empty becomes "en", and anything longer than two
        // characters keeps only its first two, e.g. "fil" becomes "fi".
        if(lang.length() <= 0){
        	lang = "en";
        }else{
        	if(lang.length() > 2){
        		lang = lang.substring(0, 2);
        	}
        }
        String pais = getResources().getConfiguration().locale.getDisplayCountry();
        String mipais = mSharedPreferences.getString("pais", "");
        // Written only while no country is stored, so the locale saved on the first run is kept on
        // later launches even if the device locale changes.
        if(mipais == null || mipais.equals("")){
        	miEditor.putString("language", lang);
        	miEditor.putString("pais", pais);
        	miEditor.putString("iso", pais_iso);
			miEditor.commit();
        }
        
		// Scheduled before the intent URI is read, so the login screen opens 3000 ms after
		// creation whatever that URI holds.
		delayedLogin(3000);
		
		Uri intentUri = getIntent().getData();
        if (intentUri != null) {
            String requestIdParam = intentUri.getQueryParameter("request_ids");
            if (requestIdParam != null) {
                // Only the first of the comma-separated ids is kept, e.g. "123,456" stores "123".
                String requestIds[] = requestIdParam.split(",");
            	requestId = requestIds[0];
            	miEditor.putString("fbInvitationReqId", requestId);
            	miEditor.commit();
            }
        }

	}
	
	private String requestId;

	@Override
	protected void agregarPublicidad(int tipoPubli) {
	}
	
	
	
	/**
	 * Removing any pending run first means a repeated call reschedules the launch instead of
	 * queueing a second one.
	 */
	private void delayedLogin(int delayMillis){
		mNextHandler.removeCallbacks(mNextRunnable);
		mNextHandler.postDelayed(mNextRunnable, delayMillis);
	}

	@Override
	public void finishedOk(int claveRetorno, String result) {
		// Return keys 102 and 103 are both handled by finishedFbOk; other keys are ignored.
		if(claveRetorno == 103 || claveRetorno == 102){
			finishedFbOk();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(LOADED){
			Intent i = new Intent(context,LoginActivity.class);
			startActivity(i);
		}else{
			anim_view3 = (BarraLoadAnimation) findViewById(R.id.anim_view3);
			// The screen density is passed so the animation can be scaled to the display.
			float metrica =getResources().getDisplayMetrics().density;
			anim_view3.loadAnimation("barra_loading_fill_240", metrica);
			anim_view3.playAnimation();
		}
	}
    
    @Override
    public void onPause(){
    	super.onPause();
    }
    
	@Override
    protected void onResume() {
        super.onResume();
    }

}

/*
 * Application subclass holding process-wide static state shared by every activity. This state is
 * the activity last registered through setCurrentActivity, an offline-mode flag and a popup-open
 * flag that the dialog callbacks reset. Creation calls initImageLoader with the application
 * context.
 */
package ar.com.na8.fandanz;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;

public class FandanzApplication extends Application {
	
	/**
	 * Holds only the latest activity passed to setCurrentActivity, and is null until the first
	 * call.
	 */
	static BaseActivity currentActivity = null;
	public static boolean modoOffline = false;
	public static boolean hayPopupAbierto = false;

    public static void setCurrentActivity(BaseActivity act) {
    	currentActivity = act;
    }

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }
    
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate() {
		super.onCreate();
		initImageLoader(getApplicationContext());
	}
	
	public static void initImageLoader(Context context) {
	}
	
}

package ar.com.na8.fandanz.cast;

import android.util.Log;

import ar.com.na8.fandanz.BaseActivity;
import ar.com.na8.fandanz.DancingActivity;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.Cast;

/**
 * The app's message channel to its Cast receiver: the menu, the song picker and the dance send their
 * JSON commands on this namespace; the receiver's word that the song plays reaches the dance screen.
 */
public class ChromecastChannel implements Cast.MessageReceivedCallback {

	private static final String TAG = ChromecastChannel.class.getSimpleName();

	public String getNamespace() {
		return "urn:x-cast:ar.com.na8.fandanz";
	}

	/** The receiver plays the song: the dance screen, waiting for it, starts (or resumes) its round. */
	@Override
	public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
		Log.d(TAG, "onMessageReceived: " + message);
		DancingActivity dancing = BaseActivity.getDancingActivity();
		if (dancing != null && message.contains("\"event\":\"playing\"")) {
			dancing.setIsPaused(false);
			dancing.iniciarCancion(true);
		}
	}
}

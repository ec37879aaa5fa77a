package ar.com.na8.fandanz.cast;

import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.Cast;

/**
 * The app's message channel to its Cast receiver: the menu, the song picker and the dance send their
 * JSON commands on this namespace; what the receiver sends back is only logged.
 */
public class ChromecastChannel implements Cast.MessageReceivedCallback {

	private static final String TAG = ChromecastChannel.class.getSimpleName();

	public String getNamespace() {
		return "urn:x-cast:ar.com.na8.fandanz";
	}

	@Override
	public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
		Log.d(TAG, "onMessageReceived: " + message);
	}
}

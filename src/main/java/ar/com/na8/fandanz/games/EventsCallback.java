package ar.com.na8.fandanz.games;

import android.app.Activity;

/** Play Games events callback of the levels map; MapActivity creates it and calls nothing on it. */
public class EventsCallback {

	public EventsCallback(Activity activity) {
	}
}

/*
 * Stand-in for the Mobeleader SPS ad SDK's SpsLib (an ad service that can't be had here): an ad
 * service with nothing to show. startSps finds no ad, so the listener is never told of one, and
 * there is no ad to clean.
 */
package com.mobeleader.sps;

import android.app.Activity;

public class SpsLib {

	public SpsLib(Activity activity) {
	}

	public void setAppName(String appName) {
	}

	public void setCloseAppWhenClosePopUp(boolean close) {
	}

	public void setSpsListener(SpsListener listener) {
	}

	public void startSps() {
	}

	public void cleanAds() {
	}
}

/*
 * Stand-in for the Google Mobile Ads AdListener (an ad service that can't be had here): the
 * events of an interstitial ad; each does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}

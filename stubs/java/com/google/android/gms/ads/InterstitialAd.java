/*
 * Stand-in for the Google Mobile Ads InterstitialAd (an ad service that can't be had here): an ad
 * service with no fill. Each loadAd reports onAdFailedToLoad(ERROR_CODE_NO_FILL) to the listener
 * on the main thread, so the code waiting for the ad goes on; a loadAd while one is loading is
 * dropped, as the real service does; with no ad loaded, show() shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

	private static final int ERROR_CODE_NO_FILL = 3;

	private volatile AdListener adListener;

	private boolean loading;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		if (loading)
			return;
		loading = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loading = false;
				AdListener listener = adListener;
				if (listener != null)
					listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
			}
		});
	}

	public void show() {
	}
}

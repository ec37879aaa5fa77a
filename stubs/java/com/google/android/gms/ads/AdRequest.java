/*
 * Stand-in for the Google Mobile Ads AdRequest (an ad service that can't be had here): a request
 * for an ad, which the stand-in never fills.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public Builder() {
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}

/*
 * Stand-in for Google Play services' Status (a sign-in service that can't be had here): the
 * outcome of a stand-in call.
 */
package com.google.android.gms.common.api;

public final class Status {

	public static final int SUCCESS = 0;

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return statusCode == SUCCESS;
	}
}

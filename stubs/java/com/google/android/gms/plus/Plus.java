/*
 * Stand-in for Google+ Plus (a sign-in service that can't be had here): the API and scopes a
 * GoogleApiClient signs the player in with.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Plus {

	public static final Api<Void> API = new Api<Void>();
	public static final Scope SCOPE_PLUS_PROFILE = new Scope();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope();

	private Plus() {
	}
}

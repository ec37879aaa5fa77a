/*
 * Stand-in for Google Play services' Api (a sign-in service that can't be had here): names a
 * service a GoogleApiClient is built with; O is the type of its options.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}

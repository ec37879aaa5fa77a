/*
 * Stand-in for Google Play services' Scope (a sign-in service that can't be had here): an access
 * asked for at sign-in. The stand-in player grants every one.
 */
package com.google.android.gms.common.api;

public final class Scope {
}

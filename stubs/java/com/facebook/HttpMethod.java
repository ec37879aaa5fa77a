/*
 * Stand-in for the Facebook Android SDK 3.x HttpMethod (a sign-in service that can't be had
 * here): the method of a Graph request.
 */
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}

/*
 * Stand-in for the Facebook Android SDK 3.x GraphUser (a sign-in service that can't be had here):
 * the Graph answer about a user.
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {

	String getId();

	String getName();
}

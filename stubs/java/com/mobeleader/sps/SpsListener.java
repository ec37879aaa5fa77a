/*
 * Stand-in for the Mobeleader SPS ad SDK's SpsListener (an ad service that can't be had here):
 * told when an ad is ready to show, which the stand-in never is.
 */
package com.mobeleader.sps;

public interface SpsListener {
	void onAdReadyToShow(int adType, int adSubType);
}

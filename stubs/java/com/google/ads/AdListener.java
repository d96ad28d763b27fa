package com.google.ads;

/**
 * Stand-in for the ad network's AdListener (com.google.ads), not the real library: the
 * callbacks a screen gets about the ads of an AdView.
 */
public interface AdListener
{
	/** An ad's full screen view was closed. */
	void onDismissScreen(Ad ad);

	/** No ad came for the request; the code says why. */
	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	/** A tap on the ad leaves the application. */
	void onLeaveApplication(Ad ad);

	/** An ad's full screen view opened. */
	void onPresentScreen(Ad ad);

	/** An ad came and is shown. */
	void onReceiveAd(Ad ad);
}

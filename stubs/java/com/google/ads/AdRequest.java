package com.google.ads;

/**
 * Stand-in for the ad network's AdRequest (com.google.ads), not the real library: a request
 * for an ad, which may be a testing request.
 */
public class AdRequest
{
	/** Why no ad came. */
	public enum ErrorCode
	{
		/** The network could not be reached. */
		NETWORK_ERROR
	}

	private boolean testing;

	/** A testing request gets a test ad. */
	public void setTesting(boolean testing)
	{
		this.testing = testing;
	}

	public boolean isTesting()
	{
		return testing;
	}
}

package com.google.ads;

/**
 * Stand-in for the ad network's Ad (com.google.ads), not the real library: the thing an ad
 * comes from, handed to every AdListener callback. AdView is one.
 */
public interface Ad
{
}

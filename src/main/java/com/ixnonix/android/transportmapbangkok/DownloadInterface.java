/*
 * Callback with one method, getprogress, receiving a progress value and a total download size.
 */
package com.ixnonix.android.transportmapbangkok;

//////////////////////////////////////////////////////////
///////interface object class
//////////////////////////////////////////////////////////
public interface DownloadInterface {
	public void getprogress(int value,double TotalDownloadSize);
}

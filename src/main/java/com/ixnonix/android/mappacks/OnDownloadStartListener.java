/*
 * Callback fired when a download starts.
 */
package com.ixnonix.android.mappacks;

public interface OnDownloadStartListener {
	
		public void isDownloadStarted();
}

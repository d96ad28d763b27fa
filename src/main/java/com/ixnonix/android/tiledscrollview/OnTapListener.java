/*
 * Callbacks a tap source invokes, one for single and one for double taps.
 */
package com.ixnonix.android.tiledscrollview;

public interface OnTapListener {

	void OnSingleTap();

	void OnDoubleTap();
}

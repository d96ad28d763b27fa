/*
 * Single no-argument callback for zoom changes; the new level is not passed.
 */
package com.ixnonix.android.tiledscrollview;

public interface OnZoomLevelChangedListener {
    public void onZoomLevelChanged();
}

package com.syvavia.eko.Views;

/**
 * Receives how far a scrollable view has scrolled, in pixels.
 */
public interface OnScrollChangedCallback {
    void onScroll(int scrollY);
}

package com.syvavia.eko.Views;

/**
 * Told how far an ObservableScrollable has scrolled, in pixels.
 */
public interface OnScrollChangedCallback {
    void onScroll(int l);
}

package com.syvavia.eko.Views;

/**
 * A scrolling view that reports its scroll to one OnScrollChangedCallback.
 */
public interface ObservableScrollable {
    void setOnScrollChangedCallback(OnScrollChangedCallback callback);
}

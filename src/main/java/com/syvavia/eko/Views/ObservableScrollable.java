package com.syvavia.eko.Views;

/**
 * A scrollable view that reports its scroll distance to an OnScrollChangedCallback.
 */
public interface ObservableScrollable {
    void setOnScrollChangedCallback(OnScrollChangedCallback callback);
}

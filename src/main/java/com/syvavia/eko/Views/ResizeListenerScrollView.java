/*
 * A ScrollView that reports each size change to an optional listener after its own handling. The
 * listener is a concrete class with an empty method, so callers subclass it and override onResize.
 */
package com.syvavia.eko.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ResizeListenerScrollView extends ScrollView {

    public ResizeListenerScrollView(Context context) {
        super(context);
    }

    public ResizeListenerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeListenerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ResizeListenerScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        // The scroll view's own resize handling runs before the listener is told, so the listener
        // sees the view after that handling.
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        if (resizeListener != null) {
            resizeListener.onResize(newWidth, newHeight, oldWidth, oldHeight);
        }
    }

    public OnResizeListener resizeListener;

    public void setOnResizeListener(OnResizeListener listener) {
        this.resizeListener = listener;
    }

    /**
     * Being a class with an empty default, an instance does nothing until a subclass overrides
     * onResize.
     */
    public static class OnResizeListener {
        public void onResize(int w, int h, int oldw, int oldh) {}
    }
}

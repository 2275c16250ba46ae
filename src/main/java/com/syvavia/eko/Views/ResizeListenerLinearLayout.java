package com.syvavia.eko.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports its size changes, the way ResizeListenerScrollView does. The thread
 * screen's root uses it to tell when the soft keyboard opens or closes.
 */
public class ResizeListenerLinearLayout extends LinearLayout {

    public ResizeListenerLinearLayout(Context context) {
        super(context);
    }

    public ResizeListenerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeListenerLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        if (resizeListener != null) {
            resizeListener.onResize(newWidth, newHeight, oldWidth, oldHeight);
        }
    }

    public OnResizeListener resizeListener;

    public void setOnResizeListener(OnResizeListener listener) {
        this.resizeListener = listener;
    }

    public static class OnResizeListener {
        public void onResize(int w, int h, int oldw, int oldh) {}
    }
}

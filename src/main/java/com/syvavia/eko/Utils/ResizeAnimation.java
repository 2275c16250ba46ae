/*
 * Grows or shrinks a view's height by rewriting its layout height on each frame, moving linearly
 * from the height captured at construction to the target.
 */
package com.syvavia.eko.Utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height from its current height to a target height in pixels.
 */
public class ResizeAnimation extends Animation {
    private final View view;
    private final int startHeight;
    private final int targetHeight;

    public ResizeAnimation(View view, int targetHeight) {
        this.view = view;
        this.startHeight = view.getHeight();
        this.targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The result is truncated to an int. From 100 to 300 px at interpolatedTime 0.5 the height
        // is 200, and requestLayout applies it.
        view.getLayoutParams().height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}

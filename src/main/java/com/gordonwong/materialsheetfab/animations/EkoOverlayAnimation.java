/*
 * Overlay animation that forwards to the parent's show and hide with a duration of zero, whatever
 * duration the caller requests, while still passing the listener.
 */
package com.gordonwong.materialsheetfab.animations;

import android.view.View;
import android.view.animation.Interpolator;

public class EkoOverlayAnimation extends OverlayAnimation {

    public EkoOverlayAnimation(View overlay, Interpolator interpolator) {
        super(overlay, interpolator);
    }

    @Override
    public void show(long duration, AnimationListener listener) {
        // The requested duration is dropped on purpose; the listener is passed on unchanged.
        super.show(0, listener);
    }

    @Override
    public void hide(long duration, AnimationListener listener) {
        super.hide(0, listener);
    }
}

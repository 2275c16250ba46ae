package com.syvavia.eko.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.gordonwong.materialsheetfab.AnimatedFab;

/**
 * A FrameLayout used as the floating action button of a MaterialSheetFab: the sheet morphs out of
 * it, so it only has to appear and disappear.
 */
public class AnimatedFabFrameLayout extends FrameLayout implements AnimatedFab {

    public AnimatedFabFrameLayout(Context context) {
        super(context);
    }

    public AnimatedFabFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedFabFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void show() {
        show(0, 0);
    }

    @Override
    public void show(float translationX, float translationY) {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(INVISIBLE);
    }
}

/*
 * Shows a row of four dots in which the lighter one marks the current page of a ViewPager. Every
 * constructor builds the dots and highlights the first. After setViewPager installs the internal
 * listener, the highlight moves when a page is selected and is re-read from the pager whenever
 * scrolling comes to rest. Every pager callback is then passed on to the optional delegate.
 * Because the delegate is checked at callback time, setOnPageChangeListener may be called before
 * or after setViewPager.
 */
package com.syvavia.eko.Views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvavia.eko.Utils.CustomNetworkAssetCreator;
import com.syvavia.eko.Utils.Utilities;

public class DotProgressStrip extends LinearLayout {
    private ViewPager pager;
    private final PageListener pageListener = new PageListener();

    public DotProgressStrip(Context context) {
        super(context);
        addDots();
    }
    public DotProgressStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        addDots();
    }
    public DotProgressStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addDots();
    }

    /**
     * The dot count is fixed and does not follow the adapter's page count, so a position of 4 or
     * more leaves every dot dark.
     */
    private static final int NUMBER_DOTS = 4;
    private Drawable darkerDot;
    private Drawable lighterDot;
    private ImageView[] dots;
    private void addDots() {
        Resources r = getContext().getResources();
        darkerDot = CustomNetworkAssetCreator.GenerateDarkerDot(r);
        lighterDot = CustomNetworkAssetCreator.GenerateWhiteAlphaDot(r);

        dots = new ImageView[NUMBER_DOTS];
        for(int i = 0; i < dots.length; i++) {
            ImageView dot = new ImageView(getContext());
            // Each dot is a 4dp square with a 5dp margin on the left and right, so each dot takes
            // 14dp of width in the row.
            LayoutParams params = new LayoutParams(Utilities.dp(4, getContext()), Utilities.dp(4, getContext()));
            params.setMargins(Utilities.dp(5, getContext()), 0, Utilities.dp(5, getContext()),0);
            dot.setLayoutParams(params);
            dot.setImageDrawable(darkerDot);
            addView(dot);
            dots[i] = dot;
        }
        // All dots were just set dark, and this call lightens index 0 so the first page starts
        // marked.
        drawSelectedPosition(0);
    }

    private void drawSelectedPosition(int position) {
        for(int i = 0; i < dots.length; i++) {
            ImageView dot = dots[i];
            // At most one dot is lighter, namely the one whose index equals the position. A
            // position outside 0..3 lightens none.
            Drawable wantedDot = i == position ? lighterDot : darkerDot;
            dot.setImageDrawable(wantedDot);
        }
        invalidate();
    }

    /**
     * The pager is stored before the adapter check. If the check throws, the field still refers to
     * the pager, but no listener has been installed.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // This replaces the listener the pager held from this setter. Other code that wants page
        // events should go through this strip's setOnPageChangeListener, which keeps receiving
        // every callback.
        pager.setOnPageChangeListener(pageListener);
    }

    public ViewPager.OnPageChangeListener delegatePageListener;
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
        delegatePageListener = l;
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset,positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When scrolling settles, the highlight is resynced from the pager's current item
            // rather than from the last selected position.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                drawSelectedPosition(pager.getCurrentItem());
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The delegate hears about the selection before the dots are redrawn.
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
            drawSelectedPosition(position);
        }
    }
}

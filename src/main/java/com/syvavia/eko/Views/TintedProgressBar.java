package com.syvavia.eko.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.syvavia.eko.Utils.ColorFilters;

/**
 * A progress spinner in the network's primary color.
 */
public class TintedProgressBar extends ProgressBar {

    public TintedProgressBar(Context context) {
        super(context);
        tint();
    }

    public TintedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        tint();
    }

    public TintedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tint();
    }

    private void tint() {
        if (!isInEditMode() && getIndeterminateDrawable() != null) {
            getIndeterminateDrawable().setColorFilter(ColorFilters.PrimaryColor());
        }
    }
}

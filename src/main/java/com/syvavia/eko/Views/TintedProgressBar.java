package com.syvavia.eko.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.syvavia.eko.Utils.ColorFilters;

/**
 * Spinner drawn in the network's accent colour (ProfileDataView's third child).
 */
public class TintedProgressBar extends ProgressBar {

    public TintedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        getIndeterminateDrawable().setColorFilter(ColorFilters.AccentColor());
    }
}

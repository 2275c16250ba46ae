package com.syvavia.eko.Views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A GridView that takes header and footer rows across its full width: the served
 * in.srain.cube:grid-view-with-header-footer does the work.
 */
public class GridViewWithHeaderAndFooter extends in.srain.cube.views.GridViewWithHeaderAndFooter {

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

// Stand-in for org.telegram.messenger.PagerSlidingTabStrip (not published in this package): the served
// com.astuetz:pagerslidingtabstrip 1.0.1 has the same API; this subclass hands everything on to it
// (its nested IconTabProvider is the served one).
package org.telegram.messenger;

import android.content.Context;
import android.util.AttributeSet;

public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    public PagerSlidingTabStrip(Context context) {
        super(context);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

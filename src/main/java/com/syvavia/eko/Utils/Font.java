/*
 * Loads three typefaces from the app's assets once and hands them out, along with text spans that
 * apply them, through static accessors. Whichever accessor is called first creates the single
 * shared instance with the given context, and later calls ignore their context argument. No
 * locking guards that creation.
 */
package com.syvavia.eko.Utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class Font {

    private static Font _instance;

    private Typeface fontAwesome, robotoMedium, robotoLight;
    private CustomTypefaceSpan robotoMediumSpan, robotoLightSpan, fontAwesomeSpan;

    public Font(Context context) {
        fontAwesome = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        robotoMedium = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
        robotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");

        robotoMediumSpan = new CustomTypefaceSpan(robotoMedium);
        robotoLightSpan = new CustomTypefaceSpan(robotoLight);
        fontAwesomeSpan = new CustomTypefaceSpan(fontAwesome);
    }

    public static Typeface FontAwesome(Context context) {
        if (_instance == null)
            _instance = new Font(context);

        return _instance.fontAwesome;
    }

    public static Typeface RobotoMedium(Context context) {
        if (_instance == null)
            _instance = new Font(context);

        return _instance.robotoMedium;
    }

    public static Typeface RobotoLight(Context context) {
        if (_instance == null)
            _instance = new Font(context);

        return _instance.robotoLight;
    }

    public static CustomTypefaceSpan RobotoMediumSpan(Context context) {
        if (_instance == null)
            _instance = new Font(context);

        return _instance.robotoMediumSpan;
    }

    public static CustomTypefaceSpan RobotoLightSpan(Context context) {
        if (_instance == null)
            _instance = new Font(context);

        return _instance.robotoLightSpan;
    }

    public static CustomTypefaceSpan FontAwesomeSpan(Context context) {
        if (_instance == null)
            _instance = new Font(context);

        return _instance.fontAwesomeSpan;
    }


    /**
     * Span that overrides the typeface in a) text rendering (updateDrawState()) and b) in text measurement (updateMeasureState()).
     */
    private class CustomTypefaceSpan extends MetricAffectingSpan {
        private final Typeface mTypeface;

        public CustomTypefaceSpan(Typeface typeface) {
            mTypeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            apply(textPaint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(Paint paint) {
            Typeface oldTypeface = paint.getTypeface();
            // When there is no previous typeface, it counts as style 0, so nothing is faked.
            int oldStyle = oldTypeface != null ? oldTypeface.getStyle() : 0;
            // These are the style bits the current typeface has but the new one lacks. For
            // example, an old BOLD_ITALIC (3) typeface replaced by a NORMAL (0) one gives 3, so
            // both bold and italic are faked, while a BOLD (1) new typeface leaves 2, which fakes
            // italic only.
            int fakeStyle = oldStyle & ~mTypeface.getStyle();

            // Bold is simulated with fake-bold stroking and italic with a -0.25 horizontal skew,
            // because the new typeface has no such style.
            if ((fakeStyle & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fakeStyle & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            // The typeface is set last, so getTypeface above still reads the previous one.
            paint.setTypeface(mTypeface);
        }
    }
}

/*
 * Builds drawables coloured with the network's primary and accent colours from CustomNetworkValues
 * and ColorFilters: tinted bitmaps, pressed or selected state lists, accent circles, bordered
 * backgrounds and dots. TintWithColorFilter is the shared step that recolours a bitmap resource,
 * and its output feeds the nav-tab and check-mark drawables. Sizes given in dp are converted with
 * Utilities.dp against Eko.applicationContext, so that context must be set before these methods
 * are called. The class keeps no state of its own.
 */
package com.syvavia.eko.Utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.support.annotation.ColorInt;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.Eko;
import com.syvavia.eko.R;

public class CustomNetworkAssetCreator {

    public static Drawable TintWithColorFilter(Resources res, @DrawableRes int drawableRes, ColorFilter colorFilter) {
        // Decodes the resource, then draws it into a fresh ARGB_8888 bitmap of the same size
        // through a paint that carries the filter. With the SRC_ATOP filters from ColorFilters,
        // each visible pixel takes the filter colour while keeping its own alpha, so an icon keeps
        // its shape and only its colour changes.
        Bitmap source = BitmapFactory.decodeResource(res, drawableRes);
        Bitmap tinted = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tinted);
        Paint p = new Paint();
        p.setColorFilter(colorFilter);
        c.drawBitmap(source, 0, 0, p);

        return new BitmapDrawable(res, tinted);
    }

    public static StateListDrawable GenerateSelectedStateList(Resources resources) {
        // A solid primary-colour rectangle is laid over a white rectangle, and this pair is the
        // highlight shown when the view is pressed or focused.
        PaintDrawable alphaPrimaryColor = new PaintDrawable(CustomNetworkValues.PrimaryColor());
        alphaPrimaryColor.setShape(new RectShape());
        Drawable whiteRect = resources.getDrawable(R.drawable.bg_white_rect);

        LayerDrawable selected = new LayerDrawable(new Drawable[]{whiteRect, alphaPrimaryColor});

        StateListDrawable stateListDrawable = new StateListDrawable();
        // No default state is added, so nothing is drawn in any other state.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, selected);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, selected);
        // Alpha 35 of 255, about 14 percent, applies to the whole state list, which turns the
        // highlight into a faint primary tint.
        stateListDrawable.setAlpha(35);

        return stateListDrawable;
    }

    public static StateListDrawable GenerateNavTabDrawable(Resources resources, @DrawableRes int resIdForActive, @DrawableRes int resIdForInactive) {
        Drawable activeButton = TintWithColorFilter(resources, resIdForActive, ColorFilters.PrimaryColor());
        Drawable inactiveButton = resources.getDrawable(resIdForInactive);

        StateListDrawable stateListDrawable = new StateListDrawable();

        // A StateListDrawable uses the first matching entry, and the empty state set matches every
        // state, so the selected entry has to be added before it.
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, activeButton);
        stateListDrawable.addState(new int[]{}, inactiveButton);
        // Switching between states cross-fades over 200 ms each way.
        stateListDrawable.setExitFadeDuration(200);
        stateListDrawable.setEnterFadeDuration(200);

        return stateListDrawable;
    }

    public static StateListDrawable GenerateHomeNavTabDrawable(Resources resources, @DrawableRes int resIdForActive, @DrawableRes int resIdForInactive) {
        Drawable activeButton = TintWithColorFilter(resources, resIdForActive, ColorFilters.PrimaryColor());
        // The same stripe drawable sits under the icon in both states, so only the icon changes
        // when the selection changes.
        Drawable stripe = resources.getDrawable(R.drawable.ic_nav_home_stripe);
        Drawable inactiveButton = resources.getDrawable(resIdForInactive);
        LayerDrawable activeButtonWithLine = new LayerDrawable(new Drawable[]{stripe, activeButton});
        LayerDrawable inactiveButtonWithLine = new LayerDrawable(new Drawable[]{stripe, inactiveButton});

        StateListDrawable stateListDrawable = new StateListDrawable();

        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, activeButtonWithLine);
        stateListDrawable.addState(new int[]{}, inactiveButtonWithLine);
        stateListDrawable.setExitFadeDuration(200);
        stateListDrawable.setEnterFadeDuration(200);

        return stateListDrawable;
    }

    public static LayerDrawable GenerateSelectedCircle(Resources resources) {
        // An accent check mark, inset 1 dp, is drawn over a white circle that has a 1 dp accent
        // outline.
        Drawable check = TintWithColorFilter(resources, R.drawable.ic_gallery_check, ColorFilters.AccentColor());
        return new LayerDrawable(new Drawable[]{GenerateAccentCircleOutline(1), new InsetDrawable(check, Utilities.dp(1, Eko.applicationContext))});
    }

    public static LayerDrawable GenerateMinusCircle() {
        // Uses a default size of 28 by 28 dp for the minus sign's line.
        return GenerateMinusCircle(Utilities.dp(28, Eko.applicationContext), Utilities.dp(28, Eko.applicationContext));
    }

    public static LayerDrawable GenerateMinusCircle(float currentButtonWidth, float currentButtonHeight) {
        // A LINE gradient of the given size, stroked 2 dp thick in the accent colour, forms the
        // minus bar; the 7 dp inset keeps it inside the 2 dp circle outline.
        GradientDrawable stroke = new GradientDrawable();
        stroke.setSize((int) currentButtonWidth, (int) currentButtonHeight);
        stroke.setShape(GradientDrawable.LINE);
        stroke.setStroke(Utilities.dp(2, Eko.applicationContext), CustomNetworkValues.AccentColor());

        return new LayerDrawable(new Drawable[]{GenerateAccentCircleOutline(2), new InsetDrawable(stroke, Utilities.dp(7, Eko.applicationContext))});
    }

    public static LayerDrawable GenerateAccentCircleOutline(int strokeWidth) {
        // This oval is drawn only as a stroke in the accent colour, with strokeWidth given in dp.
        ShapeDrawable stroke = new ShapeDrawable(new OvalShape());
        stroke.getPaint().setColor(CustomNetworkValues.AccentColor());
        stroke.getPaint().setStyle(Paint.Style.STROKE);
        stroke.getPaint().setStrokeWidth(Utilities.dp(strokeWidth, Eko.applicationContext));

        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(Eko.applicationContext.getResources().getColor(R.color.White));

        // The white filled oval is listed first, so the outline is drawn on top of it.
        return new LayerDrawable(new Drawable[]{circle, stroke});
    }

    public static Drawable GenerateOvalBGPrimaryColor() {
        // Both layers get their colour from SRC_ATOP filters rather than paint colours: a full
        // white rectangle sits behind a rounded primary rectangle inset 3 dp, which leaves a 3 dp
        // white margin.
        ShapeDrawable whiteBG = new ShapeDrawable(new RectShape());
        whiteBG.setColorFilter(ColorFilters.White());

        PaintDrawable oval = new PaintDrawable();
        oval.setColorFilter(ColorFilters.PrimaryColor());
        oval.setCornerRadius(Eko.applicationContext.getResources().getDimensionPixelOffset(R.dimen.button_corner_rad));

        InsetDrawable insetDrawable = new InsetDrawable(oval, Utilities.dp(3, Eko.applicationContext));

        return new LayerDrawable(new Drawable[]{whiteBG, insetDrawable});
    }

    public static Drawable GenerateAccentTopBottomBorder() {
        ShapeDrawable accentBG = new ShapeDrawable(new RectShape());
        accentBG.setColorFilter(ColorFilters.AccentColor());

        ShapeDrawable whiteBG = new ShapeDrawable(new RectShape());
        whiteBG.setColorFilter(ColorFilters.White());


        // The white rectangle is inset 2 dp at the top and bottom only, so the accent rectangle
        // behind it shows as 2 dp lines along those two edges.
        InsetDrawable insetDrawable = new InsetDrawable(whiteBG, 0, Utilities.dp(2, Eko.applicationContext), 0, Utilities.dp(2, Eko.applicationContext));


        return new LayerDrawable(new Drawable[]{accentBG, insetDrawable});
    }

    public static Drawable GenerateDarkerDot(Resources resources) {
        // mutate() gives this drawable its own state, so the colour filter does not change other
        // drawables loaded from the same resource.
        Drawable dot = resources.getDrawable(R.drawable.ic_dot_primary_color).mutate();
        dot.setColorFilter(ColorFilters.PrimaryColorDarker());
        return dot;
    }

    public static Drawable GenerateWhiteAlphaDot(Resources resources) {
        Drawable dot = resources.getDrawable(R.drawable.ic_dot_white).mutate();
        // Alpha 76 of 255 gives about 30 percent opacity.
        dot.setAlpha(76);
        return dot;
    }

    public static StateListDrawable GenerateButtonSelectorWithPrimary(boolean rounded) {
        return GenerateButtonSelectorWithColor(CustomNetworkValues.PrimaryColor(), rounded);
    }

    public static StateListDrawable GenerateButtonSelectorWithAccent(boolean rounded) {
        return GenerateButtonSelectorWithColor(CustomNetworkValues.AccentColor(), rounded);
    }

    public static PaintDrawable GenerateRectDrawable(@ColorInt int colorInt, @DimenRes int cornerRadiusResId) {
        PaintDrawable rect = new PaintDrawable(colorInt);
        rect.setShape(new RectShape());

        // A cornerRadiusResId of 0 skips the dimension lookup and leaves square corners.
        if (cornerRadiusResId != 0)
            rect.setCornerRadius(Eko.applicationContext.getResources().getDimensionPixelOffset(cornerRadiusResId));

        return rect;
    }

    public static StateListDrawable GenerateButtonSelectorWithColor(@ColorInt int colorInt, boolean rounded) {
        // The unpressed state is a plain rectangle of the colour, rounded with button_corner_rad
        // when rounded is true.
        PaintDrawable inactive = GenerateRectDrawable(colorInt, rounded ? R.dimen.button_corner_rad : 0);

        // The pressed state stacks a second rectangle of the same colour and shape under an
        // overlay drawable picked to match the rounded or square shape.
        Drawable tenPercent = Eko.applicationContext.getResources().getDrawable(rounded ? R.drawable.bg_button_rounded_ten_percent_black : R.drawable.bg_ten_percent_black);
        PaintDrawable bg = GenerateRectDrawable(colorInt, !rounded ? 0 : R.dimen.button_corner_rad);
        LayerDrawable selected = new LayerDrawable(new Drawable[]{bg, tenPercent});

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, selected);
        // The empty state set matches anything, so it has to follow the pressed entry; only the
        // fade out of a state is set, at 200 ms.
        stateListDrawable.addState(new int[]{}, inactive);
        stateListDrawable.setExitFadeDuration(200);
        return stateListDrawable;
    }
}

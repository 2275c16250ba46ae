/*
 * Draws one of several generated icons chosen by the iconName layout attribute: a selected circle,
 * an accent circle outline, a minus circle, or a top and bottom border. A plus is the minus circle
 * with an extra accent line drawn over it, rotated 90 degrees. onSizeChanged fits the drawable and
 * that line to the area inside the padding, and onDraw paints them. In edit mode nothing is
 * created or drawn.
 */
package com.syvavia.eko.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CustomNetworkAssetCreator;
import com.syvavia.eko.Utils.Utilities;

public class IconImageView extends View {

    /**
     * These attribute strings map one-to-one onto the int constants below.
     */
    private static final String PLUS = "plus";
    private static final String MINUS = "minus";
    private static final String SELECTED = "selected";
    private static final String UNSELECTED = "unselected";
    private static final String BORDER = "border";

    /**
     * setState also accepts these values.
     */
    public static final int PLUS_ICON = 0;
    public static final int MINUS_ICON = 1;
    public static final int SELECTED_ICON = 2;
    public static final int UNSELECTED_ICON = 3;
    public static final int TOP_BOTTOM_BORDER = 4;

    private int state;
    private Drawable drawable;

    public IconImageView(Context context) {
        super(context);
        init(null);
    }

    public IconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public IconImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }



    /**
     * Apart from edit mode, the plus line is built on every call, including when no attributes are
     * given.
     */
    public void init(AttributeSet attrs) {
        if (!isInEditMode()) {
            if ( attrs != null) {
                TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.IconImageView);
                String drawableName = typedArray.getString(R.styleable.IconImageView_iconName);
                // A missing attribute falls back to minus. A name matching no case leaves drawable
                // unset, as does construction with no attrs, and then nothing is drawn.
                if (drawableName == null) {
                    drawableName = MINUS;
                }
                switch (drawableName) {
                    case PLUS:
                        setStateAndDrawable(PLUS_ICON);
                        break;
                    case MINUS:
                        setStateAndDrawable(MINUS_ICON);
                        break;
                    case SELECTED:
                        setStateAndDrawable(SELECTED_ICON);
                        break;
                    case UNSELECTED:
                        setStateAndDrawable(UNSELECTED_ICON);
                        break;
                    case BORDER:
                        setStateAndDrawable(TOP_BOTTOM_BORDER);
                        break;
                }
                typedArray.recycle();
            }

            // vertical bar drawn over the minus circle, turning it into a plus
            GradientDrawable highlightBG = new GradientDrawable();
            highlightBG.setShape(GradientDrawable.LINE);
            highlightBG.setStroke(Utilities.dp(2, getContext()), CustomNetworkValues.AccentColor());
            plusStroke = new InsetDrawable(highlightBG, Utilities.dp(7, getContext()));
        }
    }

    /**
     * Only the state changes here, not the drawable. Moving between PLUS_ICON and MINUS_ICON shows
     * the plus or minus because both use the minus circle. From a selected icon,
     * setState(UNSELECTED_ICON) still draws the selected circle.
     */
    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    private InsetDrawable plusStroke;
    private void setStateAndDrawable(int state) {
        this.state = state;
        switch (state) {
            case SELECTED_ICON:
                drawable = CustomNetworkAssetCreator.GenerateSelectedCircle(getContext().getResources());
                break;
            case UNSELECTED_ICON:
                drawable = CustomNetworkAssetCreator.GenerateAccentCircleOutline(2);
                break;
            case PLUS_ICON:
            case MINUS_ICON:
                drawable = CustomNetworkAssetCreator.GenerateMinusCircle();
                break;
            case TOP_BOTTOM_BORDER:
                drawable = CustomNetworkAssetCreator.GenerateAccentTopBottomBorder();
                break;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For a 48x48 view with 4px padding on every side, the bounds are (4, 4, 44, 44).
        Rect r = new Rect(
                getPaddingLeft(), getPaddingTop(),
                w - getPaddingRight(),
                h - getPaddingBottom()
        );
        // Bounds are only applied when init produced a drawable. The plus line gets the same
        // bounds, so its rotation centre matches the circle's.
        if (!isInEditMode() && drawable != null) {
            drawable.setBounds(r);
            plusStroke.setBounds(r);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInEditMode() && drawable != null) {
            drawable.draw(canvas);
            if (state == PLUS_ICON) {
                // save and restore keep the rotation from affecting anything drawn on the canvas
                // afterwards.
                canvas.save();
                // The rotation turns around the drawable's centre, so the inset line stays centred
                // over the circle.
                canvas.rotate(90, drawable.getBounds().centerX(), drawable.getBounds().centerY());
                plusStroke.draw(canvas);
                canvas.restore();
            }
        }
    }
}

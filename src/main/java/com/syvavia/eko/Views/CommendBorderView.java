/*
 * Draws an avatar through SimpleDraweeView and, when the border flag is set, strokes a circle in
 * the network's accent color over the image, after the image itself is drawn.
 */
package com.syvavia.eko.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.eko.Utils.Utilities;

/**
 * A round avatar image that draws a ring in the accent color around it when setDrawBorder(true)
 * (users with a commendation level).
 */
public class CommendBorderView extends SimpleDraweeView {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawBorder;

    public CommendBorderView(Context context) {
        super(context);
        initView();
    }

    public CommendBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CommendBorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Every constructor calls this, so the 2 dp stroke width is set before any draw.
     */
    private void initView() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Utilities.dp(2, getContext()));
    }

    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
        // invalidate schedules onDraw, so the ring appears or vanishes without waiting for another
        // redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawBorder) {
            borderPaint.setColor(CustomNetworkValues.AccentColor());
            // Half the stroke falls outside the circle's path, so the radius is pulled in by half
            // its width. A 96 px view with a 6 px stroke gets radius 45, which keeps the ring
            // inside the view.
            float inset = borderPaint.getStrokeWidth() / 2;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f - inset, borderPaint);
        }
    }
}

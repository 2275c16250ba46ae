/*
 * Draws a Fresco drawee image through the zoom controller's matrix and passes this view's touches
 * to that controller. Zoom is turned on only once the current controller's final image is set, and
 * off when that image is released or the controller is replaced. Whenever the image is set or the
 * view is laid out, the fitted image rect and the view rect are handed to the zoom controller.
 * Every transform change invalidates the view, and onDraw applies the matrix to the canvas around
 * the normal drawee drawing.
 */
package com.callaro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * A DraweeView whose image zooms and pans through a ZoomableController once it has loaded. While
 * the zoomed image reaches past a side it scrolls that way itself (so a pager does not turn the
 * page).
 */
public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> implements ZoomableController.Listener {

    private final RectF mImageBounds = new RectF();
    private final RectF mViewBounds = new RectF();
    private final ZoomableController mZoomableController = DefaultZoomableController.newInstance();

    private final BaseControllerListener<ImageInfo> mControllerListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            mZoomableController.setEnabled(true);
            // Bounds are refreshed here because the fitted image rect is known only once the image
            // is in.
            updateZoomableControllerBounds();
        }

        @Override
        public void onRelease(String id) {
            mZoomableController.setEnabled(false);
        }
    };

    public ZoomableDraweeView(Context context) {
        super(context);
        init();
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .build());
        mZoomableController.setListener(this);
    }

    @Override
    public void setController(DraweeController controller) {
        DraweeController old = getController();
        // The listener moves from the old controller to the new one, so only the current
        // controller's image events reach the zoom. Zoom is disabled in between, which also resets
        // the transform, until the new image arrives.
        if (old instanceof AbstractDraweeController) {
            ((AbstractDraweeController) old).removeControllerListener(mControllerListener);
        }
        mZoomableController.setEnabled(false);
        if (controller instanceof AbstractDraweeController) {
            ((AbstractDraweeController) controller).addControllerListener(mControllerListener);
        }
        super.setController(controller);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring keeps the matrix from applying to anything drawn after this view's
        // content.
        int saveCount = canvas.save();
        canvas.concat(mZoomableController.getTransform());
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The zoom controller consumes every event while it is enabled, so the default handling
        // runs only while zoom is off.
        if (mZoomableController.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // A negative direction asks about scrolling left. The answer is true while the image
        // reaches past that edge, so the drag pans the image instead of being taken as a page
        // turn.
        return direction < 0 ? mZoomableController.getOffsetLeft() > 0 : mZoomableController.getOffsetRight() > 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A size change alters both rects, so they are sent again after every layout.
        updateZoomableControllerBounds();
    }

    @Override
    public void onTransformChanged(android.graphics.Matrix transform) {
        invalidate();
    }

    private void updateZoomableControllerBounds() {
        getHierarchy().getActualImageBounds(mImageBounds);
        // The view rect is in this view's own coordinates, starting at 0,0.
        mViewBounds.set(0, 0, getWidth(), getHeight());
        mZoomableController.setImageBounds(mImageBounds);
        mZoomableController.setViewBounds(mViewBounds);
    }
}

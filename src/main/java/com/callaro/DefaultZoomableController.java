/*
 * Turns touch events into a transform matrix for an image. Each time a pointer comes or goes, it
 * snapshots the current matrix and the pointers' centre and spread. Each move rebuilds the matrix
 * from that snapshot: it scales by the ratio of the spreads and translates by how far the centre
 * has drifted. After every move the result is clamped to the scale range and shifted so the image
 * covers the view or sits centred in it, and then the listener is told. Disabling resets the
 * matrix to identity.
 */
package com.callaro;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Zooms with two fingers (between the fitted size and twice that) and pans with one or two,
 * keeping the image over the view: an image narrower or shorter than the view stays centred on
 * that axis.
 */
public class DefaultZoomableController implements ZoomableController {

    /**
     * Limits on the matrix's own scale, so 1 keeps the image at its untransformed, fitted size and
     * 2 allows double that.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 2.0f;

    private boolean mEnabled = false;
    private Listener mListener;

    private final RectF mViewBounds = new RectF();
    private final RectF mImageBounds = new RectF();
    private final RectF mTransformedImageBounds = new RectF();
    private final Matrix mPreviousTransform = new Matrix();
    private final Matrix mActiveTransform = new Matrix();
    /**
     * Reused buffer for reading the matrix entries, so getScaleFactor allocates nothing.
     */
    private final float[] mValues = new float[9];

    // the gesture in progress: where its pointers' centre started and how far apart they were
    private float mStartX;
    private float mStartY;
    private float mStartSpan;

    public static DefaultZoomableController newInstance() {
        return new DefaultZoomableController();
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        // Turning the zoom off drops any zoom and pan, so the image is drawn at its untransformed
        // place again.
        if (!enabled) {
            mActiveTransform.reset();
            mPreviousTransform.reset();
        }
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public Matrix getTransform() {
        return mActiveTransform;
    }

    @Override
    public void setViewBounds(RectF viewBounds) {
        mViewBounds.set(viewBounds);
    }

    @Override
    public void setImageBounds(RectF imageBounds) {
        mImageBounds.set(imageBounds);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, the event is not consumed and the caller can handle it. While enabled,
        // every event is consumed, including the ones the switch ignores.
        if (!mEnabled) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // a pointer came or went: the gesture starts again from the current transform
                mPreviousTransform.set(mActiveTransform);
                // On ACTION_POINTER_UP the lifting pointer is still in the event, so its index is
                // skipped. Without the skip, the next move's centre would jump once that pointer
                // is gone.
                int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
                float[] start = centreAndSpan(event, skip);
                mStartX = start[0];
                mStartY = start[1];
                mStartSpan = start[2];
                break;
            case MotionEvent.ACTION_MOVE:
                float[] now = centreAndSpan(event, -1);
                // Each move starts again from the snapshot rather than from the last move's
                // result, so successive moves do not compound.
                mActiveTransform.set(mPreviousTransform);
                // With one pointer the span is 0 and only the pan applies. Example: fingers 100 px
                // from their centre at the start and 150 px now give a scale of 1.5 about the
                // starting centre.
                if (mStartSpan > 0 && now[2] > 0) {
                    float scale = now[2] / mStartSpan;
                    mActiveTransform.postScale(scale, scale, mStartX, mStartY);
                }
                // The pan is the drift of the pointers' centre since the gesture started.
                mActiveTransform.postTranslate(now[0] - mStartX, now[1] - mStartY);
                // Clamping pivots on the gesture's starting centre, the same point the scale used.
                limit(mStartX, mStartY);
                if (mListener != null) {
                    mListener.onTransformChanged(mActiveTransform);
                }
                break;
        }
        return true;
    }

    /**
     * The centre of the pointers (but the one at skip) and, for two or more, their mean distance
     * from it.
     */
    private static float[] centreAndSpan(MotionEvent event, int skip) {
        float x = 0, y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            x += event.getX(i);
            y += event.getY(i);
            count++;
        }
        // count is at least 1 here, because ACTION_POINTER_UP leaves at least one other pointer
        // after the skip.
        x /= count;
        y /= count;
        float span = 0;
        if (count > 1) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                if (i == skip) continue;
                // The span is the mean distance of the pointers from their centre, so for two
                // fingers it is half their separation.
                span += Math.hypot(event.getX(i) - x, event.getY(i) - y);
            }
            span /= count;
        }
        return new float[]{x, y, span};
    }

    private void limit(float pivotX, float pivotY) {
        // Example: a scale of 2.5 is multiplied by 2 / 2.5 = 0.8 around the pivot, which brings it
        // to 2.
        float scale = getScaleFactor();
        if (scale > MAX_SCALE) {
            mActiveTransform.postScale(MAX_SCALE / scale, MAX_SCALE / scale, pivotX, pivotY);
        } else if (scale < MIN_SCALE) {
            mActiveTransform.postScale(MIN_SCALE / scale, MIN_SCALE / scale, pivotX, pivotY);
        }
        // The image's bounds after scaling decide the shift on each axis.
        mActiveTransform.mapRect(mTransformedImageBounds, mImageBounds);
        mActiveTransform.postTranslate(
                offset(mTransformedImageBounds.left, mTransformedImageBounds.right, mViewBounds.left, mViewBounds.right),
                offset(mTransformedImageBounds.top, mTransformedImageBounds.bottom, mViewBounds.top, mViewBounds.bottom));
    }

    private static float offset(float imageStart, float imageEnd, float viewStart, float viewEnd) {
        // Example on one axis. An image at 0..300 in a view at 0..400 fits, so it moves by 200 -
        // 150 = 50 to sit centred. An image at 20..620 is wider and leaves a gap at the start, so
        // it moves by -20. An image at -50..500 already covers 0..400, so it moves by 0.
        if (imageEnd - imageStart <= viewEnd - viewStart) {
            return (viewStart + viewEnd) / 2 - (imageStart + imageEnd) / 2;
        }
        if (imageStart > viewStart) return viewStart - imageStart;
        if (imageEnd < viewEnd) return viewEnd - imageEnd;
        return 0;
    }

    @Override
    public float getScaleFactor() {
        mActiveTransform.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    @Override
    public float getOffsetLeft() {
        mActiveTransform.mapRect(mTransformedImageBounds, mImageBounds);
        // This is how far the image reaches past the view's left edge, or 0.
        // ZoomableDraweeView.canScrollHorizontally reads a positive value as room to scroll that
        // way.
        return Math.max(0, mViewBounds.left - mTransformedImageBounds.left);
    }

    @Override
    public float getOffsetRight() {
        mActiveTransform.mapRect(mTransformedImageBounds, mImageBounds);
        // This is the same measure for the right edge.
        return Math.max(0, mTransformedImageBounds.right - mViewBounds.right);
    }
}

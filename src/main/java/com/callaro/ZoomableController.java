package com.callaro;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Zoomable controller. Provides ability to track user's gestures and compose them into a
 * transformation matrix that can be applied to a view.
 */
public interface ZoomableController {

  /**
   * This is registered through setListener and is told of changes to the matrix that getTransform
   * returns.
   */
  interface Listener {
    /**
     * Called whenever current transformation changes.
     */
    void onTransformChanged(Matrix newTransform);
  }

  /**
   * Sets whether or not zooming and translation actually happens.
   */
  void setEnabled(boolean enabled);

  /**
   * Are zooming and translation enabled.
   */
  boolean isEnabled();

  /**
   * Sets callback for transformation set.
   */
  void setListener(Listener listener);

  /**
   * Gets current transformation.
   */
  Matrix getTransform();


  /**
   * Sets view bounds. Events coming to {@link #onTouchEvent(MotionEvent)} are expected to be
   * relative to these view bounds.
   */
  void setViewBounds(RectF viewBounds);

  /**
   * Sets zoomable's image bounds. Bounds of the image to be zoomed are used to figure out how
   * much current transformation should be adjusted to avoid margins after zoom / translation.
   */
  void setImageBounds(RectF imageBounds);

  /**
   * Handles a touch event coming to the zoomable view.
   * Touch events are expected to be in the same orientation as
   * image's bounds and any child views.
   */
  boolean onTouchEvent(MotionEvent event);

  /**
   * Gets the current scale factor.
   */
  float getScaleFactor();

  /**
   * Returns the number of pixels out of the screen on the left side.
   *
   * @return the number of pixels out of the screen on the left side
   */
  float getOffsetLeft();

  /**
   * Returns the number of pixels out of the screen on the right side.
   *
   * @return the number of pixels out of the screen on the right side
   */
  float getOffsetRight();
}

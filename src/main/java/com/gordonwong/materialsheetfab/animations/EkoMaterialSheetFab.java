/*
 * Builds the usual sheet FAB, then swaps its overlay animation for an EkoOverlayAnimation on the
 * same overlay.
 */
package com.gordonwong.materialsheetfab.animations;

import android.view.View;

import com.gordonwong.materialsheetfab.AnimatedFab;
import com.gordonwong.materialsheetfab.MaterialSheetFab;

/**
 * MaterialSheetFab whose overlay shows and hides at once (EkoOverlayAnimation).
 */
public class EkoMaterialSheetFab<FAB extends View & AnimatedFab> extends MaterialSheetFab<FAB> {

    public EkoMaterialSheetFab(FAB view, View sheet, View overlay, int sheetColor, int fabColor) {
        super(view, sheet, overlay, sheetColor, fabColor);
        // Reuses the interpolator of the animation that the superclass just created.
        overlayAnimation = new EkoOverlayAnimation(overlay, overlayAnimation.interpolator);
    }
}

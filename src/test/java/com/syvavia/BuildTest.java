/*
 * Checks that the pin library's resources and the app's font assets are packaged into the app. The
 * layout and view ids of the pin library resolve to their own entry names, the app's pin_mismatch
 * string equals the library's string, and the RobotoMedium font loads.
 */
package com.syvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.syvavia.eko.Utils.Font;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application is configured, so the app's own application class does not run for this
 * resource check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BuildTest {

    @Test
    public void resourcesAndAssetsShipWithThePinLibrarysNumbers() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("layout_pin_view", context.getResources().getResourceEntryName(com.jalvelio.android.pin.R.layout.layout_pin_view));
        assertEquals("pin_keyboard", context.getResources().getResourceEntryName(com.jalvelio.android.pin.R.id.pin_keyboard));
        // The app's pin_mismatch text must be what the library's string resolves to as well.
        assertEquals(context.getString(com.syvavia.eko.R.string.pin_mismatch), context.getString(com.jalvelio.android.pin.R.string.pin_mismatch));
        assertNotNull(Font.RobotoMedium(context));
    }
}

/*
 * Opens the media gallery from the workspace list header and waits until the grid's first item is
 * the served image. It then taps that item and expects the image viewer to start with a list
 * holding exactly that one URL.
 */
package com.syvavia.Group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.syvavia.Group.Media.GroupMediaGalleryActivity;
import com.syvavia.Login.LoginTest;
import com.syvavia.eko.Activities.ImageViewer2Activity;
import com.syvavia.eko.intent.ImageViewerIntent;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 4.8: the workspace's photos and videos from its header; a photo opens in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class MediaGalleryTest extends WorkspaceTestBase {

    @Test
    public void theGalleryShowsTheGroupsPicturesAndOpensOne() throws Exception {
        GroupActivity group = openWorkspace("g-design");
        list(group).getHeader().findViewById(com.syvavia.eko.R.id.teamMediaContainer).performClick();
        GroupMediaGalleryActivity gallery = start(GroupMediaGalleryActivity.class);
        final GridView grid = (GridView) gallery.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Grid items are compared as URL strings; a null item only keeps the wait going.
                return "img-mock".equals(grid.getAdapter().getItem(0));
            }
        });

        // Lays out the grid on the main looper so getChildAt(0) returns a real row view to pass to
        // performItemClick.
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent viewer = LoginTest.waitForStart(ImageViewer2Activity.class);
        assertEquals(Arrays.asList("img-mock"), ImageViewerIntent.getImageUrls(viewer));
    }
}

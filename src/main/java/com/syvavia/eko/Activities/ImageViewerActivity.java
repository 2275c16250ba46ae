/*
 * Adds one ImageFragment for the intent's image id to the container. It also offers
 * newImageFragment, which ImageViewer2Activity uses to build each page.
 */
package com.syvavia.eko.Activities;

import android.os.Bundle;

import com.syvavia.eko.Fragments.ImageFragment;
import com.syvavia.eko.R;

/**
 * Shows one image full screen and zoomable: the image id in the extra
 * "com.syvavia.eko.IMAGE_VIEWER_URL" (an announcement's picture).
 */
public class ImageViewerActivity extends BaseActivity {
    public static final String EXTRA_IMAGE_VIEWER_URL = "com.syvavia.eko.IMAGE_VIEWER_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        // Runs only on a first creation. After a restore, the fragment manager has already
        // re-added the saved fragment, and adding it here would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.image_container, newImageFragment(getIntent().getStringExtra(EXTRA_IMAGE_VIEWER_URL)))
                    .commit();
        }
    }

    /**
     * The id travels in the fragment's arguments, so it survives when the fragment is re-created.
     */
    static ImageFragment newImageFragment(String imageId) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString(ImageFragment.EXTRA_IMAGE_URL, imageId);
        fragment.setArguments(args);
        return fragment;
    }
}

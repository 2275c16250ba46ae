/*
 * Fills a ViewPager with one ImageFragment per image id, built through
 * ImageViewerActivity.newImageFragment, so both viewers make their pages the same way. It then
 * opens the pager at the intent's start position.
 */
package com.syvavia.eko.Activities;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.syvavia.eko.Fragments.ImageFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.intent.ImageViewerIntent;

import java.util.List;

/**
 * Pages through the images an ImageViewerIntent names (image ids), full screen and zoomable, from
 * its start position.
 */
public class ImageViewer2Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer2);

        // Declared final so the anonymous adapter can read it. The list's size also sets the page
        // count.
        final List<String> imageIds = ImageViewerIntent.getImageUrls(getIntent());
        ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
        pager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ImageViewerActivity.newImageFragment(imageIds.get(position));
            }

            @Override
            public int getCount() {
                return imageIds.size();
            }
        });
        // Called after the adapter is set, so the position is clamped to 0..size-1. For example,
        // start position 2 in a list of 5 ids shows the third image.
        pager.setCurrentItem(ImageViewerIntent.getStartPosition(getIntent()));
    }
}

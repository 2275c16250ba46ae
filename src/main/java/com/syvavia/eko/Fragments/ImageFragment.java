/*
 * Shows one image in a zoomable Fresco view. The image is given by an id in the arguments under
 * EXTRA_IMAGE_URL. The layout comes from getFragmentLayoutRes through EkoFragment's onCreateView,
 * and the code then relies on mImageView being set once that call returns. Fresco shows a small
 * resized version first and replaces it with the large URL.
 */
package com.syvavia.eko.Fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.EkoFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.FrescoUtils;
import com.syvavia.eko.Utils.ImageUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.callaro.ZoomableDraweeView;

import timber.log.Timber;

public class ImageFragment extends EkoFragment {
    /**
     * Despite its name, the value stored under this key is an image id: it is passed to
     * getImageUrlFromId and appendResizeUrl.
     */
    public static final String EXTRA_IMAGE_URL = "com.ekocustom.csos.intent.extra.image.url";

    @Bind(R.id.imageview)
    ZoomableDraweeView mImageView;

    @Override
    protected int getFragmentLayoutRes() {
        return R.layout.fragment_image;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View root = super.onCreateView(inflater, container, savedState);

        Bundle args = getArguments();

        // Without arguments the view is returned with no hierarchy or controller set, so no image
        // is shown.
        if (args != null) {
            String imageId = args.getString(EXTRA_IMAGE_URL);
            final String fullImage = ImageUtil.getImageUrlFromId(imageId, ImageUtil.ImageSize.LARGE);

            Timber.e("Viewing image id: %s\n\t%s", imageId, fullImage);

            ProgressBarDrawable progressBarDrawable = new ProgressBarDrawable();
            // The loading progress bar is tinted with the network's primary color.
            progressBarDrawable.setColor(CustomNetworkValues.PrimaryColor());

            mImageView.setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                    .setProgressBarImage(progressBarDrawable)
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .build()
            );

            // Fresco displays the low-res request, built from the id resized to 300, until the
            // LARGE image arrives.
            mImageView.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(fullImage)).build())
                    .setLowResImageRequest(ImageRequestBuilder.newBuilderWithSource(FrescoUtils.appendResizeUrl(imageId, 300)).build())
                    .build()
            );
        }

        return root;
    }
}

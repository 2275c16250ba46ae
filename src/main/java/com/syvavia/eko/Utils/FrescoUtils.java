/*
 * Builds Fresco image requests, drawee controllers and drawee hierarchies for stickers, local
 * picture previews, home images and cover photos, and maps remote image ids to Uris. Each
 * controller method makes its ImageRequest objects and hands them to a new
 * PipelineDraweeControllerBuilder, passing the target view's current controller as the old
 * controller so Fresco can reuse it. The hierarchy methods set placeholders, scale types and
 * corner rounding from app resources. The methods keep no state of their own, apart from
 * constants, and can be called in any order.
 */
package com.syvavia.eko.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.syvavia.Sticker.StickerManager;
import com.syvavia.eko.R;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class FrescoUtils {


    /**
     * The bundled asset request comes first in the array, so Fresco shows it when available and
     * only falls back to the network URL for the same path when it is not.
     */
    public static DraweeController draweeControllerForStickerPath(String path, SimpleDraweeView draweeView){
        // Build Fresco image request, both local and network
        final ImageRequest localReq = ImageRequest.fromUri(StickerManager.AssetUriForPath(path));
        final ImageRequest networkReq = ImageRequestBuilder.newBuilderWithSource(Uri.parse(StickerManager.URLForPath(path))).build();

        final ImageRequest[] requests = new ImageRequest[]{localReq, networkReq};

        // Construct the Fresco controller builder ...
        final PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        builder.setFirstAvailableImageRequests(requests);
        builder.setOldController(draweeView.getController());

        // Return the constructed controller
        return builder.build();
    }

    /**
     * Only the low-res request is set, so the builder is returned unbuilt: the caller must set the
     * main image request or Uri on it and then call build(). Until then, the resized local preview
     * is what gets shown.
     */
    public static AbstractDraweeControllerBuilder draweeControllerBuilderForLocalAndNetworkRequests(final Uri uri, SimpleDraweeView draweeView){
        // Build the local Fresco image request, used as the low-res image
        final ImageRequest localReq = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setAutoRotateEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .setResizeOptions(new ResizeOptions(500, 500))
                .build();

        // Construct the Fresco controller builder ...
        final PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        builder.setLowResImageRequest(localReq);
        builder.setOldController(draweeView.getController());

        // Return the controller builder
        return builder;
    }

    /**
     * Same 500 by 500 resized local request as above, but used as the main request, so the
     * returned controller is ready to attach to the view.
     */
    public static DraweeController draweeControllerForLocalReq(final Uri uri, SimpleDraweeView draweeView) {
        final ImageRequest localReq = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setAutoRotateEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .setResizeOptions(new ResizeOptions(500, 500))
                .build();

        // Construct the Fresco controller builder ...
        final PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        builder.setImageRequest(localReq);
        builder.setOldController(draweeView.getController());
        // Return the constructed controller
        return builder.build();
    }

    /**
     * Fetches a decoded image outside any view. The caller must subscribe to the returned
     * DataSource and close both it and any CloseableReference it delivers, or the decoded bitmap
     * stays in memory. The context is passed to Fresco as the caller id for the request.
     */
    public static DataSource<CloseableReference<CloseableImage>> dataSourceForLocalThumbnail(final Uri uri, Context callingContext) {
        final ImageRequest localReq = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setAutoRotateEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .setResizeOptions(new ResizeOptions(500, 500))
                .build();
        final ImagePipeline imagePipeline = Fresco.getImagePipeline();
        return imagePipeline.fetchDecodedImage(localReq, callingContext);
    }


    public static GenericDraweeHierarchy hierarchyForHomeImage(Resources res) {

        return GenericDraweeHierarchyBuilder.newInstance(res)
                .setPlaceholderImage(DefaultPlaceholder.getCoverPhotoThumbnail(res), ScalingUtils.ScaleType.CENTER_CROP)
                .setRoundingParams(RoundingParams.fromCornersRadius(res.getDimensionPixelOffset(R.dimen.avatar_corner_rad)))
                .build();
    }

    /**
     * Returned as a builder so callers can add more settings before build(). The default cover
     * placeholder is stretched with FIT_XY, while the loaded photo is center-cropped.
     */
    public static GenericDraweeHierarchyBuilder hierarchyBuilderForCoverPhoto(Resources res) {
        return new GenericDraweeHierarchyBuilder(res)
                .setPlaceholderImage(DefaultPlaceholder.getCoverPhoto(res), ScalingUtils.ScaleType.FIT_XY)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

    }

    private static final String FILEPICKER_URL = "%s/convert?format=png&w=%d&h=%d&fit=%s";
    private static final String FILEPICKER_URL_NO_SCALE = "%s/convert?format=png&w=%d&h=%d";

    public static final int EkoRemoteImageFitCrop = 0;
    public static final int EkoRemoteImageFitClip = 1;
    public static final int EkoRemoteImageFitScale = 2;
    public static final int EkoRemoteImageFitMax = 3;
    public static final int EkoRemoteImageNone = 4;
    private static final String CROP = "crop";
    private static final String CLIP = "clip";
    private static final String SCALE = "scale";
    private static final String MAX = "max";

    public static Uri appendResizeUrl(final String imageUrl, final int width) {
        // Width is used for both sides, giving a square request in crop mode.
        return appendResizeUrl(imageUrl, width, width, EkoRemoteImageFitCrop);
    }

    public static Uri appendResizeUrl(final String imageUrl, final int width, final int height) {
        return appendResizeUrl(imageUrl, width, height, EkoRemoteImageFitCrop);
    }

    /**
     * The Uri is parsed from ImageUtil.getImageUrlFromId at the MEDIUM size.
     */
    public static Uri appendResizeUrl(final String imageRefId, final int width, final int height, final int scaleMode) {
        return Uri.parse(ImageUtil.getImageUrlFromId(imageRefId, ImageUtil.ImageSize.MEDIUM));
    }
}

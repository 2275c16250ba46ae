/*
 * Lazily builds and caches default images: a user avatar, a group cover thumbnail and a cover
 * photo, each sized from dimension resources. The cover images are tinted with the primary colour
 * unless CustomNetworkValues reports that a custom group cover photo is in use. resetPlaceholders
 * drops the two cover images so the next call rebuilds them from the current network values, while
 * the user avatar stays cached.
 */
package com.syvavia.eko.Utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.eko.R;

public final class DefaultPlaceholder {
    private static Drawable placeholderUser, coverPhotoThumbnailCropped;
    private static BitmapDrawable coverPhoto;

    public static Drawable getPlaceholderUser(Resources res) {
        if (placeholderUser == null)
            initPlaceholderUser(res);

        return placeholderUser;
    }

    private static void initPlaceholderUser(Resources res) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false, the resource decodes at its own pixel size with no density scaling,
        // so the bitmap is scaled just once, straight to an avatar_width_height square.
        options.inScaled = false;

        int size = res.getDimensionPixelSize(R.dimen.avatar_width_height);

        Bitmap placeholderUser = BitmapFactory.decodeResource(res, R.drawable.ic_default_user, options);
        Bitmap scaledPlaceholderUser = Bitmap.createScaledBitmap(placeholderUser, size, size, true);

        DefaultPlaceholder.placeholderUser = new BitmapDrawable(res, scaledPlaceholderUser);
        // createScaledBitmap hands back the decoded bitmap itself when it already has the size.
        if (scaledPlaceholderUser != placeholderUser)
            placeholderUser.recycle();
    }

    public static Drawable getCoverPhotoThumbnail(Resources res){
        if (coverPhotoThumbnailCropped == null) {
            // A custom cover uses the thumbnail resource as it is; otherwise the thumbnail is
            // tinted with the primary colour and layered over a gradient sized to the avatar
            // dimension.
            if (CustomNetworkValues.useCustomGroupCoverPhoto())
                coverPhotoThumbnailCropped = res.getDrawable(R.drawable.default_thumbnail);
            else {
                Drawable gradientDrawable = res.getDrawable(R.drawable.gradient_thumbnail);
                int size = res.getDimensionPixelOffset(R.dimen.avatar_width_height);
                gradientDrawable.setBounds(0, 0, size, size);

                Drawable coverPhoto = CustomNetworkAssetCreator.TintWithColorFilter(res, R.drawable.default_thumbnail, ColorFilters.PrimaryColor());
                coverPhotoThumbnailCropped = new LayerDrawable(new Drawable[] {gradientDrawable,coverPhoto});
            }

            return coverPhotoThumbnailCropped;
        }
        else
            return coverPhotoThumbnailCropped;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public static BitmapDrawable getCoverPhoto(Resources res) {
        if (coverPhoto == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            int size = res.getDimensionPixelSize(R.dimen.cover_photo_height);

            // An inSampleSize of 1 decodes the image at full resolution before it is scaled.
            options.inSampleSize = 1;

            Bitmap dsBitmap = BitmapFactory.decodeResource(res, R.drawable.default_team_cover, options);
            // Both width and height come from cover_photo_height, which gives a square bitmap, and
            // filtering is turned off for this scale.
            Bitmap scPhoto = Bitmap.createScaledBitmap(dsBitmap, size, size, false);

            coverPhoto = new BitmapDrawable(res, scPhoto);

            // The tint applies only when no custom cover photo is used, which matches the
            // thumbnail logic.
            if (!CustomNetworkValues.useCustomGroupCoverPhoto())
                coverPhoto.setColorFilter(ColorFilters.PrimaryColor());

            if (dsBitmap != scPhoto)
                dsBitmap.recycle();
        }

        return coverPhoto;
    }

    public static void resetPlaceholders() {
        coverPhotoThumbnailCropped = null;
        coverPhoto = null;
    }
}

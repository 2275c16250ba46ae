/*
 * Keeps all its state in statics that every caller shares. The camera's target file and the image
 * limit are set when a picker starts and read when onImageResult runs, so each pick must be
 * followed by its own result before the next pick starts. Each picked source goes through
 * copyToCache, then the thumbnail callback, then upload. The upload's listener then fills and runs
 * the FilePickerCallback. The same callback object serves every image, so its fields hold only the
 * latest image when it runs.
 */
package com.syvavia.eko.Utils;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.syvavia.api.dto.ImageUploadResult;
import com.syvavia.uploader.request.ImageUploadRequest;
import com.syvavia.uploader.service.UploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

/**
 * Picks an image from the camera or the gallery through the system's intents, and after the
 * picker's result (onImageResult) copies it into the app's cache, cropped to the aspect ratio
 * asked for, shows it through the ThumbnailCallback and uploads it through EkoApi.uploadImage.
 * The FilePickerCallback then gets the local copy and the uploaded image's id as url (null when
 * the image could not be read or uploaded). Uploads run one at a time on uploader's UploadService.
 */
public class ImageService {

    /**
     * True while the picker is in front of the app: Eko does not count the trip as leaving the
     * app. Cleared when the result is handled or the picking activity resumes.
     */
    public static boolean active = false;

    /**
     * A single manager runs every upload. It is started lazily in upload with the application
     * context, not an activity, so uploads keep going after the picking screen stops.
     */
    private static final SpiceManager spiceManager = new SpiceManager(UploadService.class);
    /**
     * Set only when a camera intent is built. onImageResult falls back to it when the result
     * carries no uri, because the camera writes to EXTRA_OUTPUT instead.
     */
    private static File cameraFile;
    /**
     * Caps how many ClipData items onImageResult reads. MAX_VALUE means no cap.
     */
    private static int maxImages = Integer.MAX_VALUE;

    /**
     * Its fields are filled before run is called. Both are null when the image could not be read.
     * Only url is null when the upload failed or returned no body.
     */
    public static abstract class FilePickerCallback implements Runnable {
        public Uri localPath;
        public String url;
    }

    /**
     * thumbnail is the cached, possibly cropped copy. It is set before the upload starts, so a
     * preview can show while the upload runs.
     */
    public static abstract class ThumbnailCallback implements Runnable {
        public Uri thumbnail;
    }

    public static class AspectRatio {
        /**
         * Width divided by height: 1 for a square, 2.5 for a cover photo.
         */
        final double ratio;

        AspectRatio(double ratio) {
            this.ratio = ratio;
        }

        public static AspectRatio asSquare() {
            return new AspectRatio(1);
        }

        public static AspectRatio asCoverPhoto() {
            return new AspectRatio(2.5);
        }

        /**
         * Keeps the largest centred part that has the ratio: a too-wide image loses equal columns
         * from both sides, any other loses rows from top and bottom. With ratio 2.5, a 4000x1000
         * image (4.0) gets newWidth round(1000*2.5) = 2500 starting at x = 750. A 1000x1000 image
         * gets newHeight 400 starting at y = 300.
         */
        Bitmap crop(Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if ((double) width / height > ratio) {
                int newWidth = (int) Math.round(height * ratio);
                return Bitmap.createBitmap(bitmap, (width - newWidth) / 2, 0, newWidth, height);
            }
            int newHeight = (int) Math.round(width / ratio);
            return Bitmap.createBitmap(bitmap, 0, (height - newHeight) / 2, width, newHeight);
        }
    }

    public static void pickImageWithRequestCode(Activity activity, boolean fromGallery, int requestCode) {
        pickImageWithRequestCode(activity, fromGallery, requestCode, false, null);
    }

    /**
     * The fragment's activity is the one watched, because that is the screen that resumes. The
     * result arrives in the fragment's onActivityResult. pickerIntent leaves the cap off, and
     * multiple selection is off.
     */
    public static void pickImageWithRequestCode(Fragment fragment, boolean fromGallery, int requestCode) {
        Intent intent = pickerIntent(fragment.getActivity(), fromGallery, false);
        watchReturn(fragment.getActivity());
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * allowMultiple lets the gallery return several images (at most maxImageCount when not null);
     * each goes through the callbacks in turn.
     */
    public static void pickImageWithRequestCode(Activity activity, boolean fromGallery, int requestCode,
                                                boolean allowMultiple, Integer maxImageCount) {
        Intent intent = pickerIntent(activity, fromGallery, allowMultiple);
        // Set after pickerIntent, because pickerIntent resets the cap to MAX_VALUE; the other
        // order would lose it.
        maxImages = maxImageCount != null ? maxImageCount : Integer.MAX_VALUE;
        watchReturn(activity);
        activity.startActivityForResult(intent, requestCode);
    }

    private static Intent pickerIntent(Context context, boolean fromGallery, boolean allowMultiple) {
        // Each new pick starts with no cap, so one picker's limit does not carry into the next.
        maxImages = Integer.MAX_VALUE;
        if (fromGallery) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
            return intent;
        }
        // The photo goes into the app's external pictures directory under a millisecond-stamped
        // name, so successive shots get separate files.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        cameraFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        return intent;
    }

    /**
     * Registers a one-shot lifecycle listener. When the picking activity resumes, active turns
     * false and the listener unregisters itself, so listeners don't pile up across picks.
     */
    private static void watchReturn(final Activity activity) {
        active = true;
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                if (resumed == activity) {
                    active = false;
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override public void onActivityCreated(Activity a, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    public static void onImageResult(int requestCode, int resultCode, Intent data,
                                     FilePickerCallback filePickerCallback, ThumbnailCallback thumbnailCallback,
                                     Activity activity, Fragment fragment) {
        onImageResult(requestCode, resultCode, data, filePickerCallback, thumbnailCallback, activity, fragment, null);
    }

    public static void onImageResult(int requestCode, int resultCode, Intent data,
                                     FilePickerCallback filePickerCallback, ThumbnailCallback thumbnailCallback,
                                     Activity activity, Fragment fragment, AspectRatio aspectRatio) {
        // Cleared before the result code is checked, so active is false from here on whatever the
        // outcome.
        active = false;
        // On a cancel or failure, neither callback runs.
        if (resultCode != Activity.RESULT_OK) return;
        // When activity is null, a fragment must be given, and its activity supplies the context.
        Context context = activity != null ? activity : fragment.getActivity();

        List<Uri> sources = new ArrayList<>();
        // Sources are chosen in this order: the ClipData items, capped at maxImages (5 picked with
        // a cap of 3 reads the first 3); else the single data uri; else the camera file.
        ClipData clipData = data != null ? data.getClipData() : null;
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount() && i < maxImages; i++) {
                sources.add(clipData.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            sources.add(data.getData());
        } else if (cameraFile != null) {
            sources.add(Uri.fromFile(cameraFile));
        }

        // Each source is handled on its own. An unreadable one reports a null path and url and the
        // loop moves on to the rest.
        for (Uri source : sources) {
            File file;
            try {
                file = copyToCache(context, source, aspectRatio);
            } catch (IOException | RuntimeException e) {
                Timber.e(e, "cannot read image %s", source);
                filePickerCallback.localPath = null;
                filePickerCallback.url = null;
                filePickerCallback.run();
                continue;
            }
            Uri localPath = Uri.fromFile(file);
            if (thumbnailCallback != null) {
                thumbnailCallback.thumbnail = localPath;
                thumbnailCallback.run();
            }
            // The upload runs asynchronously: the FilePickerCallback runs later, from the request
            // listener, after the thumbnail callback has already run.
            upload(context, localPath, file, filePickerCallback);
        }
    }

    private static File copyToCache(Context context, Uri source, AspectRatio aspectRatio) throws IOException {
        // Each copy gets a random UUID name in cache/images, so picking the same source twice
        // gives two separate files.
        File dir = new File(context.getCacheDir(), "images");
        dir.mkdirs();
        File file = new File(dir, UUID.randomUUID().toString() + ".jpg");
        InputStream in = context.getContentResolver().openInputStream(source);
        OutputStream out = new FileOutputStream(file);
        try {
            // Without a ratio, the bytes are copied unchanged. With a ratio, the image is decoded,
            // cropped and re-encoded as JPEG at quality 90.
            if (aspectRatio == null) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } else {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream returns null for data it cannot decode. Throwing here sends that
                // case down onImageResult's unreadable path.
                if (bitmap == null) throw new IOException("not an image: " + source);
                aspectRatio.crop(bitmap).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    private static void upload(Context context, final Uri localPath, File file, final FilePickerCallback callback) {
        // Started on first use with the application context, which outlives the activity that
        // picked the image.
        if (!spiceManager.isStarted()) {
            spiceManager.start(context.getApplicationContext());
        }
        spiceManager.execute(new ImageUploadRequest(file), new RequestListener<ImageUploadResult>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Timber.e(spiceException, "image upload failed");
                // On failure the local copy is still passed, so the caller can keep showing it;
                // only url is null.
                callback.localPath = localPath;
                callback.url = null;
                callback.run();
            }

            @Override
            public void onRequestSuccess(ImageUploadResult result) {
                callback.localPath = localPath;
                // A null result gives a null url, the same as a failed upload.
                callback.url = result != null ? result.getImageId() : null;
                callback.run();
            }
        });
    }
}

package com.syvavia.uploader.request;

import com.octo.android.robospice.retry.DefaultRetryPolicy;
import com.syvavia.App.AppManager;
import com.syvavia.api.dto.ImageUploadResult;

import java.io.File;

import retrofit.mime.TypedFile;

/**
 * Uploads one image file through EkoApi.uploadImage. Tried once: a failure goes back to the
 * caller, which tells the user.
 */
public class ImageUploadRequest extends UploadRequest<ImageUploadResult> {

    private final File file;

    public ImageUploadRequest(File file) {
        super(ImageUploadResult.class);
        this.file = file;
        setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
    }

    @Override
    public ImageUploadResult loadDataFromNetwork() throws Exception {
        return AppManager.getInstance().getEkoApi()
                .uploadImage(new TypedFile("image/jpeg", file))
                .toBlocking().single();
    }
}

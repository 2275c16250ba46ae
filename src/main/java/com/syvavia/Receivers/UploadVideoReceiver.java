/*
 * Reacts to upload service broadcasts for media uploads. On an error or a non-200 completion it
 * returns the pending upload to the ready-to-upload state; on a 200 it reads an image id from the
 * server's JSON, marks the upload ready to sync with that id and the message id, and updates the
 * thread's view data. The upload id doubles as a media URI that LocalMediaStore maps back to its
 * message. The remaining overrides only delegate to the base receiver.
 */
package com.syvavia.Receivers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.alexbbb.uploadservice.UploadServiceBroadcastReceiver;
import com.syvavia.App.RealmLogger;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Thread.ThreadViewController;
import com.syvavia.api.dto.ImageUploadResult;
import com.syvavia.eko.Utils.LocalMediaStore;
import com.syvavia.uploader.mediaupload.PendingUpload;
import com.google.gson.Gson;

import io.realm.Realm;

import timber.log.Timber;

public class UploadVideoReceiver extends UploadServiceBroadcastReceiver {
    final String TAG = "UploadVideoReceiver";

    public static UploadVideoReceiver newInstance() {
        return new UploadVideoReceiver();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void register(Context context) {
        super.register(context);
    }

    @Override
    public void unregister(Context context) {
        super.unregister(context);
    }

    @Override
    public void onProgress(String uploadId, long progress, long total) {
        super.onProgress(uploadId, progress, total);
    }

    @Override
    public void onError(String uploadId, Exception exception) {
        super.onError(uploadId, exception);
        // A failed upload goes back to the ready-to-upload state in PendingUpload.
        PendingUpload.setStateReadyUpload(uploadId);
        Timber.e("onError uploadId : %s , exception : %s", uploadId, exception);
    }

    @Override
    public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
        super.onCompleted(uploadId, serverResponseCode, serverResponseMessage);
        Log.i(TAG, "Upload with ID " + uploadId + " has been completed with HTTP " + serverResponseCode + ". Response from server: " + serverResponseMessage);

        // The Realm opened here must be closed both on the early return and at the normal end.
        Realm tempRealm = RealmLogger.getRealmInstance();
        // The upload id is parsed as a URI and looked up in LocalMediaStore to find the message
        // id; an upload whose message is not stored stops here.
        String messageId = LocalMediaStore.getInstance().getIdForUri(Uri.parse(uploadId));
        MessageDB messageDB = Message.findById(tempRealm, messageId);
        if (messageDB == null) {
            RealmLogger.closeRealm(tempRealm);
            return;
        }

        // The controller works on the message's thread with the same Realm, so it must be cleaned
        // up before that Realm closes.
        ThreadViewController threadViewController = new ThreadViewController(messageDB.getTid(), tempRealm);
        // Only HTTP 200 counts as success; any other code, such as 201, is handled like an error
        // and the upload is reset to ready-to-upload.
        if (serverResponseCode == 200) {
            Timber.d("onCompleted serverResponseCode : %s , serverResponseMessage : %s", serverResponseCode, serverResponseMessage);

            Gson gson = new Gson();
            // The response body is parsed as JSON into ImageUploadResult; its image id links the
            // uploaded file to the message in PendingUpload and in the thread's data.
            ImageUploadResult imageUploadResult = gson.fromJson(serverResponseMessage, ImageUploadResult.class);
            String imageId = imageUploadResult.getImageId();

            PendingUpload.setStateReadySync(uploadId, imageId, messageDB.get_id());
            threadViewController.updateData(tempRealm, imageId, messageDB.get_id());

        } else {
            PendingUpload.setStateReadyUpload(uploadId);
            Timber.e("onCompleted serverResponseCode : %s ," +
                    "serverResponseMessage : %s ", serverResponseCode, serverResponseMessage);
        }
        threadViewController.cleanUp();
        RealmLogger.closeRealm(tempRealm);
    }
}

// Stand-in for com.alexbbb:uploadservice 2.0 (not served): receives the broadcasts that
// MultipartUploadRequest sends under UploadService.NAMESPACE and hands them to onProgress,
// onError and onCompleted.
package com.alexbbb.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class UploadServiceBroadcastReceiver extends BroadcastReceiver {

    static final String UPLOAD_ID = "id";
    static final String STATUS = "status";
    static final int STATUS_IN_PROGRESS = 1;
    static final int STATUS_COMPLETED = 2;
    static final int STATUS_ERROR = 3;
    static final String PROGRESS = "progress";
    static final String PROGRESS_TOTAL = "totalBytes";
    static final String ERROR_EXCEPTION = "errorException";
    static final String SERVER_RESPONSE_CODE = "serverResponseCode";
    static final String SERVER_RESPONSE_MESSAGE = "serverResponseMessage";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !UploadService.getActionBroadcast().equals(intent.getAction())) return;
        String uploadId = intent.getStringExtra(UPLOAD_ID);
        switch (intent.getIntExtra(STATUS, 0)) {
            case STATUS_IN_PROGRESS:
                onProgress(uploadId, intent.getLongExtra(PROGRESS, 0), intent.getLongExtra(PROGRESS_TOTAL, 0));
                break;
            case STATUS_COMPLETED:
                onCompleted(uploadId, intent.getIntExtra(SERVER_RESPONSE_CODE, 0), intent.getStringExtra(SERVER_RESPONSE_MESSAGE));
                break;
            case STATUS_ERROR:
                onError(uploadId, (Exception) intent.getSerializableExtra(ERROR_EXCEPTION));
                break;
        }
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(UploadService.getActionBroadcast());
        // From SDK 33 on, the receiver is registered as not exported, so only broadcasts from
        // inside the device's own app reach it. The library's register passes no such flag.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    public void onProgress(String uploadId, long progress, long total) {
    }

    public void onError(String uploadId, Exception exception) {
    }

    public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
    }
}

// Stand-in for com.alexbbb:uploadservice 2.0 (not served): the notification settings of an
// upload. The stand-in shows no notification; it keeps what the callers set.
package com.alexbbb.uploadservice;

public class UploadNotificationConfig {

    private String title = "File Upload";
    private boolean autoClearOnSuccess;
    private boolean ringToneEnabled = true;

    public UploadNotificationConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public UploadNotificationConfig setAutoClearOnSuccess(boolean autoClearOnSuccess) {
        this.autoClearOnSuccess = autoClearOnSuccess;
        return this;
    }

    public UploadNotificationConfig setRingToneEnabled(boolean ringToneEnabled) {
        this.ringToneEnabled = ringToneEnabled;
        return this;
    }
}

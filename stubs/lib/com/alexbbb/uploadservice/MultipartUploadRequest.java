// Stand-in for com.alexbbb:uploadservice 2.0 (not served): a real multipart/form-data POST over
// HttpURLConnection on UploadService's background thread, reported as broadcasts under
// UploadService.NAMESPACE to UploadServiceBroadcastReceiver (progress, then completed or error).
package com.alexbbb.uploadservice;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MultipartUploadRequest {

    private static final String LINE_END = "\r\n";

    private final Context context;
    private final String uploadId;
    private final String url;
    private final List<String[]> files = new ArrayList<>();
    private UploadNotificationConfig notificationConfig = new UploadNotificationConfig();

    public MultipartUploadRequest(Context context, String uploadId, String url) {
        this.context = context.getApplicationContext();
        this.uploadId = uploadId;
        this.url = url;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("Could not find file at path: " + path);
        }
        files.add(new String[]{path, parameterName});
        return this;
    }

    /**
     * The config is kept but nothing reads it, so this stub shows no notification for the upload,
     * unlike the library, whose UploadService shows one built from these settings.
     */
    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        notificationConfig = config;
        return this;
    }

    public void startUpload() throws java.net.MalformedURLException {
        final URL target = new URL(url);
        // The upload runs on UploadService.EXECUTOR's daemon thread inside the calling process. In
        // the library it runs in UploadService, an Android service started for the request, so
        // here it ends with the process.
        UploadService.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                upload(target);
            }
        });
    }

    private void upload(URL target) {
        HttpURLConnection connection = null;
        try {
            String boundary = "-------UploadService" + System.nanoTime();
            long total = 0;
            for (String[] file : files) {
                total += new File(file[0]).length();
            }
            connection = (HttpURLConnection) target.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setChunkedStreamingMode(0);

            OutputStream out = connection.getOutputStream();
            long uploaded = 0;
            byte[] buffer = new byte[4096];
            for (String[] file : files) {
                File f = new File(file[0]);
                String type = URLConnection.guessContentTypeFromName(f.getName());
                out.write(("--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + file[1] + "\"; filename=\"" + f.getName() + "\"" + LINE_END
                        + "Content-Type: " + (type != null ? type : "application/octet-stream") + LINE_END + LINE_END).getBytes("UTF-8"));
                InputStream in = new FileInputStream(f);
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        uploaded += read;
                        broadcastProgress(uploaded, total);
                    }
                } finally {
                    in.close();
                }
                out.write(LINE_END.getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
            out.close();

            int code = connection.getResponseCode();
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (body != null) {
                int read;
                while ((read = body.read(buffer)) != -1) {
                    response.write(buffer, 0, read);
                }
                body.close();
            }
            Intent intent = statusIntent(UploadServiceBroadcastReceiver.STATUS_COMPLETED);
            intent.putExtra(UploadServiceBroadcastReceiver.SERVER_RESPONSE_CODE, code);
            intent.putExtra(UploadServiceBroadcastReceiver.SERVER_RESPONSE_MESSAGE, response.toString("UTF-8"));
            context.sendBroadcast(intent);
        } catch (Exception exception) {
            Intent intent = statusIntent(UploadServiceBroadcastReceiver.STATUS_ERROR);
            intent.putExtra(UploadServiceBroadcastReceiver.ERROR_EXCEPTION, exception);
            context.sendBroadcast(intent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(long uploaded, long total) {
        Intent intent = statusIntent(UploadServiceBroadcastReceiver.STATUS_IN_PROGRESS);
        intent.putExtra(UploadServiceBroadcastReceiver.PROGRESS, uploaded);
        intent.putExtra(UploadServiceBroadcastReceiver.PROGRESS_TOTAL, total);
        context.sendBroadcast(intent);
    }

    private Intent statusIntent(int status) {
        Intent intent = new Intent(UploadService.getActionBroadcast());
        intent.setPackage(context.getPackageName());
        intent.putExtra(UploadServiceBroadcastReceiver.UPLOAD_ID, uploadId);
        intent.putExtra(UploadServiceBroadcastReceiver.STATUS, status);
        return intent;
    }
}

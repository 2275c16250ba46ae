// Stand-in for com.alexbbb:uploadservice 2.0 (not served by any registry): the namespace the
// broadcasts are sent under and the one background thread the uploads run on, one at a time.
package com.alexbbb.uploadservice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class UploadService {

    public static String NAMESPACE = "com.alexbbb";

    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "UploadService");
            thread.setDaemon(true);
            return thread;
        }
    });

    static String getActionBroadcast() {
        return NAMESPACE + ".uploadservice.broadcast.status";
    }
}

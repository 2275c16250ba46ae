package com.syvavia.eko.Utils;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Ties the local file of a picture or video being sent to the id of its message, both ways, so the
 * thread shows the local copy until the uploaded one is loaded. put(uri, null) forgets the uri.
 */
public class LocalMediaStore {

    private static final LocalMediaStore INSTANCE = new LocalMediaStore();

    private final Map<Uri, String> idsByUri = new HashMap<>();
    private final Map<String, Uri> urisById = new HashMap<>();

    public static LocalMediaStore getInstance() {
        return INSTANCE;
    }

    public synchronized void put(Uri uri, String id) {
        String oldId = idsByUri.remove(uri);
        if (oldId != null) {
            urisById.remove(oldId);
        }
        if (id != null) {
            idsByUri.put(uri, id);
            urisById.put(id, uri);
        }
    }

    public synchronized String getIdForUri(Uri uri) {
        return idsByUri.get(uri);
    }

    public synchronized Uri getUriForId(String id) {
        return urisById.get(id);
    }
}

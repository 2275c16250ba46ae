package com.syvavia.uploader.request;

import com.octo.android.robospice.request.SpiceRequest;

/**
 * Base class for all Upload Request to be sent
 */
public abstract class UploadRequest<T> extends SpiceRequest<T> {
    /**
     * Constructs a spice request with a result type.
     *
     * @param clazz responses' class;
     */
    protected UploadRequest(Class<T> clazz) {
        // The class is passed to SpiceRequest, which uses it as the result type.
        super(clazz);
    }
}

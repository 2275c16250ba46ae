package com.syvavia.Models;

/**
 *  Class Media representing media data on server
 */
public class Media {
    /**
     * These hold the same strings as Message.PICTURE and Message.VIDEO.
     */
    public final static String TYPE_PICTURE = "picture";
    public final static String TYPE_VIDEO = "video";
}

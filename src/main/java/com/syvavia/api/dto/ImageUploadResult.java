package com.syvavia.api.dto;

/**
 * The server's reply to an image or video upload: {"imageId": "..."}.
 */
public class ImageUploadResult {

    private String imageId;

    public String getImageId() {
        return imageId;
    }
}

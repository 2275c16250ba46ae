/*
 * Activity request codes built as purpose base plus source. Camera adds 1 and Gallery adds 2, so
 * avatar gives 4 and 5, cover photo 7 and 8, and workspace photo 10 and 11. Because the bases are
 * 3 apart, no two codes collide.
 */
package com.syvavia.eko.Utils;

public class ImageRequestCode {

    // Image request codes
    public static final int NotSupplied = 0;
    public static final int Camera = 1;
    public static final int Gallery = 2;
    public static final int ForAvatar = 3;
    public static final int CameraForAvatar = ForAvatar + Camera;
    public static final int GalleryForAvatar = ForAvatar + Gallery;

    public static final int ForCoverPhoto = 6;
    public static final int CameraForCoverPhoto = ForCoverPhoto + Camera;
    public static final int GalleryForCoverPhoto = ForCoverPhoto + Gallery;

    public static final int ForWorkspacePhoto = 9;
    public static final int CameraForWorkspacePhoto = ForWorkspacePhoto + Camera;
    public static final int GalleryForWorkspacePhoto = ForWorkspacePhoto + Gallery;
}

package io.filepicker;

/**
 * A folder of the file picker, as CacheElement holds it. Nothing in the app reads anything from it.
 */
public class Folder {
}

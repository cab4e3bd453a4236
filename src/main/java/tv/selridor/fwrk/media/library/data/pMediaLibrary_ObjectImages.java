/*
 * Declares how a library object, or the library itself, hands out its default image files: one
 * getter per image kind, and one that returns them together as an array.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;

/**
 * An object of a library, or the library itself, with the files that hold its default images:
 * thumbnail, backdrop, image, poster, screenshot and banner.
 */
public interface pMediaLibrary_ObjectImages {
    public File getDefaultThumbnailFile();

    public File getDefaultBackdropFile();

    public File getDefaultImageFile();

    public File getDefaultPosterFile();

    public File getDefaultScreenshotFile();

    public File getDefaultBannerFile();

    /**
     * The default image files that the object keeps, in a fixed order.
     */
    public File[] getDefaultImageFiles();
}

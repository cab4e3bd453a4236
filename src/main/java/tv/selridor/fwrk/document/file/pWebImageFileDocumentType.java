/*
 * Recognizes, by extension, the image files a web page can show, with JPEG listed under three
 * extensions. It works through one shared instance created when the class is loaded.
 */
package tv.selridor.fwrk.document.file;

/**
 * The image files that a web page shows (by extension).
 */
public class pWebImageFileDocumentType extends pFileDocumentType {
    private static final pWebImageFileDocumentType DEFAULT_INSTANCE = new pWebImageFileDocumentType();

    private pWebImageFileDocumentType() {
        super("bmp", "gif", "jpe", "jpeg", "jpg", "png", "webp");
    }

    public static pWebImageFileDocumentType getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}

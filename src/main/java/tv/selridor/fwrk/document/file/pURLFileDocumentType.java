/*
 * Recognizes internet shortcut files by their single "url" extension, through one shared instance
 * created when the class is loaded.
 */
package tv.selridor.fwrk.document.file;

/**
 * The internet shortcut files (".url").
 */
public class pURLFileDocumentType extends pFileDocumentType {
    private static final pURLFileDocumentType DEFAULT_INSTANCE = new pURLFileDocumentType();

    private pURLFileDocumentType() {
        super("url");
    }

    public static pURLFileDocumentType getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}

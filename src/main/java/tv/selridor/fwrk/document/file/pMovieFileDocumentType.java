/*
 * Recognizes video files by extension, through one shared instance created when the class is
 * loaded.
 */
package tv.selridor.fwrk.document.file;

/**
 * The video files (by extension).
 */
public class pMovieFileDocumentType extends pFileDocumentType {
    /**
     * Package-visible so that the media type can add the video extensions to its own list.
     */
    static final String[] EXTENSIONS = { "3g2", "3gp", "asf", "avi", "divx", "dv", "f4v", "flv", "m2t", "m2ts", "m2v", "m4v", "mkv", "mov", "mp4", "mpe",
            "mpeg", "mpg", "mts", "mxf", "ogm", "ogv", "qt", "rm", "rmvb", "ts", "vob", "webm", "wmv", "xvid" };

    private static final pMovieFileDocumentType DEFAULT_INSTANCE = new pMovieFileDocumentType();

    private pMovieFileDocumentType() {
        super(EXTENSIONS);
    }

    public static pMovieFileDocumentType getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}

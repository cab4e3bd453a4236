/*
 * Recognizes every file the media framework plays, by extension, through one shared instance. Its
 * list joins the audio extensions here with the video and playlist lists of the two sibling types.
 */
package tv.selridor.fwrk.document.file;

/**
 * The files that the media framework plays (by extension): audio and video files, and
 * playlists.
 */
public class pMediaFileDocumentType extends pFileDocumentType {
    private static final String[] EXTENSIONS_AUDIO = { "aac", "ac3", "aif", "aifc", "aiff", "amr", "ape", "au", "dts", "flac", "m4a", "m4b", "mid",
            "midi", "mka", "mp2", "mp3", "mpc", "oga", "ogg", "opus", "wav", "wma", "wv" };

    private static final pMediaFileDocumentType DEFAULT_INSTANCE = new pMediaFileDocumentType();

    private pMediaFileDocumentType() {
        // The movie and playlist arrays are package-visible static fields of the other types, and
        // reading them here first initializes those classes.
        super(concat(EXTENSIONS_AUDIO, pMovieFileDocumentType.EXTENSIONS, pPlaylistFileDocumentType.EXTENSIONS));
    }

    public static pMediaFileDocumentType getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}

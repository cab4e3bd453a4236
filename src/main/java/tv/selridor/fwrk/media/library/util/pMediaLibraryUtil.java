/*
 * Static helpers around the library. Four switches read the library configuration to tell whether
 * the linked lists are enabled. saveArtworkToMediaFile copies artwork, given as a File, bytes, a
 * stream or a URI, to the fixed place next to the media where it is looked up again. A file: URI
 * is turned into a File and copied; other URIs are opened and read as a stream. Write failures are
 * logged and return null, so callers only test the result.
 */
package tv.selridor.fwrk.media.library.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFilenameUtil;

/**
 * Helpers of the library: whether the lists that link to each other are enabled, and the artwork
 * file kept beside a media file or in a media folder.
 */
public class pMediaLibraryUtil {
    /**
     * Only static helpers are offered; no instance is ever made.
     */
    private pMediaLibraryUtil() {
    }

    public static boolean listBooksAuthorsEnabled(pMediaLibrary p_library) {
        // The value comes straight from the library's config handler on every call, so a
        // configuration change takes effect at the next call.
        return p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_BOOKS_AUTHORS_ENABLED);
    }

    public static boolean listMoviesActorsEnabled(pMediaLibrary p_library) {
        return p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_MOVIES_ACTORS_ENABLED);
    }

    public static boolean listPicturesAuthorsEnabled(pMediaLibrary p_library) {
        return p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_AUTHORS_ENABLED);
    }

    public static boolean listPicturesModelsEnabled(pMediaLibrary p_library) {
        return p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_MODELS_ENABLED);
    }

    /**
     * Saves the artwork of the values ("metadata.artwork": a File, the bytes, an InputStream or
     * a URI) where pMediaLibrary.getArtworkFile finds it: "Folder.jpg" in a media folder, and
     * "=Html/TN_&lt;name without extension&gt;.jpg" beside a media file.
     *
     * @return the saved file, or null when there is no artwork that can be saved
     */
    public static File saveArtworkToMediaFile(Map<String, Object> p_values, File p_file) {
        Object i_art = p_values.get("metadata.artwork");
        if (i_art == null || p_file == null) {
            return null;
        }
        File i_target;
        // A folder gets its artwork inside itself. A media file gets a name built by pFilenameUtil
        // from the prefix, the file and ".jpg", resolved against the file's parent folder. That
        // subfolder may not exist yet, which is why every branch calls createFileFolder before
        // writing.
        if (p_file.isDirectory()) {
            i_target = new File(p_file, "Folder.jpg");
        } else {
            i_target = new File(p_file.getParentFile(), pFilenameUtil.getNameNoExtension("=Html/TN_", p_file, ".jpg").toString());
        }
        try {
            if (i_art instanceof URI && "file".equals(((URI) i_art).getScheme())) {
                // new File(URI) lies inside the try, so a file URI it cannot map raises
                // IllegalArgumentException and ends in the catch as a null result.
                i_art = new File((URI) i_art);
            }
            if (i_art instanceof File) {
                // It returns null when the source is not an existing file or already is the
                // target, so a file is never copied onto itself.
                if (!((File) i_art).isFile() || ((File) i_art).getAbsoluteFile().equals(i_target.getAbsoluteFile())) {
                    return null;
                }
                pUnix.createFileFolder(i_target);
                pUnix.copyFile((File) i_art, i_target);
            } else if (i_art instanceof byte[]) {
                pUnix.createFileFolder(i_target);
                pUnix.writeFile((byte[]) i_art, i_target);
            } else if (i_art instanceof InputStream || i_art instanceof URI) {
                // try-with-resources closes the stream after copying, including a stream passed in
                // through the values, so the caller must not use it afterwards.
                try (InputStream i_in = (i_art instanceof URI) ? ((URI) i_art).toURL().openStream() : (InputStream) i_art) {
                    pUnix.createFileFolder(i_target);
                    pUnix.copyFile(i_in, i_target);
                }
            } else {
                return null;
            }
            i_target.setLastModified(System.currentTimeMillis());
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibrary", "Saved artwork: ", i_target.getAbsolutePath());
            }
            return i_target;
        } catch (IOException | IllegalArgumentException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("MediaLibrary", "Failed to save artwork: ", i_target.getAbsolutePath(), ex);
            }
            return null;
        }
    }
}

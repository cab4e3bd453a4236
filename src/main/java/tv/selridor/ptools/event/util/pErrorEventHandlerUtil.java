/*
 * Turns a failure with one file into an error event whose message ends with the file's absolute
 * path.
 */
package tv.selridor.ptools.event.util;

import java.io.File;

import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.io.pIOException;

/**
 * Records common errors in a pErrorEventHandler.
 */
public class pErrorEventHandlerUtil {
    /**
     * Records that p_file could not be handled while doing p_context, for the reason p_message.
     */
    public static void addFileError(pErrorEventHandler p_handler, File p_file, String p_context, String p_message) {
        // For example, "Cannot read" with /media/a.mp3 records the message "Cannot read:
        // /media/a.mp3", and the File itself is the one object, listed by the same path.
        p_handler.addError(new pIOException(p_message + ": " + p_file.getAbsolutePath()), p_context, new Object[] { p_file });
    }
}

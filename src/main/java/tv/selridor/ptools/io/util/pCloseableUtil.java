/*
 * Closes a stream and swallows any IOException, tracing it under "IO" with the file's absolute
 * path, or the word "stream" when no file is given.
 */
package tv.selridor.ptools.io.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Closes streams quietly: a failure is traced, naming the file concerned, and not thrown.
 */
public class pCloseableUtil {
    public static void close(Closeable p_closeable, File p_file) {
        // A null stream is allowed and does nothing, so a stream that was never opened can be
        // passed as it is.
        if (p_closeable == null) {
            return;
        }
        try {
            p_closeable.close();
        } catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("IO", "Failed to close ", (p_file != null) ? p_file.getAbsolutePath() : "stream", ex);
            }
        }
    }
}

/*
 * Lets callers ask any object for the file it writes, through one getter.
 */
package tv.selridor.ptools.io;

import java.io.File;

/**
 * An object that produces a file (a transcoder, say).
 */
public interface pHasOutputFile {
    public File getOutputFile();
}

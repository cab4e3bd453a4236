/*
 * Wraps a File and an optional fragment in a pObjectDocument; getFile() casts the stored object
 * back to that File.
 */
package tv.selridor.fwrk.document.file;

import java.io.File;

import tv.selridor.fwrk.document.pObjectDocument;

/**
 * A document on a file, or on a fragment of a file (see pObjectDocument).
 */
public class pFileDocument extends pObjectDocument {
    public pFileDocument(String p_id, File p_file, Object p_fragment) {
        super(p_id, p_file, p_fragment);
    }

    public File getFile() {
        return (File) getObject();
    }
}

/*
 * Ties in-memory metadata to one file given at construction; getFile returns it and toString
 * prints its absolute path.
 */
package tv.selridor.fwrk.media.impl;

import java.io.File;

/**
 * The metadata of one file, given at construction.
 */
public class pMetadataAndFile extends pBaseMetadataImpl {
    private final File m_file;

    public pMetadataAndFile(File p_file) {
        m_file = p_file;
    }

    @Override
    public File getFile() {
        return m_file;
    }

    @Override
    public String toString() {
        // A file of null passed to the constructor makes this throw NullPointerException.
        return m_file.getAbsolutePath();
    }
}

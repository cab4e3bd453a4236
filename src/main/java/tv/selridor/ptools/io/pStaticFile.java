/*
 * Takes a snapshot of a path's existence, kind, size and modification time in the constructor. The
 * matching File getters are overridden to return those stored values, so later changes on disk are
 * not seen. Other File methods still ask the file system.
 */
package tv.selridor.ptools.io;

import java.io.File;

/**
 * A file whose state (exists, isFile, isDirectory, length, lastModified) is read once, when it
 * is created, so that code reading it many times does not ask the file system each time.
 */
public class pStaticFile extends File {
    private static final long serialVersionUID = 1L;

    private final boolean m_exists;

    private final boolean m_file;

    private final boolean m_directory;

    private final long m_length;

    private final long m_last_modified;

    public pStaticFile(String p_path) {
        super(p_path);
        m_exists = super.exists();
        // isFile and isDirectory are asked only when the path exists. A missing path gives false
        // for both, and 0 for length and lastModified.
        m_file = m_exists && super.isFile();
        m_directory = m_exists && super.isDirectory();
        m_length = m_exists ? super.length() : 0L;
        m_last_modified = m_exists ? super.lastModified() : 0L;
    }

    @Override
    public boolean exists() {
        return m_exists;
    }

    @Override
    public boolean isFile() {
        return m_file;
    }

    @Override
    public boolean isDirectory() {
        return m_directory;
    }

    @Override
    public long length() {
        return m_length;
    }

    @Override
    public long lastModified() {
        return m_last_modified;
    }
}

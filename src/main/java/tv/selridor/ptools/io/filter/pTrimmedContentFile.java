/*
 * Marks a window into a file by offset and optional length. Only length() is adjusted; every other
 * File method sees the whole file at the same path.
 */
package tv.selridor.ptools.io.filter;

import java.io.File;

/**
 * A file whose content is read from an offset, up to a length (to its end by default): for
 * example an MP3 without its leading tag. length() is the length of that part;
 * pTrimmedRandomAccessFile.FACTORY opens it.
 */
public class pTrimmedContentFile extends File {
    private static final long serialVersionUID = 1L;

    private final long m_offset;

    private final long m_length;

    /**
     * The part of p_file from p_offset to its end.
     */
    public pTrimmedContentFile(File p_file, long p_offset) {
        this(p_file, p_offset, -1L);
    }

    /**
     * The p_length bytes of p_file from p_offset (to its end when p_length is negative).
     */
    public pTrimmedContentFile(File p_file, long p_offset, long p_length) {
        super(p_file.getPath());
        // A negative offset counts as 0.
        m_offset = Math.max(0L, p_offset);
        m_length = p_length;
    }

    public long getOffset() {
        return m_offset;
    }

    /**
     * The length of the part, within what the file holds.
     */
    @Override
    public long length() {
        // Worked out from the file's current size at each call. For a 1000-byte file with offset
        // 128, no length gives 872, length 500 gives 500 and length 2000 gives 872; offset 1200
        // gives 0.
        long i_rest = Math.max(0L, super.length() - m_offset);
        return (m_length < 0L) ? i_rest : Math.min(m_length, i_rest);
    }
}

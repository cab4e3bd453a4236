/*
 * Opens a file read-only and shifts every position by the window's offset, so callers work in
 * positions 0 to length(). Reads are cut at the window's end.
 */
package tv.selridor.ptools.io.filter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A read-only RandomAccessFile over the part of a file that a pTrimmedContentFile names: positions
 * and length are those of the part, and reading stops at its end.
 */
public class pTrimmedRandomAccessFile extends RandomAccessFile {
    /**
     * Opens files for reading: a pTrimmedContentFile as its part, any other file whole.
     */
    public interface pFactory {
        public RandomAccessFile open(File p_file) throws IOException;
    }

    public static final pFactory FACTORY = new pFactory() {
        @Override
        public RandomAccessFile open(File p_file) throws IOException {
            if (p_file instanceof pTrimmedContentFile) {
                return new pTrimmedRandomAccessFile((pTrimmedContentFile) p_file);
            }
            // Any other file is opened whole and read-only.
            return new RandomAccessFile(p_file, "r");
        }
    };

    private final long m_offset;

    private final long m_length;

    public pTrimmedRandomAccessFile(pTrimmedContentFile p_file) throws IOException {
        super(p_file, "r");
        m_offset = p_file.getOffset();
        // The length is fixed when the file is opened; bytes added to the file later stay outside
        // the window.
        m_length = p_file.length();
        // super.seek takes an absolute position; the overridden seek would add the offset a second
        // time.
        super.seek(m_offset);
    }

    @Override
    public long length() {
        return m_length;
    }

    @Override
    public long getFilePointer() throws IOException {
        return super.getFilePointer() - m_offset;
    }

    @Override
    public void seek(long p_pos) throws IOException {
        // Negative positions count as 0. A position past length() is allowed, and later reads
        // there return -1.
        super.seek(m_offset + Math.max(0L, p_pos));
    }

    @Override
    public int read() throws IOException {
        return (getFilePointer() < m_length) ? super.read() : -1;
    }

    @Override
    public int read(byte[] p_bytes, int p_offset, int p_length) throws IOException {
        // With length 872 and the pointer at 870, a request for 100 bytes reads at most 2.
        long i_left = m_length - getFilePointer();
        if (i_left <= 0L) {
            // A zero-length request gives 0 even at the end, as RandomAccessFile reads do.
            return (p_length == 0) ? 0 : -1;
        }
        return super.read(p_bytes, p_offset, (int) Math.min(p_length, i_left));
    }

    @Override
    public int read(byte[] p_bytes) throws IOException {
        // Routed through the bounded read, so whole-array reads also stop at the window's end.
        return read(p_bytes, 0, p_bytes.length);
    }

    @Override
    public int skipBytes(int p_count) throws IOException {
        // Never negative and never past the end: skipping 50 at position 860 of 872 moves 12.
        long i_skip = Math.max(0L, Math.min(p_count, m_length - getFilePointer()));
        seek(getFilePointer() + i_skip);
        return (int) i_skip;
    }
}

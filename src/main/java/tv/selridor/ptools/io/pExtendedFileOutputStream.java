/*
 * Parses a path with trailing options, opens the file and counts the bytes written. When rolling
 * is on, each write that brings the count to maxsize triggers rollIfFull, which closes the stream,
 * shifts the numbered files up by one and starts the file empty. Writes, flush and close are
 * synchronized, so rolling never interleaves with a write.
 */
package tv.selridor.ptools.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A file output stream set up by a spec "path[:option=value]...", for example
 * "/var/log/x.log:append=true:roll=true:folder=true:maxsize=4194304:maxfiles=10:rollnaming=standard".
 * Options: append (keep what the file holds), folder (create the missing folders), roll with
 * maxsize (once the file reaches maxsize bytes it is renamed and a new one is started), maxfiles
 * (how many rolled files are kept, default 10) and rollnaming=standard (rolled files are named
 * "x.log.1" for the newest to "x.log.&lt;maxfiles&gt;" for the oldest).
 */
public class pExtendedFileOutputStream extends OutputStream {
    private final File m_file;

    private final boolean m_roll;

    private final long m_maxsize;

    private final int m_maxfiles;

    private FileOutputStream m_out;

    /**
     * Bytes in the current file as counted by this stream. It starts at the file's length when
     * appending, so rolling also counts what was already there.
     */
    private long m_size;

    public pExtendedFileOutputStream(String p_spec) throws IOException {
        String i_path = p_spec;
        boolean i_append = false, i_folder = false, i_roll = false;
        long i_maxsize = 0L;
        int i_maxfiles = 10;
        // Options are the trailing ":name=value" parts; a ':' of the path (as in "C:\") is kept.
        int i_colon;
        // Options are taken from the right while the last ':' has a '=' after it.
        // "C:\logs\x.log:append=true" yields append=true, then parsing stops at the ':' of "C:",
        // which has no '=' after it. A repeated option is therefore decided by its leftmost copy,
        // which is read last: "x.log:roll=true:roll=false" rolls.
        while (((i_colon = i_path.lastIndexOf(':')) >= 0) && (i_path.indexOf('=', i_colon) > i_colon)) {
            String i_option = i_path.substring(i_colon + 1);
            i_path = i_path.substring(0, i_colon);
            // The loop condition ensures a '=' follows the colon, so i_eq is never -1.
            int i_eq = i_option.indexOf('=');
            String i_name = i_option.substring(0, i_eq).trim();
            String i_value = i_option.substring(i_eq + 1).trim();
            switch (i_name) {
                case "append":
                    // Boolean.parseBoolean reads anything but "true" (in any case) as false.
                    i_append = Boolean.parseBoolean(i_value);
                    break;
                case "folder":
                    i_folder = Boolean.parseBoolean(i_value);
                    break;
                case "roll":
                    i_roll = Boolean.parseBoolean(i_value);
                    break;
                case "maxsize":
                    // A number that does not parse throws NumberFormatException, which is an
                    // IllegalArgumentException.
                    i_maxsize = Long.parseLong(i_value);
                    break;
                case "maxfiles":
                    i_maxfiles = Integer.parseInt(i_value);
                    break;
                case "rollnaming":
                    if (!i_value.equals("standard")) {
                        throw new IllegalArgumentException("Unsupported rollnaming: " + i_value);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option: " + i_option);
            }
        }
        m_file = new File(i_path).getAbsoluteFile();
        // Rolling needs a positive maxsize; roll=true alone writes one growing file.
        m_roll = i_roll && (i_maxsize > 0L);
        m_maxsize = i_maxsize;
        // A maxfiles below 1 counts as 1, so at least "x.log.1" is kept.
        m_maxfiles = Math.max(1, i_maxfiles);
        if (i_folder) {
            File i_parent = m_file.getParentFile();
            if ((i_parent != null) && !i_parent.isDirectory() && !i_parent.mkdirs()) {
                throw new FileNotFoundException("Cannot create folder: " + i_parent.getAbsolutePath());
            }
        }
        // Without append, the file is truncated at once.
        m_out = new FileOutputStream(m_file, i_append);
        m_size = i_append ? m_file.length() : 0L;
    }

    @Override
    public synchronized void write(int p_byte) throws IOException {
        m_out.write(p_byte);
        m_size++;
        rollIfFull();
    }

    @Override
    public synchronized void write(byte[] p_bytes, int p_offset, int p_length) throws IOException {
        m_out.write(p_bytes, p_offset, p_length);
        // The whole buffer is written before the check, so a file may pass maxsize by up to one
        // write. With maxsize 100 and 90 bytes written, a 30-byte write gives 120 and then rolls;
        // writes are never split across files.
        m_size += p_length;
        rollIfFull();
    }

    @Override
    public synchronized void flush() throws IOException {
        m_out.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        m_out.close();
    }

    /**
     * Once the file holds maxsize bytes: x.log.(n-1) becomes x.log.n, ..., x.log becomes x.log.1
     * (the oldest beyond maxfiles is deleted), and a new x.log is started.
     */
    private void rollIfFull() throws IOException {
        if (!m_roll || (m_size < m_maxsize)) {
            return;
        }
        m_out.close();
        String i_path = m_file.getPath();
        File i_oldest = new File(i_path + "." + m_maxfiles);
        // With maxfiles 3: x.log.3 is deleted, x.log.2 becomes x.log.3, x.log.1 becomes x.log.2,
        // and x.log becomes x.log.1.
        if (i_oldest.exists() && !i_oldest.delete()) {
            throw new IOException("Cannot delete: " + i_oldest.getAbsolutePath());
        }
        for (int i = m_maxfiles - 1; i >= 1; i--) {
            File i_rolled = new File(i_path + "." + i);
            if (i_rolled.exists()) {
                // A failed shift is ignored; the rename of the current file below is the only
                // rename checked.
                i_rolled.renameTo(new File(i_path + "." + (i + 1)));
            }
        }
        if (!m_file.renameTo(new File(i_path + ".1"))) {
            // On failure, writing goes on in the same file by appending, and m_size stays at or
            // above maxsize, so the next write tries to roll again.
            m_out = new FileOutputStream(m_file, true);
            throw new IOException("Cannot rename: " + m_file.getAbsolutePath());
        }
        // The new file starts empty.
        m_out = new FileOutputStream(m_file, false);
        m_size = 0L;
    }
}

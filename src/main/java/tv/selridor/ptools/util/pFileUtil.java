/*
 * Static helpers over java.io.File, with nested types for Windows shortcuts and for files that
 * remember they exist. extrapolateFileDrive feeds resolveFile, which tries other drive letters for
 * a missing file. delete tries the recycle bin and then a plain delete, while asyncDelete hands
 * retries to one shared background thread. getFirstExistentFile and getFirstNonExistentFile share
 * one scan that unwraps pFileContainer elements.
 */
package tv.selridor.ptools.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * File helpers: finding a file whose drive letter changed, temporary files, deleting (now, to the
 * recycle bin, or in the background), and the target of a Windows shortcut (.lnk).
 */
public class pFileUtil {
    /**
     * One daemon thread runs queued deletions in turn and does not keep the program alive; retries
     * still pending when the program ends are dropped.
     */
    private static final ExecutorService DELETER = Executors.newSingleThreadExecutor(p_runnable -> {
        Thread i_thread = new Thread(p_runnable, "pFileUtil.asyncDelete");
        i_thread.setDaemon(true);
        return i_thread;
    });

    private pFileUtil() {
    }

    /**
     * A file whose path starts with a drive letter ("D:\Music\a.mp3") is also looked for on the
     * other drives, since a removable or network drive can come back under another letter. The
     * first element is p_file itself; a path without a drive letter gives p_file alone, null gives
     * an empty array.
     */
    public static File[] extrapolateFileDrive(File p_file) {
        if (p_file == null) {
            return new File[0];
        }
        String i_path = p_file.getPath();
        if (!hasDriveLetter(i_path)) {
            return new File[] { p_file };
        }
        // hasDriveLetter admits only an ASCII letter, so exactly one of A to Z is skipped below
        // and all 26 slots are filled. For example, "D:\Music\a.mp3" gives itself, then
        // "A:\Music\a.mp3", "B:\Music\a.mp3", "C:\...", "E:\..." and so on up to "Z:\...".
        char i_drive = Character.toUpperCase(i_path.charAt(0));
        // The rest keeps the colon, so only the letter changes.
        String i_rest = i_path.substring(1);
        File[] i_result = new File[26];
        i_result[0] = p_file;
        int n = 1;
        for (char c = 'A'; c <= 'Z'; c++) {
            if (c != i_drive) {
                i_result[n++] = new File(c + i_rest);
            }
        }
        return i_result;
    }

    /**
     * p_file when it exists, else the first of its drive variants (see extrapolateFileDrive) that
     * exists, else p_file.
     */
    public static File resolveFile(File p_file) {
        if (p_file == null || p_file.exists()) {
            return p_file;
        }
        File[] i_files = extrapolateFileDrive(p_file);
        // Index 0 is p_file itself, which was already found missing.
        for (int i = 1; i < i_files.length; i++) {
            if (i_files[i].exists()) {
                return i_files[i];
            }
        }
        return p_file;
    }

    /**
     * Whether a missing file may still be used: its path names a remote location, a URL such as
     * "http://host/a.mp3" or a network share such as "\\server\share\a.mp3", which cannot be
     * checked here.
     */
    public static boolean trust(File p_file) {
        if (p_file == null) {
            return false;
        }
        String i_path = p_file.getPath().replace('\\', '/');
        // After the slash swap, a share such as "\\server\share\a.mp3" starts with "//".
        if (i_path.startsWith("//")) {
            return true;
        }
        int i_pos = i_path.indexOf(":/");
        // A colon at position 1 is a drive letter, as in "C:/x", not a scheme, so it is refused; a
        // text with no ":/" at all gives -1 and is refused too.
        if (i_pos < 2) {
            return false;
        }
        for (int i = 0; i < i_pos; i++) {
            char c = i_path.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.')))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes p_file (an empty folder too). With p_recycle it goes to the recycle bin where the
     * desktop has one; with p_verbose the deletion and its failure are traced. Returns whether
     * the file was deleted.
     */
    public static boolean delete(File p_file, boolean p_verbose, boolean p_recycle) {
        // A missing file gives false without any trace.
        if (p_file == null || !p_file.exists()) {
            return false;
        }
        if (p_verbose && pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("FileUtil", p_recycle ? "Recycling file: " : "Deleting file: ", p_file.getAbsolutePath());
        }
        boolean i_result = false;
        // Without a desktop (when headless) or without trash support, or when the move fails, a
        // plain delete follows.
        if (p_recycle && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)) {
            i_result = Desktop.getDesktop().moveToTrash(p_file);
        }
        if (!i_result) {
            i_result = p_file.delete();
        }
        if (!i_result && p_verbose && pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error("FileUtil", "Failed to delete file: ", p_file.getAbsolutePath());
        }
        return i_result;
    }

    /**
     * Deletes p_file in the background. A file that cannot be deleted yet (still open, say) is
     * tried again every second for ten seconds, then left to be deleted when the program exits.
     */
    public static void asyncDelete(final File p_file) {
        if (p_file == null) {
            return;
        }
        DELETER.execute(() -> {
            for (int i = 0; i < 10; i++) {
                // A file that is already gone counts as done; ten tries with a one-second sleep
                // between them span about ten seconds.
                if (!p_file.exists() || p_file.delete()) {
                    return;
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                    break;
                }
            }
            p_file.deleteOnExit();
        });
    }

    /**
     * A new path in the program's temporary folder, named p_prefix, a unique part and p_suffix,
     * e.g. ("scc", ".jpg") gives ".../scc-1b4e...jpg" and ("download/download", ".zip") a file in
     * the "download" subfolder. The folder is created; the file is not, so that exists() tells
     * whether something was written to it.
     */
    public static pTempFile createTempFile(String p_prefix, String p_suffix) {
        // A prefix with a slash puts the file in a subfolder of the temporary folder. A null
        // suffix adds nothing, and the random UUID keeps names from clashing.
        File i_file = new File(pConfigUtil.getTempFolder(), p_prefix + "-" + UUID.randomUUID() + (p_suffix != null ? p_suffix : ""));
        File i_parent = i_file.getParentFile();
        if (i_parent != null && !i_parent.isDirectory()) {
            i_parent.mkdirs();
        }
        return new pTempFile(i_file.getPath());
    }

    /**
     * The first file of p_files that exists, or null. The elements are files or pFileContainer.
     */
    public static File getFirstExistentFile(List<?> p_files) {
        return getFirstFile(p_files, true);
    }

    /**
     * The first file of p_files that does not exist, or null. The elements are files or
     * pFileContainer.
     */
    public static File getFirstNonExistentFile(List<?> p_files) {
        return getFirstFile(p_files, false);
    }

    private static File getFirstFile(List<?> p_files, boolean p_exists) {
        if (p_files == null) {
            return null;
        }
        for (Object i_obj : p_files) {
            // Elements that are neither a File nor a pFileContainer, or whose container returns
            // null, are skipped.
            File i_file = (i_obj instanceof File) ? (File) i_obj : (i_obj instanceof pFileContainer) ? ((pFileContainer) i_obj).getFile() : null;
            if (i_file != null && i_file.exists() == p_exists) {
                return i_file;
            }
        }
        return null;
    }

    private static boolean hasDriveLetter(String p_path) {
        // The letter must be ASCII and the third character a slash or backslash, so a relative
        // "C:x" does not count.
        return p_path.length() >= 3 && Character.isLetter(p_path.charAt(0)) && p_path.charAt(0) < 128 && p_path.charAt(1) == ':'
                && (p_path.charAt(2) == '\\' || p_path.charAt(2) == '/');
    }

    /**
     * An object that stands for a file, such as the metadata of a media file.
     */
    public static interface pFileContainer {
        public File getFile();
    }

    /**
     * A File that can remember that it exists, so that a file asked about often (an image beside
     * a media file, say) is looked for on disk only until it is found. Deleting or renaming it
     * through this object forgets that.
     */
    public static class pFile extends File {
        private static final long serialVersionUID = 1L;

        private boolean m_flag_remember;

        /**
         * Volatile so that a found flag set by one thread is seen by the others.
         */
        private volatile boolean m_flag_exists;

        public pFile(String p_path) {
            super(p_path);
        }

        public pFile(File p_parent, String p_child) {
            super(p_parent, p_child);
        }

        public pFile setRememberExists(boolean p_set) {
            m_flag_remember = p_set;
            // The flag is cleared so that a result stored before remembering was switched on is
            // not trusted; the next exists() asks the disk.
            m_flag_exists = false;
            return this;
        }

        @Override
        public boolean exists() {
            // Only a true result short-circuits; a missing file is looked up on every call.
            if (m_flag_remember && m_flag_exists) {
                return true;
            }
            boolean i_exists = super.exists();
            m_flag_exists = i_exists;
            return i_exists;
        }

        @Override
        public boolean delete() {
            // After a delete or rename the path may no longer exist, so the next call checks the
            // disk again.
            m_flag_exists = false;
            return super.delete();
        }

        @Override
        public boolean renameTo(File p_dest) {
            m_flag_exists = false;
            return super.renameTo(p_dest);
        }
    }

    /**
     * A Windows shortcut (.lnk file, in the Shell Link Binary File Format), read for the path of
     * its target: the local base path or the network share of its link info, followed by the
     * common path suffix; without link info, its relative path taken from the shortcut's folder.
     */
    public static class pWindowsShortcut {
        private static final int FLAG_HAS_ID_LIST = 0x01, FLAG_HAS_LINK_INFO = 0x02, FLAG_HAS_NAME = 0x04, FLAG_HAS_RELATIVE_PATH = 0x08, FLAG_IS_UNICODE = 0x80;

        /**
         * Used for the strings of a shortcut without the Unicode flag: windows-1252 when the
         * runtime offers it, otherwise ISO-8859-1.
         */
        private static final Charset CHARSET_ANSI = Charset.isSupported("windows-1252") ? Charset.forName("windows-1252") : StandardCharsets.ISO_8859_1;

        private final String m_real_filename;

        /**
         * Reads p_file; throws IOException when it cannot be read or is not a shortcut to a file.
         */
        public pWindowsShortcut(File p_file) throws IOException {
            // The whole file is read into an array-backed buffer at offset 0, so the absolute
            // positions used by parse are also indexes into array(). Its integers are read as
            // little-endian.
            ByteBuffer i_data = ByteBuffer.wrap(Files.readAllBytes(p_file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            try {
                m_real_filename = parse(p_file, i_data);
            } catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
                throw new IOException("Invalid Windows shortcut: " + p_file.getPath(), ex);
            }
            if (m_real_filename == null || m_real_filename.isEmpty()) {
                throw new IOException("Windows shortcut without a target path: " + p_file.getPath());
            }
        }

        /**
         * The path of the target, e.g. "D:\Movies\Alien.mkv".
         */
        public String getRealFilename() {
            return m_real_filename;
        }

        private static String parse(File p_file, ByteBuffer p_data) throws IOException {
            // Data shorter than 0x4C bytes, or a first integer other than 0x4C, is not taken as a
            // shortcut.
            if (p_data.limit() < 0x4C || p_data.getInt(0) != 0x4C) {
                throw new IOException("Not a Windows shortcut: " + p_file.getPath());
            }
            int i_flags = p_data.getInt(0x14);
            int i_pos = 0x4C;
            if ((i_flags & FLAG_HAS_ID_LIST) != 0) {
                // The ID list starts with its size as an unsigned short; adding two covers that
                // size field itself.
                i_pos += 2 + (p_data.getShort(i_pos) & 0xFFFF);
            }
            if ((i_flags & FLAG_HAS_LINK_INFO) != 0) {
                String i_result = parseLinkInfo(p_data, i_pos);
                if (i_result != null) {
                    return i_result;
                }
                // When the link info yields no path, its first integer, which is its own length,
                // is used to skip it and reach the string data.
                i_pos += p_data.getInt(i_pos);
            }
            // String data: the name (when present) comes before the relative path.
            boolean i_unicode = (i_flags & FLAG_IS_UNICODE) != 0;
            if ((i_flags & FLAG_HAS_NAME) != 0) {
                // String lengths count characters, so they are doubled for Unicode data; two more
                // bytes skip the count itself.
                i_pos += 2 + (p_data.getShort(i_pos) & 0xFFFF) * (i_unicode ? 2 : 1);
            }
            if ((i_flags & FLAG_HAS_RELATIVE_PATH) != 0) {
                int i_len = (p_data.getShort(i_pos) & 0xFFFF) * (i_unicode ? 2 : 1);
                String i_relative = new String(p_data.array(), i_pos + 2, i_len, i_unicode ? StandardCharsets.UTF_16LE : CHARSET_ANSI);
                // The relative path is not normalized: a shortcut in "C:\Links" holding
                // "..\Movies\a.mkv" gives "C:\Links\..\Movies\a.mkv" on Windows.
                return new File(p_file.getAbsoluteFile().getParentFile(), i_relative.replace('\\', File.separatorChar)).getPath();
            }
            return null;
        }

        private static String parseLinkInfo(ByteBuffer p_data, int p_start) {
            int i_header_size = p_data.getInt(p_start + 4);
            int i_flags = p_data.getInt(p_start + 8);
            // A header of 0x24 bytes or more adds Unicode forms of the two paths (offset 0 when absent).
            boolean i_unicode = i_header_size >= 0x24;
            // All offsets read from the link info header are relative to its start, p_start.
            int i_offset = i_unicode ? p_data.getInt(p_start + 0x20) : 0;
            // The suffix is read first because both the local and the network branch append it.
            String i_suffix = (i_offset != 0) ? readUnicode(p_data, p_start + i_offset) : readAnsi(p_data, p_start + p_data.getInt(p_start + 0x18));
            if ((i_flags & 0x01) != 0) {
                i_offset = i_unicode ? p_data.getInt(p_start + 0x1C) : 0;
                // For example, a base "D:\" with the suffix "Movies\Alien.mkv" gives
                // "D:\Movies\Alien.mkv".
                return ((i_offset != 0) ? readUnicode(p_data, p_start + i_offset) : readAnsi(p_data, p_start + p_data.getInt(p_start + 0x10))) + i_suffix;
            }
            if ((i_flags & 0x02) != 0) {
                int i_link = p_start + p_data.getInt(p_start + 0x14);
                int i_net_offset = p_data.getInt(i_link + 0x08);
                // A net name offset above 0x14 is taken to mean a Unicode name, whose own offset
                // sits at i_link + 0x14; otherwise the ANSI name is read.
                String i_net = (i_net_offset > 0x14) ? readUnicode(p_data, i_link + p_data.getInt(i_link + 0x14))
                                                     : readAnsi(p_data, i_link + i_net_offset);
                // A share "\\server\share" with the suffix "a.mkv" gives "\\server\share\a.mkv";
                // an empty suffix gives the share alone.
                return i_suffix.isEmpty() ? i_net : i_net + "\\" + i_suffix;
            }
            // When neither flag is set, the caller goes on to the string data.
            return null;
        }

        private static String readAnsi(ByteBuffer p_data, int p_pos) {
            int i_end = p_pos;
            // A missing zero byte runs the scan past the end and throws IndexOutOfBoundsException,
            // which the constructor turns into IOException.
            while (p_data.get(i_end) != 0) {
                i_end++;
            }
            return new String(p_data.array(), p_pos, i_end - p_pos, CHARSET_ANSI);
        }

        private static String readUnicode(ByteBuffer p_data, int p_pos) {
            int i_end = p_pos;
            // The string ends at a zero 16-bit unit, and the scan moves two bytes at a time.
            while (p_data.getShort(i_end) != 0) {
                i_end += 2;
            }
            return new String(p_data.array(), p_pos, i_end - p_pos, StandardCharsets.UTF_16LE);
        }
    }
}

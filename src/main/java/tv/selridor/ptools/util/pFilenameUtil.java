/*
 * Splits paths written with either '/' or '\' into folder, basename and extension by scanning back
 * from the end, and builds display text from files for messages and file listings. The index
 * methods are the core. indexOfBasename finds the character after the last separator, and
 * indexOfExtension searches only from there, so a dot in a folder name never counts. The string
 * helpers call these and cut with substring, and the name builders all end in the private append,
 * which leaves out null parts. compareNames gives the natural order behind both comparators and
 * listSortedFileNames.
 */
package tv.selridor.ptools.util;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pStringBuilder;

/**
 * File name helpers. Paths may use '/' or '\' as separator; the basename is what follows the last
 * one, and the extension is the last '.' of the basename and what follows it, e.g. ".mp3".
 */
public class pFilenameUtil {
    /**
     * Characters that a file name cannot hold on the usual file systems.
     */
    private static final String CHARS_INVALID = "<>:\"/\\|?*";

    /**
     * Orders file names as a person would: case ignored, and runs of digits by their value, so
     * "Track 2" comes before "track 10".
     */
    public static final Comparator<String> COMPARATOR_FILENAME = pFilenameUtil::compareNames;

    /**
     * Orders files, or objects that stand for a file (pFileUtil.pFileContainer), by their paths as
     * COMPARATOR_FILENAME does; other objects by their text.
     */
    public static final Comparator<Object> COMPARATOR_FILEOBJECT = (p_object1, p_object2) -> compareNames(toPath(p_object1), toPath(p_object2));

    private pFilenameUtil() {
    }

    public static String basename(String p_path) {
        // E.g. "music/a.mp3" gives "a.mp3", and a path that ends in a separator, such as "music/",
        // gives "".
        return p_path.substring(indexOfBasename(p_path));
    }

    /**
     * The path before the last separator, or "" when there is none.
     */
    public static String dirname(String p_path) {
        int i_pos = indexOfBasename(p_path);
        // i_pos - 1 drops the separator itself: "music/a.mp3" has i_pos 6 and gives "music". A
        // path whose only separator comes first, such as "/a", gives "" just like a path with no
        // separator.
        return (i_pos > 0) ? p_path.substring(0, i_pos - 1) : "";
    }

    /**
     * The index where the basename of p_path starts (0 when p_path has no separator).
     */
    public static int indexOfBasename(String p_path) {
        return indexOfBasename(p_path, 0, p_path.length());
    }

    /**
     * The index where the basename of p_path[p_start, p_end) starts: after its last separator, or
     * p_start when it has none.
     */
    public static int indexOfBasename(String p_path, int p_start, int p_end) {
        // Scanning from the end makes the last separator win. An empty or reversed range skips the
        // loop and returns p_start.
        for (int i = p_end - 1; i >= p_start; i--) {
            char c = p_path.charAt(i);
            if (c == '/' || c == '\\') {
                return i + 1;
            }
        }
        return p_start;
    }

    /**
     * The index of the '.' that starts the extension of p_path, or -1 when it has none.
     */
    public static int indexOfExtension(String p_path) {
        return indexOfExtension(p_path, -1);
    }

    /**
     * The index of the '.' that starts the extension of p_path, or p_default when it has none,
     * e.g. (path, path.length()) gives the end of the name without its extension.
     */
    public static int indexOfExtension(String p_path, int p_default) {
        // Searching only from the basename start keeps dots in folder names out: "v1.2/readme"
        // gives the default, not 2.
        int i_result = indexOfExtension(p_path, indexOfBasename(p_path), p_path.length());
        return (i_result < 0) ? p_default : i_result;
    }

    /**
     * The index of the last '.' in p_path[p_start, p_end) after any separator there, or -1.
     */
    public static int indexOfExtension(String p_path, int p_start, int p_end) {
        // The loop also stops at a separator, so a caller-given range that spans folders only
        // finds dots in its last segment.
        for (int i = p_end - 1; i >= p_start; i--) {
            char c = p_path.charAt(i);
            if (c == '.') {
                return i;
            }
            if (c == '/' || c == '\\') {
                break;
            }
        }
        return -1;
    }

    /**
     * The extension of p_path with its dot, e.g. ".mp3", or null when it has none.
     */
    public static String getExtension(String p_path) {
        int i_pos = indexOfExtension(p_path);
        // Only the last dot counts: "a.tar.gz" gives ".gz", and a name ending in a dot, "a.",
        // gives ".".
        return (i_pos < 0) ? null : p_path.substring(i_pos);
    }

    /**
     * p_path without its extension.
     */
    public static String removeExtension(String p_path) {
        int i_pos = indexOfExtension(p_path);
        // The folder part stays: "x.d/y.txt" gives "x.d/y". ".cfg" becomes "" because its dot is
        // at index 0.
        return (i_pos < 0) ? p_path : p_path.substring(0, i_pos);
    }

    /**
     * Appends p_path without its extension to p_result.
     */
    public static StringBuilder removeExtension(StringBuilder p_result, String p_path) {
        int i_pos = indexOfExtension(p_path);
        // Appends the range of p_path directly rather than a cut-out copy.
        return p_result.append(p_path, 0, (i_pos < 0) ? p_path.length() : i_pos);
    }

    /**
     * Whether p_name ends with the extension p_ext (".mp3"), case ignored.
     */
    public static boolean extensionMatches(String p_name, String p_ext) {
        int i_len = p_ext.length();
        // This is a plain case-insensitive suffix test and no dot is required, so ("demo3", "o3")
        // matches. An empty p_ext matches any name, and a name shorter than p_ext gives false.
        return p_name.length() >= i_len && p_name.regionMatches(true, p_name.length() - i_len, p_ext, 0, i_len);
    }

    public static boolean extensionMatches(File p_file, String p_ext) {
        return extensionMatches(p_file.getName(), p_ext);
    }

    /**
     * Whether p_name has the extension of p_file, case ignored; false when p_file has none.
     */
    public static boolean extensionMatches(String p_name, File p_file) {
        String i_ext = getExtension(p_file.getName());
        // The extension keeps its dot, so "a.MP3" matches a file "b.mp3" but "amp3" does not.
        return i_ext != null && extensionMatches(p_name, i_ext);
    }

    public static boolean nameEndsWithIgnoreCase(File p_file, String p_suffix) {
        // This is the same test as extensionMatches, so p_suffix need not start with a dot, e.g.
        // "-poster.jpg".
        return extensionMatches(p_file.getName(), p_suffix);
    }

    public static boolean nameEqualsIgnoreCase(File p_file, String[] p_names) {
        String i_name = p_file.getName();
        // Compares the whole name with case ignored. An empty p_names gives false, and a null
        // entry never matches.
        for (String i_candidate : p_names) {
            if (i_name.equalsIgnoreCase(i_candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * p_prefix, the name of p_file and p_suffix (a null prefix or suffix is left out).
     */
    public static CharSequence getName(String p_prefix, File p_file, String p_suffix) {
        return appendName(new StringBuilder(), p_prefix, p_file, p_suffix);
    }

    public static CharSequence getName(String p_prefix, File p_file) {
        return getName(p_prefix, p_file, null);
    }

    /**
     * p_prefix, the name of p_file without its extension, and p_suffix.
     */
    public static CharSequence getNameNoExtension(String p_prefix, File p_file, String p_suffix) {
        return appendNameNoExtension(new StringBuilder(), p_prefix, p_file, p_suffix);
    }

    public static StringBuilder appendName(StringBuilder p_result, String p_prefix, File p_file, String p_suffix) {
        return append(p_result, p_prefix, p_file.getName(), p_suffix);
    }

    public static pStringBuilder appendName(pStringBuilder p_result, String p_prefix, File p_file, String p_suffix) {
        // Builds the text in a temporary StringBuilder with the shared append, then passes its
        // String form to p_result.
        p_result.append(append(new StringBuilder(), p_prefix, p_file.getName(), p_suffix).toString());
        return p_result;
    }

    public static StringBuilder appendNameNoExtension(StringBuilder p_result, String p_prefix, File p_file, String p_suffix) {
        // Only the extension of the file's own name is cut: prefix "poster-" and "a.b.mkv" give
        // "poster-a.b".
        return append(p_result, p_prefix, removeExtension(p_file.getName()), p_suffix);
    }

    /**
     * The parts joined, each file (or pFileUtil.pFileContainer) by its absolute path, e.g.
     * ("File ", file, " cannot be imported") gives "File /media/a.mkv cannot be imported".
     */
    public static CharSequence getPath(Object... p_parts) {
        StringBuilder i_result = new StringBuilder();
        for (Object i_part : p_parts) {
            // Null parts become "null", as String.valueOf gives.
            i_result.append(toPath(i_part));
        }
        return i_result;
    }

    /**
     * The names of the files in p_folder in COMPARATOR_FILENAME order, or null when p_folder is
     * not a readable folder.
     */
    public static String[] listSortedFileNames(File p_folder) {
        // File.list gives null when p_folder is not a folder or cannot be read. That null is
        // returned as is; otherwise the array is sorted in place.
        String[] i_names = p_folder.list();
        if (i_names != null) {
            Arrays.sort(i_names, COMPARATOR_FILENAME);
        }
        return i_names;
    }

    /**
     * p_text with each character that a file name cannot hold replaced by '_'.
     */
    public static String toFilename(String p_text) {
        return toFilename(p_text, 0, p_text.length(), '_');
    }

    /**
     * p_text[p_start, p_end) with each character that a file name cannot hold replaced by
     * p_replacement.
     */
    public static String toFilename(String p_text, int p_start, int p_end, char p_replacement) {
        // The capacity is clamped at 0 because a reversed range would make it negative, which
        // StringBuilder rejects. Such a range skips the loop and gives "".
        StringBuilder i_result = new StringBuilder(Math.max(0, p_end - p_start));
        for (int i = p_start; i < p_end; i++) {
            char c = p_text.charAt(i);
            // Control characters below ' ' are replaced too, so tabs and line breaks never reach a
            // name: "a:b\tc" gives "a_b_c".
            i_result.append((c < ' ' || CHARS_INVALID.indexOf(c) >= 0) ? p_replacement : c);
        }
        return i_result.toString();
    }

    /**
     * Appends p_text to p_result as toFilename(String) gives it.
     */
    public static void toFilename(pBaseStringBuilder p_result, String p_text) {
        p_result.append(toFilename(p_text));
    }

    public static void toFilename(pBaseStringBuilder p_result, String p_text, int p_start, int p_end, char p_replacement) {
        p_result.append(toFilename(p_text, p_start, p_end, p_replacement));
    }

    /**
     * A null prefix or suffix is left out, while the name is always appended.
     */
    private static StringBuilder append(StringBuilder p_result, String p_prefix, String p_name, String p_suffix) {
        if (p_prefix != null) {
            p_result.append(p_prefix);
        }
        p_result.append(p_name);
        if (p_suffix != null) {
            p_result.append(p_suffix);
        }
        return p_result;
    }

    private static String toPath(Object p_object) {
        // A container is unwrapped to its file first, so containers and files both show their
        // absolute path. Anything else, null included, goes through String.valueOf.
        if (p_object instanceof pFileUtil.pFileContainer) {
            p_object = ((pFileUtil.pFileContainer) p_object).getFile();
        }
        return (p_object instanceof File) ? ((File) p_object).getAbsolutePath() : String.valueOf(p_object);
    }

    private static int compareNames(String p_name1, String p_name2) {
        // The two names get separate indices because equal-valued digit runs of different lengths,
        // such as "02" and "2", leave i and j apart.
        int i = 0, j = 0, i_len1 = p_name1.length(), i_len2 = p_name2.length();
        while (i < i_len1 && j < i_len2) {
            char c1 = p_name1.charAt(i), c2 = p_name2.charAt(j);
            // Only when both sides are at a digit are the whole runs compared by value. A digit
            // against a non-digit falls to the character compare below.
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int i_end1 = i, i_end2 = j;
                while (i_end1 < i_len1 && Character.isDigit(p_name1.charAt(i_end1))) {
                    i_end1++;
                }
                while (i_end2 < i_len2 && Character.isDigit(p_name2.charAt(i_end2))) {
                    i_end2++;
                }
                // Equal values compare by digit count after leading zeros are dropped, then digit by digit.
                String i_digits1 = p_name1.substring(i, i_end1).replaceFirst("^0+(?=.)", "");
                String i_digits2 = p_name2.substring(j, i_end2).replaceFirst("^0+(?=.)", "");
                // Runs are compared as digit strings and never parsed, so any length works without
                // overflow. After leading zeros are dropped, the shorter run is smaller: "2"
                // against "10" gives -1 by length, and "12" against "10" is settled by compareTo.
                // The lookahead keeps one zero, so "000" becomes "0".
                int i_cmp = (i_digits1.length() != i_digits2.length()) ? Integer.compare(i_digits1.length(), i_digits2.length()) : i_digits1.compareTo(i_digits2);
                if (i_cmp != 0) {
                    return i_cmp;
                }
                i = i_end1;
                j = i_end2;
            } else {
                // Each character is folded to upper case and then to lower case, so two characters
                // that share an upper-case form compare equal and "T" matches "t".
                int i_cmp = Character.compare(Character.toLowerCase(Character.toUpperCase(c1)), Character.toLowerCase(Character.toUpperCase(c2)));
                if (i_cmp != 0) {
                    return i_cmp;
                }
                i++;
                j++;
            }
        }
        // Once one name runs out, the name with more characters left sorts later, e.g. "ab" before
        // "abc". A full tie, such as "File" against "file" or "a01" against "a1", falls back to
        // String.compareTo, which puts "File" and "a01" first.
        int i_cmp = Integer.compare(i_len1 - i, i_len2 - j);
        return (i_cmp != 0) ? i_cmp : p_name1.compareTo(p_name2);
    }
}

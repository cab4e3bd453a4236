/*
 * Tells whether a File is a folder, lists the names of the plain files directly inside it, and
 * resolves a name inside a folder after stripping leading slashes. None of the methods look into
 * subfolders.
 */
package tv.selridor.ptools.io.util;

import java.io.File;
import java.util.ArrayList;

/**
 * A folder seen as a set of files (the pages of a book, the pictures of a picture folder).
 */
public class pFolderUtil {
    /**
     * Whether p_file is a folder whose files can be listed.
     */
    public static boolean isFileFolder(File p_file) {
        return (p_file != null) && p_file.isDirectory();
    }

    /**
     * The names of the files (not the subfolders) of p_folder, or null when it is no folder.
     */
    public static String[] listFileNames(File p_folder) {
        // listFiles gives null when the path is no directory or cannot be read, and that null is
        // passed on. An empty folder gives an empty array.
        File[] i_files = (p_folder != null) ? p_folder.listFiles() : null;
        if (i_files == null) {
            return null;
        }
        ArrayList<String> i_names = new ArrayList<String>(i_files.length);
        for (File i_file : i_files) {
            if (i_file.isFile()) {
                i_names.add(i_file.getName());
            }
        }
        return i_names.toArray(new String[i_names.size()]);
    }

    /**
     * The file p_name (a relative path, a leading "/" allowed) in p_folder.
     */
    public static File createFile(File p_folder, String p_name) {
        int i_start = 0;
        // Both '/' and '\\' are skipped, so the name is always read relative to p_folder:
        // "//img.jpg" gives the file img.jpg inside p_folder.
        while ((i_start < p_name.length()) && ((p_name.charAt(i_start) == '/') || (p_name.charAt(i_start) == '\\'))) {
            i_start++;
        }
        return new File(p_folder, p_name.substring(i_start));
    }
}

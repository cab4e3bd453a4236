/*
 * Resolves the conf, local and temp folders from a system property or a default under the user
 * home or the temp directory. The folder is created on every call when it is missing. Each getter
 * goes through getFolder(), which turns the result into an absolute path before returning it.
 */
package tv.selridor.ptools.config.util;

import java.io.File;

/**
 * The folders where the program keeps its settings (conf), its local data (local) and its
 * temporary files (temp). Each is set by a system property and created when first asked for:
 * <ul>
 * <li>tv.selridor.conf.folder, default ${user.home}/.selridor/conf</li>
 * <li>tv.selridor.local.folder, default ${user.home}/.selridor/local</li>
 * <li>tv.selridor.temp.folder, default ${java.io.tmpdir}/selridor</li>
 * </ul>
 */
public class pConfigUtil {
    public static final String PNAME_CONF_FOLDER = "tv.selridor.conf.folder";

    public static final String PNAME_LOCAL_FOLDER = "tv.selridor.local.folder";

    public static final String PNAME_TEMP_FOLDER = "tv.selridor.temp.folder";

    public static File getConfFolder() {
        return getFolder(PNAME_CONF_FOLDER, new File(System.getProperty("user.home"), ".selridor/conf"));
    }

    public static File getLocalFolder() {
        return getFolder(PNAME_LOCAL_FOLDER, new File(System.getProperty("user.home"), ".selridor/local"));
    }

    public static File getTempFolder() {
        return getFolder(PNAME_TEMP_FOLDER, new File(System.getProperty("java.io.tmpdir"), "selridor"));
    }

    private static File getFolder(String p_pname, File p_default) {
        String i_path = System.getProperty(p_pname);
        // A property that is set but empty is ignored in favour of the default.
        File i_folder = ((i_path != null) && (i_path.length() > 0)) ? new File(i_path) : p_default;
        // A relative path is resolved against the working directory, so callers always receive an
        // absolute File.
        i_folder = i_folder.getAbsoluteFile();
        if (!i_folder.isDirectory()) {
            // mkdirs also creates missing parent folders; the path is returned whether or not the
            // folder exists afterwards.
            i_folder.mkdirs();
        }
        return i_folder;
    }
}

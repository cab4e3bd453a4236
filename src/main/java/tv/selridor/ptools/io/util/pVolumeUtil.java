/*
 * Looks up the file store of a path through java.nio and returns its name. An I/O failure,
 * including a path that does not exist, or a security failure gives null instead of an exception.
 */
package tv.selridor.ptools.io.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Volumes (disks) that files are on.
 */
public class pVolumeUtil {
    /**
     * The name of the volume that holds p_file (its label on Windows, its device on Unix), or null
     * when it cannot be told.
     */
    public static String getVolumeName(File p_file) {
        try {
            return Files.getFileStore(p_file.toPath()).name();
        } catch (IOException | SecurityException ex) {
            return null;
        }
    }
}

/*
 * Reads a properties file as UTF-8 text into an existing Properties, adding to or overwriting its
 * entries; the reader is closed even when reading fails, and IO errors reach the caller.
 */
package tv.selridor.ptools.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Loads properties files (UTF-8, java.util.Properties syntax).
 */
public class pPropertiesUtil {
    public static void load(Properties p_props, File p_file) throws IOException {
        try (Reader i_reader = new InputStreamReader(Files.newInputStream(p_file.toPath()), StandardCharsets.UTF_8)) {
            p_props.load(i_reader);
        }
    }
}

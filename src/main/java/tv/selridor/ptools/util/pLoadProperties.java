/*
 * Reads a properties resource from the class path as UTF-8 text into a pProperties, returning null
 * instead of throwing when the resource is missing or unreadable.
 */
package tv.selridor.ptools.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Loads properties from a class path resource.
 */
public class pLoadProperties {
    /**
     * The properties of the resource p_name (resolved like Class.getResourceAsStream), or null
     * when there is no such resource or it cannot be read.
     */
    public static pProperties loadProperties(Class<?> p_class, String p_name) {
        // try-with-resources closes the stream, also when reading fails.
        try (InputStream i_in = p_class.getResourceAsStream(p_name)) {
            if (i_in == null) {
                return null;
            }
            pProperties i_props = new pProperties();
            // The reader fixes the charset at UTF-8 rather than the platform default.
            i_props.load(new InputStreamReader(i_in, StandardCharsets.UTF_8));
            return i_props;
        } catch (IOException ex) {
            // Read errors are reported only when error tracing is on, while the caller always gets
            // null.
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("Properties", "Failed to load resource: ", p_name, ex);
            }
            return null;
        }
    }
}

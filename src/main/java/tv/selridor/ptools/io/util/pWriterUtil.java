/*
 * Writes a long as text in any radix: 255 in radix 16 gives "ff", and -10 in radix 2 gives
 * "-1010".
 */
package tv.selridor.ptools.io.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes values to writers.
 */
public class pWriterUtil {
    /**
     * Writes p_value in the radix p_radix.
     */
    public static void write(Writer p_writer, long p_value, int p_radix) throws IOException {
        p_writer.write(Long.toString(p_value, p_radix));
    }
}

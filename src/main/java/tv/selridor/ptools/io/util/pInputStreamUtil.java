/*
 * Drains a stream fully into a byte array. Try-with-resources closes the stream even when reading
 * throws.
 */
package tv.selridor.ptools.io.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads input streams.
 */
public class pInputStreamUtil {
    /**
     * All the bytes left in p_in, which is then closed.
     */
    public static byte[] readBytes(InputStream p_in) throws IOException {
        try (InputStream i_in = p_in) {
            return i_in.readAllBytes();
        }
    }
}

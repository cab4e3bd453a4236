/*
 * Wraps an OutputStream as a character writer whose encoding is UTF-8 by default, so output does
 * not depend on the platform's default charset.
 */
package tv.selridor.ptools.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * An OutputStreamWriter that writes UTF-8 unless told otherwise.
 */
public class pOutputStreamWriter extends OutputStreamWriter {
    public pOutputStreamWriter(OutputStream p_out) {
        super(p_out, StandardCharsets.UTF_8);
    }

    /**
     * Lets a caller pick another charset, which goes straight to OutputStreamWriter.
     */
    public pOutputStreamWriter(OutputStream p_out, Charset p_charset) {
        super(p_out, p_charset);
    }
}

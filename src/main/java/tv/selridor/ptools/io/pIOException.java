/*
 * Gives the program its own IOException subtype, carrying only the message handed to IOException.
 */
package tv.selridor.ptools.io;

import java.io.IOException;

/**
 * The program's own IOException, for failures that name the file concerned.
 */
public class pIOException extends IOException {
    private static final long serialVersionUID = 1L;

    public pIOException(String p_message) {
        super(p_message);
    }
}

/*
 * A FileNotFoundException subclass that carries only a message, so callers can catch the program's
 * own file-not-found failures separately.
 */
package tv.selridor.ptools.io;

import java.io.FileNotFoundException;

/**
 * The program's own FileNotFoundException, for failures that name the file concerned.
 */
public class pFileNotFoundException extends FileNotFoundException {
    private static final long serialVersionUID = 1L;

    public pFileNotFoundException(String p_message) {
        super(p_message);
    }
}

/*
 * Marks a path for deletion at JVM exit as soon as the object is built. The File-taking
 * constructor copies the path through the String constructor, so it registers the path too.
 */
package tv.selridor.ptools.io;

import java.io.File;

/**
 * A temporary file: users delete it once done with it (those who get a plain File leave it in
 * place), and it is deleted when the program ends if still there.
 */
public class pTempFile extends File {
    private static final long serialVersionUID = 1L;

    public pTempFile(String p_path) {
        super(p_path);
        deleteOnExit();
    }

    public pTempFile(File p_file) {
        this(p_file.getPath());
    }
}

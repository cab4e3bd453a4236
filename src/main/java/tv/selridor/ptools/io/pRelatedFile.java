/*
 * Pairs a path with a second File that it belongs to. The path is copied from p_file, so the
 * object acts as that file in every File method, and getRelatedFile hands back the partner.
 */
package tv.selridor.ptools.io;

import java.io.File;

/**
 * A file that goes with another one (for example a subtitle or an image beside a media file):
 * it is the file itself, and knows the file that it relates to.
 */
public class pRelatedFile extends File {
    private static final long serialVersionUID = 1L;

    private final File m_related;

    public pRelatedFile(File p_file, File p_related) {
        super(p_file.getPath());
        m_related = p_related;
    }

    public File getRelatedFile() {
        return m_related;
    }
}

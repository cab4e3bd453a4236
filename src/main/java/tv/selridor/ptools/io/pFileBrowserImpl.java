/*
 * Wraps a Swing FileSystemView in a single shared instance that answers the root of the file
 * system.
 */
package tv.selridor.ptools.io;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

/**
 * Browses the file system as a file chooser shows it (this works headless too).
 */
public class pFileBrowserImpl {
    /**
     * The browser of the platform's file system view.
     */
    public static final pFileBrowserImpl DEFAULT_FILESYSTEMVIEW = new pFileBrowserImpl(FileSystemView.getFileSystemView());

    private final FileSystemView m_view;

    private pFileBrowserImpl(FileSystemView p_view) {
        m_view = p_view;
    }

    /**
     * The first root of the view ("/" on Unix).
     */
    public File getRoot() {
        File[] i_roots = m_view.getRoots();
        // A view with no roots falls back to the path made of the platform's file separator alone.
        return ((i_roots != null) && (i_roots.length > 0)) ? i_roots[0] : new File(File.separator);
    }
}

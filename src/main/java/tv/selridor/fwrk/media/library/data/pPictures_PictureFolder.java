/*
 * Represents one picture folder of the library and works on the picture files directly inside it.
 * A file counts as a picture when its lower-cased extension is one of the suffixes ImageIO can
 * read, a set filled once in the static block; getImageCount and the optimizing job share that
 * test through isPicture. getHierarchyName turns the folder's ancestors into a backslash-joined
 * path, but only when the library groups pictures by folder. optimize wraps optimizeImpl in a
 * framework task that runs either in the caller's thread or in a daemon thread, and stores any
 * error that stops it as the task's output.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import javax.imageio.ImageIO;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.swing.util.pSwingUtil;

/**
 * A folder of pictures. When the library uses folders as groups, the folders above it give the
 * group that it goes in.
 */
public class pPictures_PictureFolder extends pMediaLibrary.pMediaDocument {
    /**
     * The metadata that imports a folder as a picture folder.
     */
    public static final pMapUtil.pReadOnlyMap<CharSequence, Object> METADATA_TYPE_PICTUREFOLDER;

    /**
     * The extensions, in lower case, of the pictures that the JDK reads.
     */
    private static final HashSet<String> PICTURE_EXTENSIONS = new HashSet<String>();

    static {
        HashMap<CharSequence, Object> i_metadata = new HashMap<CharSequence, Object>();
        // A picture folder takes the first of the types that the library gives for picture folders
        // as its "metadata.type".
        i_metadata.put("metadata.type", pMediaLibraryConstants.getTypesForPictureFolders()[0]);
        METADATA_TYPE_PICTUREFOLDER = new pMapUtil.pReadOnlyMap_Map<CharSequence, Object>(i_metadata);
        for (String i_suffix : ImageIO.getReaderFileSuffixes()) {
            // Suffixes are lower-cased with Locale.ROOT, the same way getExtension lower-cases
            // names, so lookups match whatever the default locale is (in Turkish, 'I' would not
            // become 'i').
            PICTURE_EXTENSIONS.add(i_suffix.toLowerCase(Locale.ROOT));
        }
    }

    public pPictures_PictureFolder(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id) {
        super(p_parent, p_file, p_id);
    }

    private static String getExtension(String p_name) {
        // A name with no dot, or whose only dot is first as in ".hidden", gives null; "photo.JPG"
        // gives "jpg" and "archive.tar.gz" gives "gz".
        int i_pos = p_name.lastIndexOf('.');
        return i_pos > 0 ? p_name.substring(i_pos + 1).toLowerCase(Locale.ROOT) : null;
    }

    private static boolean isPicture(File p_file) {
        String i_ext = getExtension(p_file.getName());
        // The set lookup runs before isFile, so the file system is asked only for names with a
        // readable extension; a folder named "x.jpg" is rejected at this last step.
        return i_ext != null && PICTURE_EXTENSIONS.contains(i_ext) && p_file.isFile();
    }

    /**
     * The number of pictures in the folder, 0 when the folder cannot be found.
     */
    public int getImageCount() {
        File i_folder = getResolvedFile();
        // listFiles gives null when the path is not a readable folder, so a missing resolved file
        // and an unreadable folder both leave the count at 0. Only direct children are counted,
        // never the files in subfolders.
        File[] i_files = i_folder != null ? i_folder.listFiles() : null;
        int i_count = 0;
        if (i_files != null) {
            for (File i_file : i_files) {
                if (isPicture(i_file)) {
                    i_count++;
                }
            }
        }
        return i_count;
    }

    /**
     * The path of the folder's parent, its names joined by '\' and without the root, such as
     * "home\\me\\Pictures" for "/home/me/Pictures/Trip". Empty when the library does not use
     * folders as the groups of "pictures.groups", or for a folder at the root.
     */
    public String getHierarchyName() {
        // The flag is read for the "pictures.groups" list; when it is off, every folder has an
        // empty hierarchy name.
        if (!getMediaLibrary().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_USE_FOLDER_AS_GROUP, "pictures.groups")) {
            return "";
        }
        // The absolute form gives a relative file parents to walk. The walk starts at the parent,
        // so the folder's own name is never part of the result.
        File i_parent = getFile().getAbsoluteFile().getParentFile();
        StringBuilder i_result = new StringBuilder();
        // Walks up to the root, whose name is empty, putting each name in front: for
        // "/home/me/Pictures/Trip" the result grows as "Pictures", "me\Pictures", then
        // "home\me\Pictures".
        for (; i_parent != null && i_parent.getName().length() > 0; i_parent = i_parent.getParentFile()) {
            if (i_result.length() > 0) {
                // The separator goes in before the next name, so there is none at either end.
                i_result.insert(0, '\\');
            }
            i_result.insert(0, i_parent.getName());
        }
        return i_result.toString();
    }

    /**
     * Makes the thumbnails of the pictures of a folder, and their scaled copies when p_scale is
     * set, through the framework's file update. The pictures are the files that the JDK reads
     * by their extension, and the files without extension (as the library stores its own
     * images).
     *
     * @param p_wait {@code true} to do it in the calling thread, {@code false} to do it in a
     *            thread of its own.
     * @return the task, whose output is the error that stopped it, if any.
     */
    public static pMediaLibrary.pFutureTask_WithJSONStatus optimize(final File p_folder, final boolean p_scale, boolean p_wait) {
        // Errors are caught inside run, so the task always completes and the caller finds a
        // failure in the output data instead of in a thrown exception.
        pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] { p_folder }) {
            @Override
            public void run() {
                try {
                    optimizeImpl(p_folder, p_scale);
                } catch (Throwable ex) {
                    setOutputData(new Object[] { ex });
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibrary", "Failed to optimize picture folder: ", p_folder.getAbsolutePath(), ex);
                    }
                }
            }
        };
        i_runnable.setTitle("Optimize ".concat(p_folder.getName()));
        pMediaLibrary.pFutureTask_WithJSONStatus i_task = new pMediaLibrary.pFutureTask_WithJSONStatus(i_runnable, Boolean.TRUE);
        if (p_wait) {
            // With p_wait the task has finished when optimize returns. Otherwise a daemon thread
            // named after the title runs it, which does not keep the JVM alive at exit, and the
            // returned task may still be running.
            i_task.run();
        } else {
            Thread i_thread = new Thread(i_task, i_runnable.getTitle());
            i_thread.setDaemon(true);
            i_thread.start();
        }
        return i_task;
    }

    /**
     * Works on a sorted snapshot of the folder's entries, so pictures are processed in name order
     * and files added while it runs are not seen.
     */
    private static void optimizeImpl(File p_folder, boolean p_scale) {
        File[] i_files = p_folder.listFiles();
        // A missing or unreadable folder gives null from listFiles, and then nothing is made, not
        // even the thumbs folder.
        if (i_files == null) {
            return;
        }
        Arrays.sort(i_files);
        // The "=Thumbs" folder, and with p_scale one folder per scaling size, exist before any
        // picture is processed; mkdirs leaves folders that already exist as they are.
        new File(p_folder, "=Thumbs").mkdirs();
        if (p_scale) {
            for (pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES) {
                new File(p_folder, i_size.getThumbFolderName()).mkdirs();
            }
        }
        for (File i_file : i_files) {
            // Besides readable pictures, plain files with no extension (getExtension gives null,
            // as for "IMG0001" or ".cache") are passed on too; subfolders, the thumbs folders
            // among them, fail isFile and are skipped.
            if (isPicture(i_file) || (i_file.isFile() && getExtension(i_file.getName()) == null)) {
                try {
                    tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().update(i_file);
                } catch (Throwable ex) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibrary", "Failed to optimize picture: ", i_file.getAbsolutePath(), ex);
                    }
                }
            }
        }
    }
}

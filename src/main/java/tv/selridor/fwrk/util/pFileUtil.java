/*
 * Keeps the files derived from a picture in step with it: a thumbnail, an artwork file and scaled
 * copies in the "=Scaled<w>x<h>" folders beside it. update() and created() rebuild them through
 * scale(). rename() and delete() first ask getDerivedFiles() for source/target pairs, then act on
 * the main file and on every pair whose source exists. Deletion goes either to the desktop trash
 * or a time-stamped folder under the local folder, or removes the tree outright. The class keeps
 * no state of its own, so one shared instance serves every caller.
 */
package tv.selridor.fwrk.util;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * The file operations of the framework that keep the files derived from a picture in step with
 * it: its thumbnail in the "=Thumbs" folder beside it and its scaled copies in the
 * "=Scaled&lt;width&gt;x&lt;height&gt;" folders beside it (see pMediaPlugin), made for the folders
 * that exist, renamed and deleted with it. Deleted files can go to the recycle bin: the desktop's
 * trash when there is one, else the folder "recycle" of the local folder.
 */
public class pFileUtil {
    /**
     * The largest width and height of a thumbnail.
     */
    private static final int THUMBNAIL_SIZE = 256;

    /**
     * The whole folder name must match, so "=Scaled640x480" gives the groups 640 and 480, while
     * "=Scaled640x480b" and "x=Scaled1x1" are not scaled folders.
     */
    private static final Pattern PATTERN_SCALED_FOLDER = Pattern.compile("=Scaled([0-9]+)x([0-9]+)");

    /**
     * Created when the class loads; pFileUtil has no instance fields, so every caller can share
     * it.
     */
    private static final pFileUtil INSTANCE = new pFileUtil();

    public static pFileUtil getDefaultInstance() {
        return INSTANCE;
    }

    /**
     * (Re)makes the derived files of the picture p_file: its thumbnail when its folder has a
     * "=Thumbs" folder, and a copy in each "=Scaled&lt;w&gt;x&lt;h&gt;" folder beside it.
     */
    public void update(File p_file) throws IOException {
        // The absolute form makes sure a bare relative name such as "a.jpg" still has a parent
        // folder.
        File i_folder = p_file.getAbsoluteFile().getParentFile();
        String i_name = p_file.getName();
        // The thumbnail is only refreshed when its subfolder already exists; update never creates
        // it, unlike updateThumbnail.
        if (new File(i_folder, pMediaPlugin.FILE_ARTWORK_SUBFOLDERS).isDirectory()) {
            scale(p_file, pMediaPlugin.getThumbnailFile(i_folder, i_name), THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        }
        // listFiles gives null when the folder cannot be listed, and then no scaled copy is made.
        File[] i_folders = i_folder.listFiles(File::isDirectory);
        if (i_folders != null) {
            for (File i_scaled : i_folders) {
                Matcher i_matcher = PATTERN_SCALED_FOLDER.matcher(i_scaled.getName());
                if (i_matcher.matches()) {
                    // The regex only lets digits through, but a number beyond int range still
                    // makes parseInt throw NumberFormatException and ends the loop.
                    scale(p_file, pMediaPlugin.getScaledFile(i_scaled, i_name), Integer.parseInt(i_matcher.group(1)),
                            Integer.parseInt(i_matcher.group(2)));
                }
            }
        }
    }

    /**
     * Makes the picture p_thumbnail the artwork of p_file kept beside it (see
     * pMediaPlugin.getArtworkFile), scaled down to the thumbnail size.
     */
    public void updateThumbnail(File p_file, File p_thumbnail) throws IOException {
        File i_artwork = pMediaPlugin.getArtworkFile(p_file.getAbsoluteFile());
        // The artwork's folder may not exist yet; createDirectories also succeeds when it is
        // already there.
        Files.createDirectories(i_artwork.getParentFile().toPath());
        scale(p_thumbnail, i_artwork, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    /**
     * The new file p_file was made (downloaded, say): its derived files are made.
     */
    public void created(File p_file) throws IOException {
        update(p_file);
    }

    /**
     * Creates the folder p_folder (and those above it); false when it was not created.
     */
    public boolean createFolder(File p_folder) {
        // mkdirs also returns false when the folder already exists, so false does not always mean
        // a failure.
        return p_folder.mkdirs();
    }

    /**
     * The file p_file and, when it is a folder, the files and folders in it (in its sub folders
     * too with p_recursive).
     */
    public List<File> getFiles(File p_file, boolean p_recursive) {
        ArrayList<File> i_result = new ArrayList<File>();
        // p_file comes first even when it is not a folder or does not exist, so the list is never
        // empty.
        i_result.add(p_file);
        addFiles(p_file, p_recursive, i_result);
        return i_result;
    }

    private static void addFiles(File p_folder, boolean p_recursive, List<File> p_result) {
        // Null for a plain file, a missing path or an unreadable folder, which ends the recursion;
        // each folder is added before its content.
        File[] i_files = p_folder.listFiles();
        if (i_files == null) {
            return;
        }
        for (File i_file : i_files) {
            p_result.add(i_file);
            if (p_recursive && i_file.isDirectory()) {
                addFiles(i_file, true, p_result);
            }
        }
    }

    /**
     * Renames p_source into p_target, replacing an existing target, with its derived files.
     */
    public boolean rename(File p_source, File p_target) throws IOException {
        return rename(p_source, p_target, true, true);
    }

    /**
     * Renames (moves) p_source into p_target; with p_related its derived files follow it (into
     * the same derived folders beside p_target); with p_replace an existing p_target is replaced,
     * else the rename fails. Returns whether it was renamed.
     */
    public boolean rename(File p_source, File p_target, boolean p_related, boolean p_replace) throws IOException {
        if (!p_source.exists()) {
            return false;
        }
        // An existing target only blocks the rename when replacing is off and the target is not
        // the source itself under its canonical path, so renaming a file onto itself (for example
        // a case-only change) still goes ahead.
        if (p_target.exists() && !p_replace && !p_target.getCanonicalFile().equals(p_source.getCanonicalFile())) {
            return false;
        }
        // Both parents are taken before the move, because getDerivedFiles needs the source's
        // folder and names after the source has left it.
        File i_folder = p_source.getAbsoluteFile().getParentFile();
        File i_folder_target = p_target.getAbsoluteFile().getParentFile();
        // The main file moves first; if that throws, no derived file has been touched.
        move(p_source, p_target);
        if (p_related) {
            for (File[] i_derived : getDerivedFiles(i_folder, p_source.getName(), i_folder_target, p_target.getName())) {
                // Only derived files that exist are moved. mkdirs creates the thumbnail or scaled
                // folder beside the target when it is missing there.
                if (i_derived[0].isFile()) {
                    i_derived[1].getParentFile().mkdirs();
                    move(i_derived[0], i_derived[1]);
                }
            }
        }
        return true;
    }

    private static void move(File p_source, File p_target) throws IOException {
        // The caller decides about replacing; here an existing target is always overwritten.
        Files.move(p_source.toPath(), p_target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes p_file (a folder with its content) and its derived files; with p_recycle
     * it goes to the recycle bin instead. With p_verbose the deletion is traced. Returns whether
     * it is gone.
     */
    public boolean delete(File p_file, boolean p_verbose, boolean p_recycle) throws IOException {
        // A missing file counts as already deleted, so the result is true.
        if (!p_file.exists()) {
            return true;
        }
        File i_folder = p_file.getAbsoluteFile().getParentFile();
        // The pairs are computed while the file still exists, before the main file is recycled or
        // deleted.
        List<File[]> i_derived = getDerivedFiles(i_folder, p_file.getName(), null, null);
        if (p_verbose && pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("FileUtil", p_recycle ? "Recycling: " : "Deleting: ", p_file.getAbsolutePath());
        }
        if (p_recycle) {
            recycle(p_file);
        } else {
            deleteTree(p_file);
        }
        // Derived files are always deleted outright, even when the main file goes to the recycle
        // bin; Files.delete throws when one cannot be removed.
        for (File[] i_files : i_derived) {
            if (i_files[0].isFile()) {
                Files.delete(i_files[0].toPath());
            }
        }
        // The result comes from checking the disk again, not from the steps above.
        return !p_file.exists();
    }

    private static void recycle(File p_file) throws IOException {
        // The desktop trash is tried first; when the platform does not support it or moveToTrash
        // returns false, the file goes to the local recycle folder.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)) {
            if (Desktop.getDesktop().moveToTrash(p_file)) {
                return;
            }
        }
        // Each call gets its own folder named after the current time down to the millisecond, so
        // recycling two files with the same name does not overwrite one with the other.
        File i_bin = new File(new File(pConfigUtil.getLocalFolder(), "recycle"),
                new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date()));
        Files.createDirectories(i_bin.toPath());
        move(p_file, new File(i_bin, p_file.getName()));
    }

    private static void deleteTree(File p_file) throws IOException {
        // The walk deletes each file when it visits it and each folder in postVisitDirectory,
        // after its content, so folders are empty when they are removed; a plain p_file is just
        // visited and deleted.
        Files.walkFileTree(p_file.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path p_path, BasicFileAttributes p_attrs) throws IOException {
                Files.delete(p_path);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path p_dir, IOException p_error) throws IOException {
                Files.delete(p_dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * The derived files of the file p_name of p_folder (thumbnail, artwork, scaled copies), each
     * paired with the same file for p_name_target of p_folder_target (null when not given).
     */
    private static List<File[]> getDerivedFiles(File p_folder, String p_name, File p_folder_target, String p_name_target) {
        ArrayList<File[]> i_result = new ArrayList<File[]>();
        File i_source = new File(p_folder, p_name);
        // With no target name (as in delete) every pair's second entry is null.
        File i_target = (p_name_target != null) ? new File(p_folder_target, p_name_target) : null;
        i_result.add(new File[] { pMediaPlugin.getThumbnailFile(p_folder, p_name),
                (i_target != null) ? pMediaPlugin.getThumbnailFile(p_folder_target, p_name_target) : null });
        i_result.add(new File[] { pMediaPlugin.getArtworkFile(i_source), (i_target != null) ? pMediaPlugin.getArtworkFile(i_target) : null });
        // Only the scaled folders beside the source are listed; each target is the folder of the
        // same name beside the target, which may not exist yet.
        File[] i_folders = p_folder.listFiles(File::isDirectory);
        if (i_folders != null) {
            for (File i_scaled : i_folders) {
                if (PATTERN_SCALED_FOLDER.matcher(i_scaled.getName()).matches()) {
                    i_result.add(new File[] { pMediaPlugin.getScaledFile(i_scaled, p_name),
                            (i_target != null) ? pMediaPlugin.getScaledFile(new File(p_folder_target, i_scaled.getName()), p_name_target) : null });
                }
            }
        }
        return i_result;
    }

    /**
     * Writes the picture p_source into p_target, scaled down to fit p_width x p_height, in the
     * format of p_target's extension (JPEG when it has none that ImageIO writes); a picture that
     * fits is copied as it is when both files have the same extension.
     */
    private static void scale(File p_source, File p_target, int p_width, int p_height) throws IOException {
        // ImageIO.read returns null when no installed reader understands the file.
        BufferedImage i_image = ImageIO.read(p_source);
        if (i_image == null) {
            throw new IOException("Not a picture: " + p_source.getAbsolutePath());
        }
        String i_ext = getExtension(p_target);
        int i_width = i_image.getWidth();
        int i_height = i_image.getHeight();
        // A picture that already fits keeps its size; it is copied byte for byte only when the
        // extensions match, and otherwise falls through to be re-encoded at its own size.
        if ((i_width <= p_width) && (i_height <= p_height)) {
            if (i_ext.equals(getExtension(p_source))) {
                Files.copy(p_source.toPath(), p_target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            }
        } else {
            // One ratio for both axes keeps the aspect: 1024x768 into 256x256 gives min(0.25,
            // 0.333) = 0.25, so 256x192.
            double i_ratio = Math.min((double) p_width / i_width, (double) p_height / i_height);
            // The floor of 1 keeps a side from rounding to zero: 10000x10 into 256x256 gives ratio
            // 0.0256, so a height of 0.256 becomes 1, not 0.
            i_width = Math.max(1, (int) Math.round(i_width * i_ratio));
            i_height = Math.max(1, (int) Math.round(i_height * i_ratio));
        }
        // A target extension that ImageIO cannot write (or an empty one) is written as JPEG data
        // under the target's own name.
        String i_format = ImageIO.getImageWritersBySuffix(i_ext).hasNext() ? i_ext : "jpeg";
        // JPEG and BMP get an opaque RGB image; other formats keep an alpha channel.
        boolean i_alpha = !i_format.equals("jpeg") && !i_format.equals("jpg") && !i_format.equals("bmp");
        BufferedImage i_scaled = new BufferedImage(i_width, i_height, i_alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D i_g = i_scaled.createGraphics();
        try {
            i_g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            i_g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // For opaque formats, transparent pixels are drawn over white instead of turning
            // black.
            i_g.drawImage(i_image, 0, 0, i_width, i_height, i_alpha ? null : Color.WHITE, null);
        } finally {
            i_g.dispose();
        }
        // ImageIO.write returns false when no writer takes the format and image type; that is
        // turned into an exception.
        if (!ImageIO.write(i_scaled, i_format, p_target)) {
            throw new IOException("Cannot write " + i_format + ": " + p_target.getAbsolutePath());
        }
    }

    /**
     * The extension of p_file's name in lower case, without the dot ("" when it has none).
     */
    private static String getExtension(File p_file) {
        String i_name = p_file.getName();
        int i_dot = i_name.lastIndexOf('.');
        // Requiring i_dot > 0 means a name that only starts with a dot, such as ".hidden", has no
        // extension; "a.JPG" gives "jpg".
        return (i_dot > 0) ? i_name.substring(i_dot + 1).toLowerCase(Locale.ROOT) : "";
    }
}

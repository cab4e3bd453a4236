/*
 * Registers the media library server as a framework plug-in. The server class is loaded by name,
 * and its static start and stop methods are called through reflection with empty argument arrays.
 * Static helpers build the paths of artwork, thumbnails and scaled copies, write pictures as JPEG
 * with optional downscaling, and read picture sizes without decoding the pixels. pImageMetadata
 * looks up width, height and date taken in three places in a fixed order: the folder's metadata,
 * then the thumbnails' metadata, then the file itself. getDefaultInstance() adds the singleton to
 * the framework's plug-in manager when the manager does not have it yet.
 */
package tv.selridor.fwrk.plugin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pProperties;

/**
 * The media plug-in: the media library server as a plug-in of the framework (started and
 * stopped through the static start(String[]) and stop(String[]) of its class), and where the
 * artwork, thumbnails and scaled copies of media files are kept beside them.
 * <p>
 * Beside a picture "a.jpg" of a folder: its thumbnail "=Thumbs/a.jpg", the thumbnails' metadata
 * "=Thumbs/metadata.cfg" (keys "(a.jpg).metadata.owidth", "(a.jpg).metadata.oheight", ...), and its
 * scaled copies "&lt;scaled folder&gt;/a.jpg". The artwork of another media file "m.avi" is
 * "=Thumbs/m.avi.jpg".
 */
public class pMediaPlugin extends pPlugin {
    /**
     * The sub folder that holds the artwork and thumbnails of the files of a folder (not a folder
     * of pictures itself).
     */
    public static final String FILE_ARTWORK_SUBFOLDERS = "=Thumbs";

    /**
     * The metadata file of the thumbnails, relative to the folder of the pictures.
     */
    public static final String FILE_THUMB_PREFIX_AND_METADATA = FILE_ARTWORK_SUBFOLDERS + "/metadata.cfg";

    /**
     * The class of the media library server, run as this plug-in.
     */
    private static final String CLASS_SERVER = "tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer";

    /**
     * The version of the plug-in: "&lt;version&gt; (&lt;build&gt;)".
     */
    private static final String VERSION = "1.0.0";

    /**
     * The metadata of pictures, read from their metadata files or from the pictures themselves.
     */
    public static class pImageMetadata {
        /**
         * Each pImageMetadata owns its formatters. Locale.ROOT makes parsing and formatting
         * independent of the default locale.
         */
        private final SimpleDateFormat m_format_imagemagick = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT);

        private final SimpleDateFormat m_format_json = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);

        public pImageMetadata() {
        }

        /**
         * The width of the picture p_file: "(name).metadata.width" of its folder's metadata
         * p_props, else "(name).metadata.owidth" of the thumbnails' metadata p_props_thumbs, else
         * read from the file; null when unknown.
         */
        public static String getWidth(File p_file, pProperties p_props, pProperties p_props_thumbs) {
            // p_width true makes getSize() take index 0 of the size that readSize() returns.
            return getSize(p_file, p_props, p_props_thumbs, ").metadata.width", ").metadata.owidth", true);
        }

        /**
         * The height of the picture p_file, as getWidth (keys "metadata.height" and
         * "metadata.oheight").
         */
        public static String getHeight(File p_file, pProperties p_props, pProperties p_props_thumbs) {
            return getSize(p_file, p_props, p_props_thumbs, ").metadata.height", ").metadata.oheight", false);
        }

        private static String getSize(File p_file, pProperties p_props, pProperties p_props_thumbs, String p_key, String p_key_thumbs,
                boolean p_width) {
            String i_name = p_file.getName();
            // A value that pString.isValid() rejects counts as missing, and the lookup moves on to
            // the thumbnails' metadata.
            String i_value = (p_props != null) ? p_props.getProperty("(", i_name, p_key, null) : null;
            if (!pString.isValid(i_value) && (p_props_thumbs != null)) {
                i_value = p_props_thumbs.getProperty("(", i_name, p_key_thumbs, null);
            }
            if (!pString.isValid(i_value)) {
                // The file is read only as a last resort, and each call reads it again. When
                // neither metadata has a size, getWidth() and getHeight() each open the file; for
                // a 4000x3000 picture they return "4000" and "3000".
                int[] i_size = readSize(p_file);
                if (i_size != null) {
                    i_value = Integer.toString(p_width ? i_size[0] : i_size[1]);
                }
            }
            return i_value;
        }

        /**
         * The date the picture p_file (named p_name) was taken, as "yyyy-MM-ddTHH:mm:ss":
         * "(name).metadata.release.date" of p_props, else of p_props_thumbs (ImageMagick form
         * "yyyy:MM:dd HH:mm:ss"), else the file's release date; "-1" when unknown.
         */
        public String getDateTaken(File p_file, String p_name, pProperties p_props, pProperties p_props_thumbs) {
            String i_value = (p_props != null) ? p_props.getProperty("(", p_name, ").metadata.release.date", null) : null;
            if (!pString.isValid(i_value) && (p_props_thumbs != null)) {
                i_value = p_props_thumbs.getProperty("(", p_name, ").metadata.release.date", null);
            }
            if (pString.isValid(i_value)) {
                try {
                    // A value in the ImageMagick form is rewritten into the dash-and-"T" form. A
                    // value that does not parse that way is returned unchanged.
                    Date i_date = m_format_imagemagick.parse(i_value);
                    i_value = m_format_json.format(i_date);
                } catch (ParseException ex) {
                    // the value is kept as written
                }
            }
            if (!pString.isValid(i_value)) {
                // The last fallback is the string provider registered under
                // "metadata.release.date", applied to the file.
                i_value = pStringProviders.getDefaultInstance("metadata.release.date", false).toString(p_file);
            }
            // "-1" is the marker returned when none of the three sources gave a valid value.
            return pString.isValid(i_value) ? i_value : "-1";
        }
    }

    private static final class pHolder {
        static final pMediaPlugin INSTANCE = new pMediaPlugin();
    }

    /**
     * The plug-in is created by the media library server as it starts (its class asks for the
     * version), so it starts RUNNING; it is registered with the framework's plug-in manager.
     */
    private pMediaPlugin() {
        // Because the plug-in is built in a running state, canStart() is false, so the manager's
        // start() will not call startImpl() unless the plug-in has been stopped first.
        super("media", "Media Library Server", pStateHandler.STATE.RUNNING);
    }

    public static pMediaPlugin getDefaultInstance() {
        pMediaPlugin i_plugin = pHolder.INSTANCE;
        pPluginManager i_mgr = pFramework.getDefaultInstance().getPluginManager();
        // Only a call that finds no plug-in with this id adds it; later calls just return the
        // instance.
        if (i_mgr.getPluginByID(i_plugin.getID()) == null) {
            i_mgr.addPlugin(i_plugin);
        }
        return i_plugin;
    }

    /**
     * "&lt;VERSION&gt; (&lt;build&gt;)": the build is the implementation version of the package's
     * JAR, or "dev" when the classes do not come from a JAR that names it.
     */
    public String getVersion() {
        String i_build = pMediaPlugin.class.getPackage().getImplementationVersion();
        // Without an implementation version the result is "1.0.0 (dev)".
        return VERSION + " (" + (pString.isValid(i_build) ? i_build : "dev") + ")";
    }

    @Override
    protected void startImpl() throws Exception {
        // The target is null because the server method is static. The cast to Object makes the
        // empty array the method's single String[] argument; without the cast it would be spread
        // as the varargs array, meaning no arguments.
        getServerMethod("start").invoke(null, (Object) new String[0]);
    }

    @Override
    protected void stopImpl() throws Exception {
        getServerMethod("stop").invoke(null, (Object) new String[0]);
    }

    private static Method getServerMethod(String p_name) throws ReflectiveOperationException {
        // The class is looked up by name on every call. ClassNotFoundException and
        // NoSuchMethodException reach pPlugin.start() or stop(), which leave the plug-in FAILED.
        return Class.forName(CLASS_SERVER).getMethod(p_name, String[].class);
    }

    /**
     * The artwork of the media file p_file kept by the plug-in (it may not exist).
     */
    public static File getArtworkFile(File p_file) {
        String i_name = p_file.getName();
        String i_lower = i_name.toLowerCase(Locale.ROOT);
        // The suffix check ignores case, so "Photo.JPEG" keeps its own name under "=Thumbs"
        // instead of getting ".jpg" added.
        if (i_lower.endsWith(".jpg") || i_lower.endsWith(".jpeg")) {
            // For a bare file name getParentFile() is null, and new File(null, "=Thumbs") gives a
            // path relative to the working directory.
            return getThumbnailFile(p_file.getParentFile(), i_name);
        }
        return getThumbnailFile(p_file.getParentFile(), i_name.concat(".jpg"));
    }

    /**
     * The thumbnail of the picture p_name of the folder p_folder (it may not exist).
     */
    public static File getThumbnailFile(File p_folder, String p_name) {
        return new File(new File(p_folder, FILE_ARTWORK_SUBFOLDERS), p_name);
    }

    /**
     * The scaled copy of the picture p_name in the folder of scaled copies p_folder (it may not
     * exist).
     */
    public static File getScaledFile(File p_folder, String p_name) {
        return new File(p_folder, p_name);
    }

    /**
     * Writes the picture p_source as a JPEG file p_target, scaled down to p_height pixels high
     * when it is higher (p_height &lt;= 0: not scaled); p_target gets the modification date of
     * p_date_source. The three files may be the same.
     */
    public static void saveToJPEG(File p_source, File p_target, File p_date_source, int p_height) throws IOException {
        // The date is read before anything is written, because p_target may be the same file as
        // p_date_source and would lose its old timestamp once rewritten.
        long i_date = p_date_source.lastModified();
        BufferedImage i_image = ImageIO.read(p_source);
        // ImageIO.read() returns null when no installed reader recognizes the file.
        if (i_image == null) {
            throw new IOException("Not a picture: " + p_source.getAbsolutePath());
        }
        int i_width = i_image.getWidth();
        int i_height = i_image.getHeight();
        if ((p_height > 0) && (i_height > p_height)) {
            // Scaling keeps the aspect ratio: a 4000x3000 picture with p_height 600 becomes
            // 800x600. A 1x5000 strip would round to width 0, which max() raises to 1.
            i_width = Math.max(1, (int) Math.round((double) i_width * p_height / i_height));
            i_height = p_height;
        }
        // TYPE_INT_RGB has no alpha channel. Drawing onto it with a white background turns
        // transparent pixels white; the source is also fully in memory at this point, so p_target
        // may be the same file as p_source.
        BufferedImage i_rgb = new BufferedImage(i_width, i_height, BufferedImage.TYPE_INT_RGB);
        Graphics2D i_g = i_rgb.createGraphics();
        try {
            i_g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            i_g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            i_g.drawImage(i_image, 0, 0, i_width, i_height, java.awt.Color.WHITE, null);
        } finally {
            i_g.dispose();
        }
        ImageWriter i_writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try {
            ImageWriteParam i_param = i_writer.getDefaultWriteParam();
            i_param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            i_param.setCompressionQuality(0.85f);
            // getAbsoluteFile() gives a bare relative name a parent folder, which can then be
            // created.
            File i_parent = p_target.getAbsoluteFile().getParentFile();
            if (i_parent != null) {
                i_parent.mkdirs();
            }
            // Deleting first makes sure that no bytes of an older, longer file remain past the end
            // of the new one, because the image output stream writes over the existing file
            // instead of emptying it.
            p_target.delete();
            try (ImageOutputStream i_out = ImageIO.createImageOutputStream(p_target)) {
                i_writer.setOutput(i_out);
                i_writer.write(null, new IIOImage(i_rgb, null, null), i_param);
            }
        } finally {
            i_writer.dispose();
        }
        // lastModified() returns 0 when the date file does not exist or cannot be read, and the
        // target then keeps its new timestamp.
        if (i_date > 0L) {
            p_target.setLastModified(i_date);
        }
    }

    /**
     * The width and height of the picture p_file, read from its header; null when it is not a
     * picture.
     */
    static int[] readSize(File p_file) {
        try (ImageInputStream i_in = ImageIO.createImageInputStream(p_file)) {
            if (i_in == null) {
                return null;
            }
            Iterator<ImageReader> i_readers = ImageIO.getImageReaders(i_in);
            if (!i_readers.hasNext()) {
                return null;
            }
            ImageReader i_reader = i_readers.next();
            try {
                i_reader.setInput(i_in);
                // Index 0 is the first image of formats that hold several images. Only the size is
                // asked for, so the pixels are not decoded.
                return new int[] { i_reader.getWidth(0), i_reader.getHeight(0) };
            } finally {
                i_reader.dispose();
            }
        } catch (IOException ex) {
            // I/O failures give the same null as files that are not pictures.
            return null;
        }
    }
}

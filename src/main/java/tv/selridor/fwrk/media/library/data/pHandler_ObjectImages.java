/*
 * Turns the '|'-separated image URIs stored in one value of a library object into a cached list of
 * image documents, which is rebuilt only when the text of that value changes. copyImageToChildren
 * finds an object's image file and copies it, recursively, beside every document under that
 * object. imageURItoFile and imageFiletoFile decode an image from a URI or a file, and toFile
 * scales it and saves it as a temporary JPEG. An instance holds its object until dispose; after
 * that, getImages returns an empty list.
 */
package tv.selridor.fwrk.media.library.data;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import javax.imageio.ImageIO;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSwingUtil;

/**
 * The images of a library object: the image URIs that one of its values lists, separated by
 * '|', as image documents. The static helpers turn an image URI or file into a JPEG file of a
 * given height and copy an object's image to the media files of its children.
 */
public class pHandler_ObjectImages {
    /**
     * Set to null by dispose; while it is null, getImages reads no value.
     */
    private pMediaLibrary.pMediaLibrary_Object m_object;

    private final String m_name;

    /**
     * The text the cached list was built from; comparing it with the current text decides whether
     * to rebuild.
     */
    private String m_data_value;

    /**
     * The cached documents, keyed by trimmed URI; null until the first getImages call and again
     * after dispose.
     */
    private pSwingUtil.pDefaultHashtableSimpleList<String, Object> m_data_images;

    public pHandler_ObjectImages(pMediaLibrary.pMediaLibrary_Object p_object) {
        this(p_object, "metadata.image.uris");
    }

    /**
     * @param p_name the name of the value that lists the image URIs.
     */
    public pHandler_ObjectImages(pMediaLibrary.pMediaLibrary_Object p_object, String p_name) {
        m_object = p_object;
        m_name = p_name;
    }

    /**
     * The list is built again whenever the value that lists the URIs has changed. URIs that do
     * not parse are left out.
     */
    public synchronized pSimpleList getImages() {
        Object i_obj = m_object != null ? m_object.getValue(m_name) : null;
        String i_value = i_obj != null ? i_obj.toString() : null;
        // Reuses the cache while the text is unchanged, with null matching null; the first call
        // always builds, because the cache starts null.
        if (m_data_images != null && (i_value == null ? m_data_value == null : i_value.equals(m_data_value))) {
            return m_data_images;
        }
        pSwingUtil.pDefaultHashtableSimpleList<String, Object> i_images = new pSwingUtil.pDefaultHashtableSimpleList<String, Object>(4);
        if (i_value != null) {
            // split takes a regular expression, so the pipe is escaped; "a.jpg | |b.png" gives two
            // entries once blanks are trimmed and skipped.
            for (String i_uri : i_value.split("\\|")) {
                i_uri = i_uri.trim();
                if (i_uri.length() == 0) {
                    continue;
                }
                try {
                    i_images.put(i_uri, new pImageURIDocument(new URI(i_uri)));
                } catch (Exception ex) {
                    if (pStaticTraceImpl.isWarningEnabled()) {
                        pStaticTraceImpl.warn("MediaLibrary", "Invalid image URI: ", i_uri);
                    }
                }
            }
        }
        // The cache is replaced even when every URI failed, so a bad value is parsed only once
        // until it changes.
        m_data_value = i_value;
        m_data_images = i_images;
        return i_images;
    }

    public synchronized void dispose() {
        if (m_data_images != null) {
            m_data_images.clear();
            m_data_images = null;
        }
        m_data_value = null;
        m_object = null;
    }

    /**
     * Copies the object's default image of the given type beside the media files of its
     * documents (for a document, beside its own file; for a group, beside the files of its
     * documents; for a group of groups, beside those of the documents of its groups), where an
     * import reads it back. Nothing happens when the object has no such image.
     */
    public static void copyImageToChildren(pMediaLibrary.IMAGE_TYPE p_type, pMediaLibrary.pMediaLibrary_Object p_object) {
        File i_source = pMediaLibrary.getSourceFile(p_type, p_object);
        // A missing source, or a folder in its place, ends the work before any target is touched.
        if (i_source == null || !i_source.isFile()) {
            return;
        }
        copyImage(p_type, i_source, p_object);
    }

    private static void copyImage(pMediaLibrary.IMAGE_TYPE p_type, File p_source, Object p_object) {
        // A document ends the recursion. Any other object that is a pSimpleList has each child
        // visited with the same source, and objects of other kinds are passed over.
        if (p_object instanceof pMediaLibrary.pMediaDocument) {
            File i_file = ((pMediaLibrary.pMediaDocument) p_object).getResolvedFile();
            if (i_file == null) {
                return;
            }
            // p_type maps the media file to the place where this image type is kept beside it.
            File i_target = p_type.getFile(i_file);
            try {
                // Files.copy does not create folders, so the target's folder is made first; an
                // image already there is replaced.
                i_target.getParentFile().mkdirs();
                Files.copy(p_source.toPath(), i_target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibrary", "Failed to copy image to: ", i_target.getAbsolutePath(), ex);
                }
            }
        } else if (p_object instanceof pSimpleList) {
            for (Object i_child : ((pSimpleList) p_object).getObjectList()) {
                copyImage(p_type, p_source, i_child);
            }
        }
    }

    /**
     * Reads the image that a URI names (file:, data:, http: or https:) into a JPEG file no
     * higher than p_max_size pixels.
     *
     * @return {@code null} when the image cannot be read.
     */
    public static pTempFile imageURItoFile(String p_uri, int p_max_size) {
        if (p_uri == null) {
            return null;
        }
        try {
            BufferedImage i_image;
            // A data URI carries its payload after the first comma; without a comma it yields
            // null.
            if (p_uri.startsWith("data:")) {
                int i_pos = p_uri.indexOf(',');
                if (i_pos < 0) {
                    return null;
                }
                String i_data = p_uri.substring(i_pos + 1);
                // A header ending in ";base64" is decoded with the MIME decoder, which skips line
                // breaks. Otherwise the payload is percent-decoded as UTF-8, and each character is
                // turned back into one byte through ISO-8859-1.
                byte[] i_bytes = p_uri.substring(0, i_pos).endsWith(";base64")
                    ? Base64.getMimeDecoder().decode(i_data)
                    : URLDecoder.decode(i_data, StandardCharsets.UTF_8.name()).getBytes(StandardCharsets.ISO_8859_1);
                i_image = ImageIO.read(new ByteArrayInputStream(i_bytes));
            } else {
                URI i_uri = new URI(p_uri);
                // A string with no scheme, such as a relative path, is read as a local file.
                if (i_uri.getScheme() == null) {
                    i_image = ImageIO.read(new File(p_uri));
                } else {
                    // Any other scheme is opened as a stream through URL, which serves file, http
                    // and https; try-with-resources closes the stream after reading.
                    try (InputStream i_in = i_uri.toURL().openStream()) {
                        i_image = ImageIO.read(i_in);
                    }
                }
            }
            return toFile(i_image, p_max_size);
        } catch (Throwable ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("MediaLibrary", "Failed to read image: ", p_uri, ex);
            }
            return null;
        }
    }

    /**
     * Reads an image file into a JPEG file no higher than p_max_size pixels.
     *
     * @return {@code null} when the image cannot be read.
     */
    public static pTempFile imageFiletoFile(File p_file, int p_max_size) {
        try {
            // ImageIO.read gives null for an unknown format, and toFile turns that into a null
            // result.
            return toFile(ImageIO.read(p_file), p_max_size);
        } catch (Throwable ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("MediaLibrary", "Failed to read image: ", p_file.getAbsolutePath(), ex);
            }
            return null;
        }
    }

    /**
     * Scales the image down to p_max_size pixels high, when it is higher and p_max_size is
     * positive, and writes it as JPEG into a new temporary file.
     */
    private static pTempFile toFile(BufferedImage p_image, int p_max_size) throws Exception {
        // A null image means no ImageIO reader knew the format.
        if (p_image == null) {
            return null;
        }
        int i_width = p_image.getWidth();
        int i_height = p_image.getHeight();
        // Only the height is limited, and the aspect ratio is kept: 1200x1600 with p_max_size 400
        // gives 300x400. A p_max_size of zero or less keeps the original size.
        if (p_max_size > 0 && i_height > p_max_size) {
            // The width never falls below one pixel: 2x5000 at 400 rounds 0.16 to 0, which becomes
            // 1.
            i_width = Math.max(1, (int) Math.round((double) i_width * p_max_size / i_height));
            i_height = p_max_size;
        }
        // JPEG output takes no alpha channel, so an RGB image is drawn, with white filling the
        // transparent pixels.
        BufferedImage i_result = new BufferedImage(i_width, i_height, BufferedImage.TYPE_INT_RGB);
        Graphics2D i_g = i_result.createGraphics();
        try {
            i_g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            i_g.drawImage(p_image, 0, 0, i_width, i_height, java.awt.Color.WHITE, null);
        } finally {
            // The graphics context is released even when drawing throws.
            i_g.dispose();
        }
        pTempFile i_file = pFileUtil.createTempFile("img", ".jpg");
        ImageIO.write(i_result, "jpg", i_file);
        return i_file;
    }
}

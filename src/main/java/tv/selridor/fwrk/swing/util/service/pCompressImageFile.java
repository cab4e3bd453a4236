/*
 * Re-encodes one image as JPEG and keeps the result only when it is strictly smaller than the
 * original bytes; otherwise the target gets an unchanged copy. The source is read once into
 * memory, decoded from there, flattened to RGB by toRGB() and passed to pImageUtil.toJPEG. The
 * output reaches the target through a hidden temporary file that is moved into place. I/O failures
 * are traced and reported as false.
 */
package tv.selridor.fwrk.swing.util.service;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import tv.selridor.fwrk.img.pImageUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Compresses an image file: re-encodes it as a JPEG of quality JPEG_QUALITY when that makes it
 * smaller. Images with transparency are left as they are (JPEG has none).
 */
public class pCompressImageFile {
    private static final float JPEG_QUALITY = 0.85f;

    /**
     * The image to compress (source) and where the result goes (target; may be the source).
     */
    public static class pCompressImageFile_Request {
        private final File m_source;

        private final File m_target;

        public pCompressImageFile_Request(File p_source, File p_target) {
            m_source = p_source;
            m_target = p_target;
        }
    }

    private pCompressImageFile() {
    }

    /**
     * Writes the compressed image into the target, or a copy of the source when compressing does
     * not make it smaller.
     *
     * @return true when the target holds a compressed image; false when the source was kept
     *         (or is no image that can be read).
     */
    public static boolean invoke(pCompressImageFile_Request p_request) {
        final File i_source = p_request.m_source;
        final File i_target = p_request.m_target;
        try {
            // Keeping the raw bytes lets the JPEG size be compared with the original without
            // reading the file again.
            final byte[] i_bytes = Files.readAllBytes(i_source.toPath());
            final BufferedImage i_image = ImageIO.read(new ByteArrayInputStream(i_bytes));
            byte[] i_result = null;
            // ImageIO.read gives null for formats it cannot decode; such files, and images with an
            // alpha channel, are never encoded.
            if (i_image != null && !i_image.getColorModel().hasAlpha()) {
                i_result = pImageUtil.toJPEG(toRGB(i_image), JPEG_QUALITY);
                // Equal size counts as no gain: a 120000-byte file that encodes to 120000 bytes is
                // kept as it was.
                if (i_result.length >= i_bytes.length) {
                    i_result = null; // not smaller
                }
            }
            if (i_result == null) {
                if (!i_source.getAbsoluteFile().equals(i_target.getAbsoluteFile())) {
                    Files.copy(i_source.toPath(), i_target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return false;
            }
            // The temporary file sits in the target's folder, so the move stays within one file
            // system and the target only changes once the whole result is written.
            final File i_temp = new File(i_target.getAbsoluteFile().getParentFile(), "." + i_target.getName() + ".part");
            try {
                Files.write(i_temp.toPath(), i_result);
                Files.move(i_temp.toPath(), i_target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temporary path no longer exists and delete() does
                // nothing; after a failure it removes the partial file.
                i_temp.delete();
            }
            return true;
        } catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("FileService", "Cannot compress image: ", i_source.getAbsolutePath(), ex);
            }
            return false;
        }
    }

    private static BufferedImage toRGB(BufferedImage p_image) {
        if (p_image.getType() == BufferedImage.TYPE_INT_RGB) {
            return p_image;
        }
        final BufferedImage i_result = new BufferedImage(p_image.getWidth(), p_image.getHeight(), BufferedImage.TYPE_INT_RGB);
        final Graphics2D i_g = i_result.createGraphics();
        try {
            // Drawing onto a white background turns any other image type (gray, indexed, 3-byte
            // BGR) into the packed RGB passed to the encoder.
            i_g.drawImage(p_image, 0, 0, Color.WHITE, null);
        } finally {
            i_g.dispose();
        }
        return i_result;
    }
}

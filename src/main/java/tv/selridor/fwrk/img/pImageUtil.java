/*
 * Reads the pixel size and the MIME type of an image without decoding its pixels, and encodes a
 * BufferedImage as JPEG in memory. The two readers open an ImageInputStream, ask getReader for the
 * first javax.imageio reader that recognises the data, and dispose of that reader in a finally
 * block. Any IOException or unknown format ends in null rather than an exception. toJPEG instead
 * picks the first registered JPEG writer and returns the encoded bytes.
 */
package tv.selridor.fwrk.img;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Reads what an image file holds (size, format) and encodes images, with javax.imageio.
 */
public class pImageUtil {
    private pImageUtil() {
    }

    /**
     * The size of the image in p_file, read from its header; null when it is not an image that
     * javax.imageio reads.
     */
    public static Dimension getImageDimension(File p_file) {
        // A missing file or a directory gives null before any stream is opened.
        if (p_file == null || !p_file.isFile()) {
            return null;
        }
        // createImageInputStream returns null when no stream provider fits, and getReader passes
        // that null on as no reader. Try-with-resources skips closing a null resource.
        try (ImageInputStream i_in = ImageIO.createImageInputStream(p_file)) {
            final ImageReader i_reader = getReader(i_in);
            if (i_reader != null) {
                try {
                    // Seek-forward-only with metadata ignored lets the reader read just the header
                    // it needs for the size of image 0.
                    i_reader.setInput(i_in, true, true);
                    return new Dimension(i_reader.getWidth(0), i_reader.getHeight(0));
                } finally {
                    i_reader.dispose();
                }
            }
        } catch (IOException ex) {
            if (pStaticTraceImpl.isWarningEnabled()) {
                pStaticTraceImpl.warn("ImageUtil", "Cannot read image size: ", p_file.getAbsolutePath(), ": ", ex.toString());
            }
        }
        return null;
    }

    /**
     * The MIME type of the image that p_content holds ("image/jpeg", "image/png" ...); null when
     * it is not an image that javax.imageio reads.
     */
    public static String getMIMEType(byte[] p_content) {
        try (ImageInputStream i_in = ImageIO.createImageInputStream(new ByteArrayInputStream(p_content))) {
            final ImageReader i_reader = getReader(i_in);
            if (i_reader != null) {
                try {
                    // The reader's provider lists the MIME types of its format. The first one is
                    // returned, and a provider listing none gives null.
                    final String[] i_types = i_reader.getOriginatingProvider().getMIMETypes();
                    if (i_types != null && i_types.length > 0) {
                        return i_types[0];
                    }
                } finally {
                    i_reader.dispose();
                }
            }
        } catch (IOException ex) {
            // not an image
        }
        return null;
    }

    /**
     * Encodes p_image as JPEG with the quality p_quality (0 to 1).
     */
    public static byte[] toJPEG(BufferedImage p_image, float p_quality) throws IOException {
        final Iterator<ImageWriter> i_writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!i_writers.hasNext()) {
            throw new IOException("No JPEG writer");
        }
        final ImageWriter i_writer = i_writers.next();
        final ByteArrayOutputStream i_bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the output stream before toByteArray runs, so everything it
        // buffered has reached i_bytes. The writer is disposed after that close.
        try (ImageOutputStream i_out = ImageIO.createImageOutputStream(i_bytes)) {
            i_writer.setOutput(i_out);
            final ImageWriteParam i_param = i_writer.getDefaultWriteParam();
            i_param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality runs from 0 (smallest output) to 1 (best quality), and ImageWriteParam
            // rejects values outside that range with IllegalArgumentException.
            i_param.setCompressionQuality(p_quality);
            i_writer.write(null, new IIOImage(p_image, null, null), i_param);
        } finally {
            i_writer.dispose();
        }
        return i_bytes.toByteArray();
    }

    private static ImageReader getReader(ImageInputStream p_in) {
        if (p_in == null) {
            return null;
        }
        // Only the first matching reader is used, and getImageReaders leaves the stream at its
        // start for that reader.
        final Iterator<ImageReader> i_readers = ImageIO.getImageReaders(p_in);
        return i_readers.hasNext() ? i_readers.next() : null;
    }
}

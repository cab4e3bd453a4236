/*
 * Image document whose bytes come either from content set in memory or from reading its object;
 * toDataURL turns them into a base64 data URL. The URL is cached as a temporary value, and
 * setContent clears the temporary values so the next call rebuilds it from the new bytes.
 * Subclasses change where the bytes come from by overriding readContent.
 */
package tv.selridor.fwrk.document;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import tv.selridor.fwrk.img.pImageUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * An image document: the image held in a file, or content set in its place (e.g. the artwork
 * embedded in a media file), that it hands on as a data URL.
 */
public class pImageDocument extends pObjectDocument {
    private static final String TMP_DATA_URL = "tmp.data.url";

    private volatile byte[] m_content;

    public pImageDocument(File p_file) {
        this((Object) p_file);
    }

    /**
     * @param p_object where the image is read from (a File here).
     */
    protected pImageDocument(Object p_object) {
        super(null, p_object, null);
    }

    /**
     * Replaces what the image is read from by p_content.
     */
    public void setContent(byte[] p_content) {
        m_content = p_content;
        clearTempValues();
    }

    /**
     * The image bytes: the content set, or else what the object holds.
     */
    protected byte[] getContent() throws IOException {
        final byte[] i_content = m_content;
        // Read once into a local, so a concurrent setContent cannot change the value between the
        // null check and the return.
        return i_content != null ? i_content : readContent();
    }

    protected byte[] readContent() throws IOException {
        return Files.readAllBytes(((File) getObject()).toPath());
    }

    /**
     * The image as a "data:" URL ("data:image/jpeg;base64,..."); null when it cannot be read.
     */
    public String toDataURL() {
        Object i_url = getValue(TMP_DATA_URL);
        if (i_url == null) {
            try {
                final byte[] i_content = getContent();
                final String i_type = pImageUtil.getMIMEType(i_content);
                // When pImageUtil finds no type for the bytes, the generic binary type is written
                // so the URL keeps its "data:type;base64," form.
                i_url = "data:" + (i_type != null ? i_type : "application/octet-stream") + ";base64," + Base64.getEncoder().encodeToString(i_content);
                putTempValue(TMP_DATA_URL, i_url);
            } catch (IOException | RuntimeException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("ImageDocument", "Cannot read image: ", String.valueOf(getObject()), ex);
                }
                // Failures are not cached, so the next call tries to read again.
                return null;
            }
        }
        return i_url.toString();
    }
}

/*
 * Image document whose object is a URI. accept decides which URIs qualify, and readContent loads
 * the bytes by scheme: file paths from disk, data URIs decoded in place, and every other scheme
 * through a URL stream.
 */
package tv.selridor.fwrk.document;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;

/**
 * An image document on a URI: a local file ("file:"), a web address ("http:", "https:", "ftp:")
 * or the image itself ("data:").
 */
public class pImageURIDocument extends pImageDocument {
    public pImageURIDocument(URI p_uri) {
        super(p_uri);
    }

    public URI getURI() {
        return (URI) getObject();
    }

    /**
     * Whether p_uri can name an image: an absolute URI of the schemes above ("data:" only for an
     * image type).
     */
    public static boolean accept(URI p_uri) {
        if (p_uri == null || !p_uri.isAbsolute()) {
            return false;
        }
        // An absolute URI always has a scheme. Locale.ROOT keeps "FILE" matching "file" under any
        // default locale.
        final String i_scheme = p_uri.getScheme().toLowerCase(Locale.ROOT);
        switch (i_scheme) {
            case "http":
            case "https":
            case "ftp":
                return p_uri.getHost() != null;
            case "file":
                return p_uri.getPath() != null;
            case "data":
                // The raw part of "data:image/png;base64,..." begins with "image/" (case ignored),
                // so a text data URI is refused.
                return p_uri.getRawSchemeSpecificPart().regionMatches(true, 0, "image/", 0, 6);
            default:
                return false;
        }
    }

    public static boolean accept(String p_uri) {
        try {
            return p_uri != null && accept(new URI(p_uri));
        } catch (URISyntaxException ex) {
            return false;
        }
    }

    @Override
    protected byte[] readContent() throws IOException {
        final URI i_uri = getURI();
        if ("file".equalsIgnoreCase(i_uri.getScheme())) {
            return Files.readAllBytes(new File(i_uri).toPath());
        }
        if ("data".equalsIgnoreCase(i_uri.getScheme())) {
            final String i_ssp = i_uri.getSchemeSpecificPart();
            final int i_comma = i_ssp.indexOf(',');
            if (i_comma < 0) {
                throw new IOException("Invalid data URI");
            }
            final String i_data = i_ssp.substring(i_comma + 1);
            // Only a ";base64" header just before the comma is decoded as base64, and the MIME
            // decoder skips line breaks inside the data. Other data is taken as UTF-8 text,
            // already percent-decoded by getSchemeSpecificPart.
            return i_ssp.substring(0, i_comma).endsWith(";base64") ? Base64.getMimeDecoder().decode(i_data) : i_data.getBytes(StandardCharsets.UTF_8);
        }
        // http, https and ftp end up here; try-with-resources closes the stream even when reading
        // fails.
        try (InputStream i_in = i_uri.toURL().openStream()) {
            return i_in.readAllBytes();
        }
    }
}

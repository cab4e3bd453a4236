/*
 * Decodes the payload of a data URL into an in-memory stream. The text after the first comma is
 * percent-unescaped into bytes, and it is Base64-decoded as well when the part before the comma
 * ends in ";base64".
 */
package tv.selridor.fwrk.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads "data:" URLs (RFC 2397): "data:image/png;base64,iVBOR..." or "data:,Hello%20World".
 */
public class pDataURL {
    private pDataURL() {
    }

    /**
     * The bytes that the data URL p_url holds; IOException when it is no valid data URL.
     */
    public static InputStream getInputStream(String p_url) throws IOException {
        // The scheme is matched without regard to case, so "DATA:" is accepted too.
        if (p_url == null || !p_url.regionMatches(true, 0, "data:", 0, 5)) {
            throw new IOException("Not a data URL");
        }
        int i_comma = p_url.indexOf(',');
        if (i_comma < 0) {
            throw new IOException("Invalid data URL: no ','");
        }
        // The media type and its parameters sit between "data:" and the comma; this part may be
        // empty, as in "data:,Hello".
        String i_header = p_url.substring(5, i_comma);
        String i_data = p_url.substring(i_comma + 1);
        try {
            // Unescaping comes first, so escaped Base64 characters such as "%2B" still decode; the
            // MIME decoder also skips line breaks and other characters outside its alphabet.
            byte[] i_bytes = unescape(i_data);
            if (i_header.toLowerCase().endsWith(";base64")) {
                i_bytes = Base64.getMimeDecoder().decode(i_bytes);
            }
            return new ByteArrayInputStream(i_bytes);
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid data URL: " + ex.getMessage(), ex);
        }
    }

    /**
     * The bytes of p_text with its "%xx" escapes decoded.
     */
    private static byte[] unescape(String p_text) {
        ByteArrayOutputStream i_bytes = new ByteArrayOutputStream(p_text.length());
        for (int i = 0, i_len = p_text.length(); i < i_len; i++) {
            char c = p_text.charAt(i);
            // A '%' among the last two characters has no full pair and is kept literally, so "a%4"
            // gives the bytes of "a%4", while "%41" gives 0x41; any other character is written as
            // its UTF-8 bytes.
            if (c == '%' && i + 2 < i_len) {
                i_bytes.write(Integer.parseInt(p_text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] i_char = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                i_bytes.write(i_char, 0, i_char.length);
            }
        }
        return i_bytes.toByteArray();
    }
}

/*
 * Defines the one call that sends a request and returns its reply as status, content type and raw
 * bytes; pAPIResponse holds these unchanged, and its static toString turns the bytes into text by
 * the charset named in the content type.
 */
package tv.selridor.fwrk.net;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Calls a web API or fetches a page and hands back the reply.
 */
public interface pAPIClient {
    /**
     * A reply: status, content type and content.
     */
    public static class pAPIResponse {
        private final int m_code;

        private final String m_type;

        private final byte[] m_body;

        /**
         * The array is stored as given, and getBody returns that same array.
         */
        public pAPIResponse(int p_code, String p_type, byte[] p_body) {
            m_code = p_code;
            m_type = p_type;
            m_body = p_body;
        }

        public int getCode() {
            return m_code;
        }

        public String getContentType() {
            return m_type;
        }

        public byte[] getBody() {
            return m_body;
        }

        /**
         * The content of p_response as text, in the charset of its type (UTF-8 when it names
         * none); null for no response or content.
         */
        public static String toString(pAPIResponse p_response) {
            if (p_response == null || p_response.m_body == null) {
                return null;
            }
            // UTF-8 applies when the type is null or names no charset.
            Charset i_charset = StandardCharsets.UTF_8;
            String i_type = p_response.m_type;
            // The type is lowercased only to find the parameter, and the name is cut from the
            // original string: for "text/html; Charset=\"ISO-8859-1\"; x=y" the cut gives
            // "\"ISO-8859-1\"; x=y", split keeps the part before ";", and removing quotes and
            // spaces leaves ISO-8859-1.
            int i_pos = (i_type != null) ? i_type.toLowerCase().indexOf("charset=") : -1;
            if (i_pos >= 0) {
                try {
                    // Charset.forName throws runtime exceptions for illegal or unsupported names,
                    // and these leave UTF-8 in place.
                    i_charset = Charset.forName(i_type.substring(i_pos + "charset=".length()).split(";")[0].replace("\"", "").trim());
                } catch (RuntimeException ex) {
                    // an unknown charset: UTF-8 applies
                }
            }
            return new String(p_response.m_body, i_charset);
        }
    }

    /**
     * Calls p_url with the headers p_headers (name, value, ...; may be null), posting p_body when
     * it is not null, following redirects when p_follow_redirects; an error status throws
     * IOException when p_fail_on_error, else comes back as the reply.
     */
    public pAPIResponse invoke(String p_url, String[] p_headers, String p_body, boolean p_follow_redirects, boolean p_fail_on_error) throws IOException;
}

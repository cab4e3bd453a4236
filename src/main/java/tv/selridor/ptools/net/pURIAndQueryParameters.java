/*
 * Splits a URI once, in the constructor: the text before '?' is kept and the query is parsed into
 * the inherited parameters, which may be changed before toString() joins both again.
 */
package tv.selridor.ptools.net;

/**
 * A URI split into the part before '?' and its query parameters, which can be changed;
 * toString() joins them again ("/a/b?x=1").
 */
public class pURIAndQueryParameters extends pDefaultQueryParameters {
    private final String m_base;

    /**
     * p_uri is an encoded URI, absolute ("http://host/a?x=1", "file:/a") or a path ("/a?x=1").
     */
    public pURIAndQueryParameters(String p_uri) {
        // The fragment is cut off first, so a '?' inside it is not taken as the query start;
        // toString() does not restore it.
        int i_end = p_uri.indexOf('#');
        if (i_end >= 0) {
            p_uri = p_uri.substring(0, i_end);
        }
        int i_query = p_uri.indexOf('?');
        if (i_query >= 0) {
            m_base = p_uri.substring(0, i_query);
            parse(p_uri.substring(i_query + 1));
        } else {
            m_base = p_uri;
        }
    }

    /**
     * The encoded path: the part before '?' without scheme and authority ("/a/b").
     */
    public String getPath() {
        String i_path = m_base;
        int i_colon = i_path.indexOf(':');
        int i_slash = i_path.indexOf('/');
        // A colon before any slash marks a scheme ("file:/a" gives "/a"); in "/a:b" the slash
        // comes first and the text is kept. "//host" with no further slash gives "/".
        if (i_colon > 0 && (i_slash < 0 || i_colon < i_slash)) {
            i_path = i_path.substring(i_colon + 1);
        }
        if (i_path.startsWith("//")) {
            int i_pos = i_path.indexOf('/', 2);
            i_path = (i_pos >= 0) ? i_path.substring(i_pos) : "/";
        }
        return i_path;
    }

    @Override
    public synchronized String toString() {
        String i_query = super.toString();
        // With no parameters the '?' is left out, even if the input ended in "?".
        return i_query.isEmpty() ? m_base : m_base + '?' + i_query;
    }
}

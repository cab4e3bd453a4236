/*
 * Collects the header names as lower-case constants shared by every message type. pHTTPMessage
 * implements this interface, so messages and their subclasses use the names without qualifying
 * them. Because pHTTPMessage compares names with equalsIgnoreCase, a lower-case constant finds a
 * header however it was written: "user-agent" finds "User-Agent". A header set with one of these
 * names is stored in lower case as it stands.
 */
package tv.selridor.ptools.net.http.server;

/**
 * The names of the HTTP headers that the server and its handlers use, in lower case (header
 * names are compared ignoring case).
 */
public interface pHTTPMessageHeader {
    public static final String LHEADER_NAME_ACCEPT = "accept";

    public static final String LHEADER_NAME_ACCEPT_RANGES = "accept-ranges";

    public static final String LHEADER_NAME_CACHE_CONTROL = "cache-control";

    public static final String LHEADER_NAME_CONNECTION = "connection";

    public static final String LHEADER_NAME_CONTENT_DISPOSITION = "content-disposition";

    public static final String LHEADER_NAME_CONTENT_LENGTH = "content-length";

    public static final String LHEADER_NAME_CONTENT_RANGE = "content-range";

    public static final String LHEADER_NAME_CONTENT_TYPE = "content-type";

    public static final String LHEADER_NAME_COOKIE = "cookie";

    public static final String LHEADER_NAME_DATE = "date";

    public static final String LHEADER_NAME_EXPECT = "expect";

    public static final String LHEADER_NAME_EXPIRES = "expires";

    public static final String LHEADER_NAME_HOST = "host";

    public static final String LHEADER_NAME_IF_MODIFIED_SINCE = "if-modified-since";

    public static final String LHEADER_NAME_LAST_MODIFIED = "last-modified";

    public static final String LHEADER_NAME_LOCATION = "location";

    public static final String LHEADER_NAME_RANGE = "range";

    public static final String LHEADER_NAME_SET_COOKIE = "set-cookie";

    public static final String LHEADER_NAME_TRANSFER_ENCODING = "transfer-encoding";

    public static final String LHEADER_NAME_USER_AGENT = "user-agent";

    public static final String LHEADER_NAME_VARY = "vary";

    public static final String LHEADER_NAME_VIA = "via";
}

/*
 * Reads query or form parameters as strings or booleans, with a default when they are missing, and
 * tests a request for the POST method.
 */
package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * Reads typed request parameters and checks the method.
 */
public class pHTTPMessage_RequestUtil {
    private pHTTPMessage_RequestUtil() {
    }

    /**
     * Shared by the query and body readers, so both treat missing, empty and other values alike.
     */
    private static boolean toBoolean(String p_value, boolean p_default) {
        if (p_value == null) {
            return p_default;
        }
        // a parameter given without a value ("?names") is a set flag
        return p_value.isEmpty() || pBooleanUtil.convert(p_value, p_default);
    }

    /**
     * The URL query parameter p_name as a boolean ("true", "1", "yes", "on", or no value), or
     * p_default when it is missing or unreadable.
     */
    public static boolean getBoolean(pHTTPMessage_Request p_request, String p_name, boolean p_default) {
        return toBoolean(p_request.getQueryParameter(p_name), p_default);
    }

    /**
     * The body (form) parameter p_name as a boolean, as getBoolean reads it.
     */
    public static boolean getBodyBoolean(pHTTPMessage_Request p_request, String p_name, boolean p_default) {
        // Same rules as getBoolean, but it reads the parameters parsed from the request body
        // instead of the URL query.
        return toBoolean(p_request.getBody_QueryParameter(p_name), p_default);
    }

    /**
     * The URL query parameter p_name, or p_default when it is missing.
     */
    public static String getString(pHTTPMessage_Request p_request, String p_name, String p_default) {
        return p_request.getQueryParameter(p_name, p_default);
    }

    /**
     * Null for a POST request, else "405 Method Not Allowed".
     */
    public static pHTTPMessage_Response checkPostMethod(pHTTPMessage_Request p_request) {
        // Compares the method name case-sensitively, so only "POST" passes; any other method gets
        // the shared 405 constant.
        return p_request.getMethod().equals("POST") ? null : pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
    }
}

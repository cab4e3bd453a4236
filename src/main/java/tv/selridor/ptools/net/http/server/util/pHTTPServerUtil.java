/*
 * Gathers static helpers for a pHTTPServer: thin getters for its plain and HTTPS ports and
 * addresses, a shared response handler that forbids caching, and a way to register a class-path
 * favicon.
 */
package tv.selridor.ptools.net.http.server.util;

import java.net.InetAddress;

import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.pHTTPServer;

/**
 * Helpers around the server: its ports and addresses, the favicon, a response handler that keeps
 * responses out of caches.
 */
public class pHTTPServerUtil {
    /**
     * Marks each response "Cache-Control: no-cache".
     */
    public static final pHTTPResponseHandler HANDLER_INTERNAL_RESPONSE_NO_CACHE = new pHTTPResponseHandler() {
        @Override
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) {
            // A request that no handler answered stays unanswered rather than gaining a header.
            if (p_response == null) {
                return null;
            }
            // The header is set on the object that getModifiable returns, and that object is
            // returned in place of p_response.
            pHTTPMessage_Response i_response = p_response.getModifiable();
            i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL, "no-cache");
            return i_response;
        }
    };

    private pHTTPServerUtil() {
    }

    public static int getNormalPort(pHTTPServer p_server) {
        return p_server.getNormalPort();
    }

    /**
     * The HTTPS port, 0 when the server has none.
     */
    public static int getSecurePort(pHTTPServer p_server) {
        return p_server.getSecurePort();
    }

    public static InetAddress getNormalAddress(pHTTPServer p_server) {
        return p_server.getNormalAddress();
    }

    /**
     * The HTTPS address, null when the server has no HTTPS.
     */
    public static InetAddress getSecureAddress(pHTTPServer p_server) {
        return p_server.getSecureAddress();
    }

    /**
     * Serves the class-path resource p_resource (relative to p_class) as "/favicon.ico".
     */
    public static void addFAVICON(pHTTPServer p_server, Class<?> p_class, String p_resource) {
        // The type is guessed from the name of the resource, and "image/x-icon" is used only when
        // the name gives no type.
        pHTTPRequestHandler_ResourceResponse i_handler = new pHTTPRequestHandler_ResourceResponse(pHTTPRequestHandler_FileResponse.getMimeType(p_resource, "image/x-icon"), p_class, p_resource);
        // One handler instance serves both GET and HEAD at the same path.
        p_server.addHandler("GET", "/favicon.ico", i_handler);
        p_server.addHandler("HEAD", "/favicon.ico", i_handler);
    }
}

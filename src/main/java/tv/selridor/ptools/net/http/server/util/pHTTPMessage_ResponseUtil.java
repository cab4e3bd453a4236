/*
 * Holds responses that handlers share. The 200 response is built once with its Cache-Control
 * header and passed through pHTTPMessage_Response.newConstant to become a shared constant.
 */
package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * Shared responses.
 */
public class pHTTPMessage_ResponseUtil {
    /**
     * "200 OK" without content that no cache keeps.
     */
    public static final pHTTPMessage_Response RESPONSE_200_NOCACHE = pHTTPMessage_Response.newConstant(
            new pHTTPMessage_Response(200, "OK").addHeaderEntry(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL, "no-cache"));

    private pHTTPMessage_ResponseUtil() {
    }
}

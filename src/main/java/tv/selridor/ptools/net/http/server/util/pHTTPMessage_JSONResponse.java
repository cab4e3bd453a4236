/*
 * Wraps a JSON string in a 200 response. The text is encoded as UTF-8 bytes and the Content-Type
 * names that same charset. Cache-Control no-cache keeps clients from reusing an old answer without
 * asking.
 */
package tv.selridor.ptools.net.http.server.util;

import java.nio.charset.StandardCharsets;

import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * A "200 OK" response with JSON content (UTF-8) that no cache keeps.
 */
public class pHTTPMessage_JSONResponse extends pHTTPMessage_Response {
    public pHTTPMessage_JSONResponse(String p_json) {
        super(200, "OK");
        setContent(p_json.getBytes(StandardCharsets.UTF_8));
        setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, "application/json; charset=\"UTF-8\"");
        setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL, "no-cache");
    }
}

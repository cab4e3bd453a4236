/*
 * Answers every request with the same 307 response pointing at a fixed location.
 */
package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;

/**
 * Sends the client to another location ("307 Temporary Redirect": the method and body are kept).
 */
public class pHTTPRequestHandler_TemporaryRedirect extends pAbstractHTTPRequestHandler {
    private final String m_location;

    /**
     * p_location is a path ("/rose/lib/") or an absolute URL.
     */
    public pHTTPRequestHandler_TemporaryRedirect(String p_location) {
        m_location = p_location;
    }

    @Override
    protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) {
        // A new response is built for each request. The location is sent exactly as given, with
        // nothing taken from the request, so the client resolves a relative path.
        pHTTPMessage_Response i_response = new pHTTPMessage_Response(307, "Temporary Redirect");
        i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LOCATION, m_location);
        return i_response;
    }
}

package tv.selridor.fwrk.net;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;

/**
 * Signs the program in to an online service through the user's browser: startAuthentication()
 * gives the page to open, and the service then calls the callback URL back with its answer.
 */
public interface pAPIAuthenticator {
    /**
     * The URL of the service's sign-in page, which sends the browser to p_callback_url when done.
     */
    public String startAuthentication(String p_callback_url) throws Exception;

    /**
     * Takes the answer of the service from the request to the callback URL.
     */
    public void handleAuthenticationResponse(pHTTPMessage_Request p_request) throws Exception;
}

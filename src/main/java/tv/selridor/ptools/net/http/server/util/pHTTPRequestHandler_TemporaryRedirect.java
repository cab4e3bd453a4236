package tv.selridor.ptools.net.http.server.util;

public class pHTTPRequestHandler_TemporaryRedirect extends tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler {
}

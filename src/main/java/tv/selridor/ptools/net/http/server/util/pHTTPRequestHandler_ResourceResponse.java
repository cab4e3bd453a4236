package tv.selridor.ptools.net.http.server.util;

public class pHTTPRequestHandler_ResourceResponse extends tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler {
}

package tv.selridor.ptools.net.http.server.util;

public class pHTTPRequestHandler_TextResponse extends tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler {
}

package tv.selridor.ptools.net.http.server.util;

public class pHTTPRequestHandler_ByteResponse extends tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler {
}

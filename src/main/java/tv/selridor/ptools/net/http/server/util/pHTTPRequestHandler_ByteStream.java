package tv.selridor.ptools.net.http.server.util;

public abstract class pHTTPRequestHandler_ByteStream extends tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler {
}

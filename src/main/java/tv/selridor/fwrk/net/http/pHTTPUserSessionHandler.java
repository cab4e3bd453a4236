package tv.selridor.fwrk.net.http;

public class pHTTPUserSessionHandler extends tv.selridor.ptools.net.http.server.pHTTPRequestHandler {
}

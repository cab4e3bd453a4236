package tv.selridor.ptools.net.http.server;

public class pHTTPMessageHandler extends pHTTPRequestHandler {
    public static class pHTTPRequestHandler_Proxy_URI extends pHTTPRequestHandler {}
}

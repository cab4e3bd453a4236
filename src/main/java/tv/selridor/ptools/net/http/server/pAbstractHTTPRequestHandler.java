package tv.selridor.ptools.net.http.server;

public abstract class pAbstractHTTPRequestHandler extends pHTTPRequestHandler {
}

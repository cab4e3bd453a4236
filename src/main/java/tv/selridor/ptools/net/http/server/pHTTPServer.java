package tv.selridor.ptools.net.http.server;

public class pHTTPServer extends pHTTPMessageHandler {
}

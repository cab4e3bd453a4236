package tv.selridor.ptools.net.http.server;

public class pHTTPServerConnection {
}

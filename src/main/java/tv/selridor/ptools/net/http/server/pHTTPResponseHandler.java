package tv.selridor.ptools.net.http.server;

public abstract class pHTTPResponseHandler {
}

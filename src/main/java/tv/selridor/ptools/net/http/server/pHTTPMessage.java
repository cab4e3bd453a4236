package tv.selridor.ptools.net.http.server;

public abstract class pHTTPMessage implements pHTTPMessageHeader {
}

package tv.selridor.ptools.net.http.server;

public interface pHTTPMessageHeader {
}

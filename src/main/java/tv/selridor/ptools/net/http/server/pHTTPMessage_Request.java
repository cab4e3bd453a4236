package tv.selridor.ptools.net.http.server;

public abstract class pHTTPMessage_Request extends pHTTPMessage {
}

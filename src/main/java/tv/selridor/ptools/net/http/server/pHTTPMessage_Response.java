package tv.selridor.ptools.net.http.server;

public class pHTTPMessage_Response extends pHTTPMessage {
}

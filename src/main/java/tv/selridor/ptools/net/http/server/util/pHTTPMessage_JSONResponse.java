package tv.selridor.ptools.net.http.server.util;

public class pHTTPMessage_JSONResponse extends tv.selridor.ptools.net.http.server.pHTTPMessage_Response {
}

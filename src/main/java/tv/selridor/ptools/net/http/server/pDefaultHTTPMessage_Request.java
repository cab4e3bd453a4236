package tv.selridor.ptools.net.http.server;

public class pDefaultHTTPMessage_Request extends pHTTPMessage_Request implements tv.selridor.ptools.util.pHasValues {
    public interface pHTTPMessage_RequestFilter {}
    public static class pDefaultHTTPMessage_RequestFilter implements pHTTPMessage_RequestFilter {}
    public static class pDefaultHTTPMessage_RequestFilter_Filename implements pHTTPMessage_RequestFilter {}
}

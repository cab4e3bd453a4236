package tv.selridor.ptools.net.http.server.util;

public class pHTTPMessageHeaderUtil {
    public static class pContentType {}
}

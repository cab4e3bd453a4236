package tv.selridor.ptools.net.http.server.util;

public class pHTTPServerUtil {
}

package tv.selridor.ptools.net.http.server.util;

public class pHTTPRequestHandler_Slideshow extends tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler {
}

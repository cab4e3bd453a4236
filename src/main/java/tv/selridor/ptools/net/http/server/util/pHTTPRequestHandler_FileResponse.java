package tv.selridor.ptools.net.http.server.util;

public class pHTTPRequestHandler_FileResponse extends tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler {
    public static class pHTTPRequestHandler_FileResponse_WithAliases extends pHTTPRequestHandler_FileResponse {}
    public static class pSimpleFileResponse {}
    public static class pDefaultAccessRights {}
}

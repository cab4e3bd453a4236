package tv.selridor.fwrk.net.http;

public class pHTTPServerObject {
}

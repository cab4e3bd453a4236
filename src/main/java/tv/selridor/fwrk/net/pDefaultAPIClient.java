package tv.selridor.fwrk.net;

public class pDefaultAPIClient implements pAPIClient {
}

package tv.selridor.fwrk.net;

public interface pAPIClient {
    public static class pAPIResponse {}
}

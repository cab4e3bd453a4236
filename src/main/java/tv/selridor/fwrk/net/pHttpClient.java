package tv.selridor.fwrk.net;

public class pHttpClient {
    public enum RELOAD {}
    public static class pRequestAndReply {}
}

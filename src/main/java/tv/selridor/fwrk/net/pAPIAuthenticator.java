package tv.selridor.fwrk.net;

public interface pAPIAuthenticator {
}

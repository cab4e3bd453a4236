package tv.selridor.fwrk.net;

public class pURLFileCache {
}

package tv.selridor.fwrk.media.library;

public class pFileResources {
}

package tv.selridor.fwrk.media.library.util;

public class pMediaLibraryUtil {
}

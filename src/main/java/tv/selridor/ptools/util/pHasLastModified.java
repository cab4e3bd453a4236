package tv.selridor.ptools.util;

/**
 * An object that knows when it last changed, e.g. to tell whether a cached page built from it is
 * still current.
 */
public interface pHasLastModified {
    /**
     * The time of the last change, in milliseconds.
     */
    public long lastModified();
}

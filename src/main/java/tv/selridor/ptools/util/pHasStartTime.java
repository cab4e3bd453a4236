/*
 * Declares the time, in milliseconds, at which an object started.
 */
package tv.selridor.ptools.util;

/**
 * An object that knows when it started, in milliseconds (0 or less when it has not started).
 */
public interface pHasStartTime {
    public long getStartTime();
}

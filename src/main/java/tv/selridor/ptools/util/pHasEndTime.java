/*
 * Declares the time, in milliseconds, at which an object ended.
 */
package tv.selridor.ptools.util;

/**
 * An object that knows when it ended, in milliseconds (0 or less when it has not ended).
 */
public interface pHasEndTime {
    public long getEndTime();
}

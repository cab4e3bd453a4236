/*
 * Declares the time, in milliseconds, at which an object was added.
 */
package tv.selridor.ptools.util;

/**
 * An object that knows when it was added to its list, in milliseconds.
 */
public interface pHasAddedDate {
    public long getAdded();
}

/*
 * Declares the name getter that named objects share.
 */
package tv.selridor.ptools.util;

/**
 * An object with a name.
 */
public interface pHasName {
    public String getName();
}

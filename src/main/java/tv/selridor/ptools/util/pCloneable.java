/*
 * Declares createClone, through which an object yields a copy of itself.
 */
package tv.selridor.ptools.util;

/**
 * An object that can make a copy of itself, the copy knowing where it comes from (see pCloned).
 */
public interface pCloneable {
    public Object createClone() throws CloneNotSupportedException;
}

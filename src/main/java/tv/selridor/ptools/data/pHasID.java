/*
 * Declares an object that has a string identifier.
 */
package tv.selridor.ptools.data;

/**
 * An object with an identifier.
 */
public interface pHasID {
    public String getID();
}

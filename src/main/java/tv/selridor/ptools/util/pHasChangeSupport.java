/*
 * Gives access to an object's change support, through which listeners learn of its changes, and
 * lets the object be marked as changed.
 */
package tv.selridor.ptools.util;

/**
 * An object whose property changes are sent to listeners through its change support, which other
 * objects may forward their changes to (see pChangeSupportHost.pChangeSupport.forwardChanges).
 */
public interface pHasChangeSupport {
    public pChangeSupportHost.pChangeSupport getChangeSupport();

    /**
     * Marks the object as changed now.
     */
    public void updated();
}

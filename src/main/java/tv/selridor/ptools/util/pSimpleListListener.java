/*
 * Routes each list event through default methods to ever shorter forms, so an implementation
 * overrides just the level it cares about. cleared and closed have no shorter form and do nothing
 * by default.
 */
package tv.selridor.ptools.util;

/**
 * Hears the changes of a pSimpleList: an element added, updated or removed, the list cleared or
 * closed. A list calls the forms that take the list itself; by default they hand on to the
 * shorter forms, so a listener implements only the ones it needs: added(list, value) goes to
 * added(Object, Object) and then to objectAdded(value), and likewise for removed; updated goes
 * to objectUpdated.
 */
public interface pSimpleListListener {
    public default void added(pSimpleList p_list, Object p_value) {
        // The cast picks the Object overload; without it the call would select this method again
        // and recurse without end.
        added((Object) p_list, p_value);
    }

    public default void added(Object p_list, Object p_value) {
        objectAdded(p_value);
    }

    public default void objectAdded(Object p_value) {
    }

    public default void updated(pSimpleList p_list, Object p_value) {
        // updated has no Object-list form and goes straight to objectUpdated.
        objectUpdated(p_value);
    }

    public default void objectUpdated(Object p_value) {
    }

    public default void removed(pSimpleList p_list, Object p_value) {
        removed((Object) p_list, p_value);
    }

    public default void removed(Object p_list, Object p_value) {
        objectRemoved(p_value);
    }

    public default void objectRemoved(Object p_value) {
    }

    /**
     * All elements were removed at once (no removed call is made for each).
     */
    public default void cleared(pSimpleList p_list) {
    }

    /**
     * The list is closed and will not change any more.
     */
    public default void closed(pSimpleList p_list) {
    }
}

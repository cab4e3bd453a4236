/*
 * Holds the listener list for simple lists and a sorting helper built on the subclasses'
 * getObjectList(). Subclasses change their elements and then call the fire methods. These run over
 * a snapshot of the listeners on the calling thread, and no lock is taken here.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the simple lists: keeps the listeners and sorts copies of the elements. Listeners are
 * called outside the list's lock, in the order they were added.
 */
public abstract class pBaseSimpleList<T> extends pChangeSupportHost implements pSimpleList<T> {
    /**
     * A copy-on-write list lets the fire loops iterate a snapshot: listeners added or removed
     * while an event is sent take effect from the next event, and no
     * ConcurrentModificationException can occur.
     */
    private final CopyOnWriteArrayList<pSimpleListListener> m_listeners = new CopyOnWriteArrayList<pSimpleListListener>();

    public pBaseSimpleList(String p_id) {
        super(p_id);
    }

    public abstract int size();

    public abstract Object[] getObjectList();

    public List<Object> getObjectList(Comparator<? super Object> p_comparator) {
        // Sorts a new list, never the array from getObjectList(); a null comparator keeps that
        // array's order.
        ArrayList<Object> i_result = new ArrayList<Object>(Arrays.asList(getObjectList()));
        if (p_comparator != null) {
            i_result.sort(p_comparator);
        }
        return i_result;
    }

    public void addSimpleListListener(pSimpleListListener p_listener) {
        if (p_listener != null) {
            // Null listeners and listeners already added are ignored, so each listener gets an
            // event once.
            m_listeners.addIfAbsent(p_listener);
        }
    }

    public void removeSimpleListListener(pSimpleListListener p_listener) {
        m_listeners.remove(p_listener);
    }

    protected void fireAdded(Object p_value) {
        // A listener that throws stops the loop, so the later ones miss that event.
        for (pSimpleListListener i_listener : m_listeners) {
            i_listener.added(this, p_value);
        }
    }

    protected void fireUpdated(Object p_value) {
        for (pSimpleListListener i_listener : m_listeners) {
            i_listener.updated(this, p_value);
        }
    }

    protected void fireRemoved(Object p_value) {
        for (pSimpleListListener i_listener : m_listeners) {
            i_listener.removed(this, p_value);
        }
    }

    protected void fireCleared() {
        for (pSimpleListListener i_listener : m_listeners) {
            i_listener.cleared(this);
        }
    }

    protected void fireClosed() {
        for (pSimpleListListener i_listener : m_listeners) {
            i_listener.closed(this);
        }
    }

    /**
     * Drops all listeners.
     */
    protected void removeAllSimpleListListeners() {
        m_listeners.clear();
    }
}

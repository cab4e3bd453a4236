/*
 * Declares a list that hands out snapshots of its elements, optionally sorted, and registers
 * pSimpleListListener objects to hear of its changes.
 */
package tv.selridor.ptools.util;

import java.util.Comparator;
import java.util.List;

/**
 * A list of objects that tells its listeners about its changes (see pSimpleListListener).
 */
public interface pSimpleList<T> {
    public int size();

    /**
     * @return a copy of the elements, in the list's order
     */
    public Object[] getObjectList();

    /**
     * @return a copy of the elements sorted by p_comparator (in the list's order when it is null)
     */
    public List<Object> getObjectList(Comparator<? super Object> p_comparator);

    public void addSimpleListListener(pSimpleListListener p_listener);

    public void removeSimpleListListener(pSimpleListListener p_listener);
}

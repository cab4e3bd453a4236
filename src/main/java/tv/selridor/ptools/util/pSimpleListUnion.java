/*
 * Builds its element array on every call by walking a snapshot of the source lists, skipping
 * anything that is not a pSimpleList. Each element is kept the first time it is seen, if
 * acceptObject allows it. size and the sorted views go through that same walk, and lastModified
 * takes the latest time of the union and its sources. close empties sources and filters, then
 * tells the listeners and drops them.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A list made of the elements of other lists (getLists()), read from them each time, so it always
 * follows them. An element found in several lists is taken once, and only the elements that
 * every filter of getFilters() accepts are taken. Sources that are not pSimpleLists are skipped.
 */
public class pSimpleListUnion extends pBaseSimpleList<Object> {
    /**
     * Held as Object, so any object can be added to the sources, but only pSimpleLists contribute
     * elements.
     */
    private final Vector<Object> m_lists = new Vector<Object>(2);

    private final Vector<pFilter> m_filters = new Vector<pFilter>(1);

    public pSimpleListUnion() {
        this(null);
    }

    protected pSimpleListUnion(String p_id) {
        super(p_id);
    }

    /**
     * @return the source lists, which callers add to and remove from
     */
    public Vector<Object> getLists() {
        return m_lists;
    }

    /**
     * @return the filters that an element must pass, which callers add to and remove from
     */
    public Vector<pFilter> getFilters() {
        return m_filters;
    }

    /**
     * Whether p_object is taken into the union: by default, when every filter accepts it.
     */
    protected boolean acceptObject(Object p_object) {
        // toArray takes a snapshot, so filters changed meanwhile do not disturb the loop; with no
        // filters every element passes.
        for (Object i_filter : m_filters.toArray()) {
            if (!((pFilter) i_filter).accept(p_object)) {
                return false;
            }
        }
        return true;
    }

    public Object[] getObjectList() {
        ArrayList<Object> i_result = new ArrayList<Object>();
        // Duplicates are found by identity, not equals, so two equal but distinct objects are both
        // kept.
        Set<Object> i_seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        for (Object i_list : m_lists.toArray()) {
            if (!(i_list instanceof pSimpleList)) {
                continue;
            }
            for (Object i_object : ((pSimpleList<?>) i_list).getObjectList()) {
                // An element is marked as seen before filtering, so one rejected in an earlier
                // list is not tested again in a later one.
                if (i_seen.add(i_object) && acceptObject(i_object)) {
                    i_result.add(i_object);
                }
            }
        }
        return i_result.toArray();
    }

    /**
     * @return the elements sorted by p_comparator (in the sources' order when it is null)
     */
    public ArrayList<Object> getObjectArrayList(Comparator<? super Object> p_comparator) {
        List<Object> i_list = getObjectList(p_comparator);
        // An ArrayList result is returned as it is, and any other list is copied.
        return (i_list instanceof ArrayList) ? (ArrayList<Object>) i_list : new ArrayList<Object>(i_list);
    }

    public int size() {
        // Builds the whole union only to count it, so each call costs a full walk of the sources.
        return getObjectList().length;
    }

    /**
     * The latest change of the union itself or of any source.
     */
    public long lastModified() {
        long i_result = super.lastModified();
        for (Object i_list : m_lists.toArray()) {
            if (i_list instanceof pHasLastModified) {
                // Sources that do not report a time are left out of the maximum.
                i_result = Math.max(i_result, ((pHasLastModified) i_list).lastModified());
            }
        }
        return i_result;
    }

    /**
     * Lets go of the sources and filters; the listeners hear closed and are dropped.
     */
    public void close() {
        m_lists.clear();
        m_filters.clear();
        touch();
        // The listeners hear closed before they are removed, so the event still reaches them.
        fireClosed();
        removeAllSimpleListListeners();
    }
}

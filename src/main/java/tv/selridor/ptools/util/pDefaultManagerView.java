/*
 * Keeps named runtime lists in insertion order in a map guarded by its own lock. The static
 * helpers add and remove entries and do nothing when the view is null.
 */
package tv.selridor.ptools.util;

import java.util.LinkedHashMap;

/**
 * The manager view of a server: the runtime lists (caches, session handlers, ...) that it shows,
 * by name.
 */
public class pDefaultManagerView {
    private final LinkedHashMap<String, Object> m_runtime_lists = new LinkedHashMap<String, Object>();

    /**
     * Shows p_list under p_name in p_view (nothing happens for a null view).
     */
    public static void addRuntimeList(pDefaultManagerView p_view, String p_name, Object p_list) {
        if (p_view != null) {
            synchronized (p_view.m_runtime_lists) {
                p_view.m_runtime_lists.put(p_name, p_list);
            }
        }
    }

    /**
     * Stops showing p_list under p_name in p_view (another list shown under that name stays).
     */
    public static void removeRuntimeList(pDefaultManagerView p_view, String p_name, Object p_list) {
        if (p_view != null) {
            synchronized (p_view.m_runtime_lists) {
                // Map.remove(key, value) drops the entry only when p_name currently maps to an
                // object equal to p_list.
                p_view.m_runtime_lists.remove(p_name, p_list);
            }
        }
    }
}

/*
 * Resolves a named value for an object by asking providers registered against its class and
 * ancestor types. getDefaultInstance gives one registry per name. addObjectProvider appends a
 * class/provider pair and empties the registry's per-class cache. resolve rebuilds that cache on
 * the next lookup by walking getLookupOrder and, for each class in it, the pairs registered for
 * exactly that class, newest first. toObject stops at the first non-null answer, while toObjects
 * gathers them all. Registries and lookup orders live in static concurrent maps shared by the
 * whole program.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named registries that turn an object into a value, e.g. "metadata.length" gives the duration
 * of a media document and "thumbnail.file" its thumbnail. Each registry holds providers added
 * for a class; a lookup asks the providers of the object's class first, then those of its
 * interfaces, then those of its superclasses and theirs, Object last. Among the providers of one
 * class the one added last is asked first. The first provider that answers (gives a value that
 * is not null) wins; an answer of pObject.NULL means "no value" and ends the lookup with null.
 * The twin of pStringProviders, which gives strings.
 */
public class pObjectProviders {
    /**
     * One registry per name, never removed.
     */
    private static final ConcurrentHashMap<String, pMainObjectProvider<Object>> INSTANCES = new ConcurrentHashMap<String, pMainObjectProvider<Object>>();

    /**
     * Lookup orders per class, computed once, since they depend only on the class hierarchy.
     */
    private static final ConcurrentHashMap<Class<?>, List<Class<?>>> LOOKUP_ORDERS = new ConcurrentHashMap<Class<?>, List<Class<?>>>();

    /**
     * Gives the value of one named kind for the objects of one class.
     */
    public static interface pObjectProvider<T> {
        /**
         * The value for p_object, or null to let the next provider answer.
         *
         * @param p_parent the registry that asks, e.g. to look up the same name for another object
         */
        public Object toObject(pMainObjectProvider<Object> p_parent, T p_object);
    }

    /**
     * The registry of one name.
     */
    public static class pMainObjectProvider<T> {
        private final String m_id;

        /**
         * Pairs of class and provider in the order added; copy-on-write, so lookups read a stable
         * snapshot while providers are added.
         */
        private final CopyOnWriteArrayList<Object[]> m_entries = new CopyOnWriteArrayList<Object[]>();

        /**
         * Per concrete class, the providers in asking order; cleared on every add.
         */
        private final ConcurrentHashMap<Class<?>, List<pObjectProvider<Object>>> m_resolved = new ConcurrentHashMap<Class<?>, List<pObjectProvider<Object>>>();

        private pMainObjectProvider(String p_id) {
            m_id = p_id;
        }

        /** The registry's name, e.g. "metadata.length". */
        public String getID() {
            return m_id;
        }

        /**
         * Adds p_provider for the objects of p_class and of its subclasses.
         */
        public void addObjectProvider(Class<?> p_class, pObjectProvider<?> p_provider) {
            m_entries.add(new Object[] { p_class, p_provider });
            // Clearing drops every cached order, so the next lookup for any class sees the new
            // provider.
            m_resolved.clear();
        }

        /**
         * The value of the first provider that answers for p_object; null when none answers, when
         * the answer is pObject.NULL, or for a null object.
         */
        @SuppressWarnings("unchecked")
        public Object toObject(T p_object) {
            if (p_object == null) {
                return null;
            }
            for (pObjectProvider<Object> i_provider : resolve(p_object.getClass())) {
                // The registry passes itself so a provider can ask for the same name on another
                // object.
                Object i_result = i_provider.toObject((pMainObjectProvider<Object>) this, p_object);
                if (i_result != null) {
                    // An answer of pObject.NULL stops the search, so providers further on are not
                    // asked.
                    return i_result == pObject.NULL ? null : i_result;
                }
            }
            return null;
        }

        /**
         * The values of all the providers that answer for p_object, in lookup order (pObject.NULL
         * answers left out).
         */
        @SuppressWarnings("unchecked")
        public List<Object> toObjects(T p_object) {
            ArrayList<Object> i_result = new ArrayList<Object>();
            if (p_object != null) {
                for (pObjectProvider<Object> i_provider : resolve(p_object.getClass())) {
                    Object i_value = i_provider.toObject((pMainObjectProvider<Object>) this, p_object);
                    if (i_value != null && i_value != pObject.NULL) {
                        i_result.add(i_value);
                    }
                }
            }
            return i_result;
        }

        @SuppressWarnings("unchecked")
        private List<pObjectProvider<Object>> resolve(Class<?> p_class) {
            List<pObjectProvider<Object>> i_result = m_resolved.get(p_class);
            if (i_result == null) {
                i_result = new ArrayList<pObjectProvider<Object>>();
                // A snapshot of the pairs, so a provider added during the build is not seen
                // halfway.
                Object[] i_entries = m_entries.toArray();
                for (Class<?> i_class : getLookupOrder(p_class)) {
                    // Walking backwards puts the newest pair first. Example: pairs (A, p1), (B,
                    // p2), (A, p3) with lookup order A, B, Object give p3, p1, p2.
                    for (int i = i_entries.length - 1; i >= 0; i--) {
                        Object[] i_entry = (Object[]) i_entries[i];
                        // Class objects are compared by identity; a subclass reaches a provider
                        // only through the lookup order, not by assignability here.
                        if (i_entry[0] == i_class) {
                            i_result.add((pObjectProvider<Object>) i_entry[1]);
                        }
                    }
                }
                m_resolved.put(p_class, i_result);
            }
            return i_result;
        }
    }

    /**
     * The registry of p_id, made on first use.
     */
    public static pMainObjectProvider<Object> getDefaultInstance(String p_id) {
        // The constructor reference makes a registry whose id is p_id, at most once per id.
        return INSTANCES.computeIfAbsent(p_id, pMainObjectProvider::new);
    }

    /**
     * The classes whose providers are asked for an object of p_class, in order: the class, its
     * interfaces (and theirs), then the same for each superclass, and Object last.
     */
    public static List<Class<?>> getLookupOrder(Class<?> p_class) {
        List<Class<?>> i_result = LOOKUP_ORDERS.get(p_class);
        if (i_result == null) {
            LinkedHashSet<Class<?>> i_classes = new LinkedHashSet<Class<?>>();
            // Object is left out of the walk so that it comes only at the very end.
            for (Class<?> i_class = p_class; i_class != null && i_class != Object.class; i_class = i_class.getSuperclass()) {
                addWithInterfaces(i_classes, i_class);
            }
            // Example: for C extends B implements I, where B implements J, the order is C, I, B,
            // J, Object.
            i_classes.add(Object.class);
            i_result = Collections.unmodifiableList(new ArrayList<Class<?>>(i_classes));
            LOOKUP_ORDERS.put(p_class, i_result);
        }
        return i_result;
    }

    private static void addWithInterfaces(LinkedHashSet<Class<?>> p_classes, Class<?> p_class) {
        // An interface reached twice keeps its first place, and its own interfaces are not walked
        // again.
        if (p_classes.add(p_class)) {
            // getInterfaces gives the directly declared interfaces in declaration order, and the
            // recursion puts each one's super-interfaces right after it.
            for (Class<?> i_interface : p_class.getInterfaces()) {
                addWithInterfaces(p_classes, i_interface);
            }
        }
    }
}

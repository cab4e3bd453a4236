/*
 * Keeps one registry per name in static maps. On each lookup, a registry walks a per-class list of
 * providers that its pTable works out once and caches. A registry and its "use default" twin share
 * one pTable, so a provider added through either is seen by both; they differ only in what they do
 * when no provider answers. Adding a provider clears the table's cache, so the next lookup for any
 * class rebuilds its list from all entries.
 */
package tv.selridor.ptools.string;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.selridor.ptools.util.pObjectProviders;

/**
 * Named registries that turn an object into the string used to show, sort or group it, e.g.
 * "metadata.title" gives the title of a media document, a group or a library, and
 * "metadata.book.count" the number of books they hold. Each registry holds providers added for a
 * class; a lookup asks the providers of the object's class first, then those of its interfaces,
 * then those of its superclasses and theirs, Object last (see pObjectProviders.getLookupOrder).
 * Among the providers of one class the one added last is asked first, so a later provider can
 * refine an earlier one and give null to leave it the answer. The first string that is not null
 * wins; with none, the lookup gives null. The unnamed default registry gives the object's own
 * toString() when no provider answers, and a named registry asked for with "use default" falls
 * back to the default registry.
 */
public class pStringProviders {
    private static final String ID_DEFAULT = "default";

    /**
     * The plain registries by name; these give null when no provider answers.
     */
    private static final ConcurrentHashMap<String, pMainStringProvider<Object>> INSTANCES = new ConcurrentHashMap<String, pMainStringProvider<Object>>();

    /**
     * The "use default" registries by name, each sharing its pTable with the plain registry of the
     * same name in INSTANCES.
     */
    private static final ConcurrentHashMap<String, pMainStringProvider<Object>> INSTANCES_WITH_DEFAULT = new ConcurrentHashMap<String, pMainStringProvider<Object>>();

    /**
     * Has no fallback and gives the object's own toString() last. It is not held in INSTANCES, so
     * getDefaultInstance("default") makes a separate, empty registry rather than returning this
     * one.
     */
    private static final pMainStringProvider<Object> DEFAULT_INSTANCE = new pMainStringProvider<Object>(ID_DEFAULT, new pTable(), null, true);

    /**
     * The providers of one name, with the lookup lists already worked out per class.
     */
    private static class pTable {
        /**
         * Each entry is {class, provider} in the order added. The list is only appended to, and
         * resolve reads a snapshot of it.
         */
        private final CopyOnWriteArrayList<Object[]> m_entries = new CopyOnWriteArrayList<Object[]>();

        /**
         * Cached lookup lists per runtime class, emptied by addStringProvider.
         */
        private final ConcurrentHashMap<Class<?>, List<pStringProvider<Object>>> m_resolved = new ConcurrentHashMap<Class<?>, List<pStringProvider<Object>>>();

        @SuppressWarnings("unchecked")
        List<pStringProvider<Object>> resolve(Class<?> p_class) {
            List<pStringProvider<Object>> i_result = m_resolved.get(p_class);
            if (i_result == null) {
                i_result = new ArrayList<pStringProvider<Object>>();
                Object[] i_entries = m_entries.toArray();
                // Classes come in lookup order, and for each one the entries are walked from last
                // to first, so the newest provider of the most specific class is asked first. With
                // P1 then P2 added for Object and P3 for String, a String resolves to [P3, P2,
                // P1].
                for (Class<?> i_class : pObjectProviders.getLookupOrder(p_class)) {
                    for (int i = i_entries.length - 1; i >= 0; i--) {
                        Object[] i_entry = (Object[]) i_entries[i];
                        // Classes are compared by identity, so a provider for a superclass or
                        // interface is reached only when that class itself comes up in the lookup
                        // order.
                        if (i_entry[0] == i_class) {
                            i_result.add((pStringProvider<Object>) i_entry[1]);
                        }
                    }
                }
                m_resolved.put(p_class, i_result);
            }
            return i_result;
        }
    }

    /**
     * Gives the string of one named kind for the objects of one class.
     */
    public static interface pStringProvider<T> {
        /**
         * The string for p_object, or null to let the next provider answer.
         *
         * @param p_parent the registry that asks: its getID() is the name asked for, and its
         *        toString(Object) looks the same name up for another object, e.g. a child
         */
        public String toString(pMainStringProvider<Object> p_parent, T p_object);

        /**
         * Asks this provider alone, with the default registry as parent.
         */
        public default String toString(T p_object) {
            // The provider gets the default registry as p_parent, so any lookup it makes through
            // p_parent asks the default registry.
            return toString(getDefaultInstance(), p_object);
        }
    }

    /**
     * The registry of one name. It is itself a provider, so that a registry can be handed on
     * where a provider is expected.
     */
    public static class pMainStringProvider<T> implements pStringProvider<T> {
        private final String m_id;

        /**
         * Shared with the twin registry of the same name; see getDefaultInstance(String, boolean).
         */
        private final pTable m_table;

        /**
         * Set only for the "use default" registries, and then always to DEFAULT_INSTANCE.
         */
        private final pMainStringProvider<Object> m_fallback;

        /**
         * True only for DEFAULT_INSTANCE.
         */
        private final boolean m_object_string;

        private pMainStringProvider(String p_id, pTable p_table, pMainStringProvider<Object> p_fallback, boolean p_object_string) {
            m_id = p_id;
            m_table = p_table;
            m_fallback = p_fallback;
            m_object_string = p_object_string;
        }

        /** The registry's name, e.g. "metadata.title". */
        public String getID() {
            return m_id;
        }

        /**
         * Adds p_provider for the objects of p_class and of its subclasses.
         */
        public void addStringProvider(Class<?> p_class, pStringProvider<?> p_provider) {
            m_table.m_entries.add(new Object[] { p_class, p_provider });
            // The cached lists are built from the entries, so any of them may now lack the new
            // provider; clearing them makes the next lookup rebuild.
            m_table.m_resolved.clear();
        }

        /**
         * The string of the first provider that answers for p_object. With none, the default
         * registry gives p_object.toString(), a registry asked for with "use default" asks the
         * default registry, and any other gives null. A null object gives null.
         */
        @Override
        @SuppressWarnings("unchecked")
        public String toString(T p_object) {
            if (p_object == null) {
                return null;
            }
            // The runtime class of p_object picks the list, not T.
            for (pStringProvider<Object> i_provider : m_table.resolve(p_object.getClass())) {
                // The cast hands this registry on as p_parent, so a provider can ask the same name
                // for another object.
                String i_result = i_provider.toString((pMainStringProvider<Object>) this, p_object);
                if (i_result != null) {
                    return i_result;
                }
            }
            if (m_fallback != null) {
                // The fallback runs its own providers first and then gives p_object.toString().
                return m_fallback.toString(p_object);
            }
            return m_object_string ? p_object.toString() : null;
        }

        /**
         * The strings of all the providers that answer for p_object, in lookup order. Also used
         * to run every provider of a name for what it does, e.g. "clear.temp.data".
         */
        @SuppressWarnings("unchecked")
        public List<String> toStrings(T p_object) {
            // Unlike toString(T), this uses neither the fallback nor p_object.toString(), and a
            // null object gives an empty list.
            ArrayList<String> i_result = new ArrayList<String>();
            if (p_object != null) {
                for (pStringProvider<Object> i_provider : m_table.resolve(p_object.getClass())) {
                    String i_value = i_provider.toString((pMainStringProvider<Object>) this, p_object);
                    if (i_value != null) {
                        i_result.add(i_value);
                    }
                }
            }
            return i_result;
        }

        /**
         * As a provider inside another registry: the string this registry gives for p_object.
         */
        @Override
        public String toString(pMainStringProvider<Object> p_parent, T p_object) {
            // p_parent is not used: the lookup starts over among this registry's own providers.
            return toString(p_object);
        }
    }

    /**
     * A provider that calls a public method without arguments, by name, and gives the string
     * form of its result: ("metadata.movieVideo.count", pHandler_Counters.class,
     * "getMovieVideoCount") gives the count as text.
     */
    public static class pDefaultStringProvider_Method implements pStringProvider<Object> {
        private final String m_id;

        private final Class<?> m_class;

        private final Method m_method;

        /**
         * @throws IllegalArgumentException when p_class has no public method p_method_name
         *         without arguments
         */
        public pDefaultStringProvider_Method(String p_id, Class<?> p_class, String p_method_name) {
            m_id = p_id;
            m_class = p_class;
            try {
                // getMethod finds public methods only, inherited ones included.
                m_method = p_class.getMethod(p_method_name);
                // The boolean telling whether access was granted is not used; if access is denied,
                // invoke throws IllegalAccessException, which toString wraps.
                m_method.trySetAccessible();
            }
            catch (NoSuchMethodException ex) {
                throw new IllegalArgumentException(p_class.getName().concat(" has no method ").concat(p_method_name).concat("()"), ex);
            }
        }

        /** Adds this provider to the registry of its name, for its class. */
        public void register() {
            // Goes into the plain registry, whose pTable is shared with its "use default" twin, so
            // both see the provider.
            getDefaultInstance(m_id, false).addStringProvider(m_class, this);
        }

        @Override
        public String toString(pMainStringProvider<Object> p_parent, Object p_object) {
            try {
                // invoke needs p_object to be an instance of the method's declaring class;
                // otherwise it throws IllegalArgumentException, which is not caught here.
                return pString.toString(m_method.invoke(p_object));
            }
            catch (InvocationTargetException ex) {
                // The cause, which is the exception the method itself threw, is passed on rather
                // than the reflection wrapper.
                throw new IllegalStateException(m_method.toString(), ex.getCause());
            }
            catch (IllegalAccessException ex) {
                throw new IllegalStateException(m_method.toString(), ex);
            }
        }
    }

    /**
     * The unnamed default registry: the object's default string form.
     */
    public static pMainStringProvider<Object> getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The registry of p_id, made on first use; the same as getDefaultInstance(p_id, false).
     */
    public static pMainStringProvider<Object> getDefaultInstance(String p_id) {
        return getDefaultInstance(p_id, false);
    }

    /**
     * The registry of p_id, made on first use.
     *
     * @param p_use_default whether an object for which no provider of p_id answers gets its
     *        default string form (see getDefaultInstance()) instead of null; both forms share the
     *        same providers
     */
    public static pMainStringProvider<Object> getDefaultInstance(String p_id, boolean p_use_default) {
        // computeIfAbsent makes at most one registry per name, so all callers share one plain
        // registry and one pTable for it.
        pMainStringProvider<Object> i_instance = INSTANCES.computeIfAbsent(p_id, (String p_name) -> new pMainStringProvider<Object>(p_name, new pTable(), null, false));
        if (!p_use_default) {
            return i_instance;
        }
        // The twin reuses i_instance.m_table and falls back to DEFAULT_INSTANCE. Its own
        // m_object_string is false because the fallback already gives the object's toString().
        return INSTANCES_WITH_DEFAULT.computeIfAbsent(p_id, (String p_name) -> new pMainStringProvider<Object>(p_name, i_instance.m_table, DEFAULT_INSTANCE, false));
    }
}

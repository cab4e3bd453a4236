/*
 * Keeps a table of registered objects keyed by id and fills it lazily from two property sets.
 * setComponentProperties and setUserProperties only mark the table stale. Every public lookup or
 * change first calls load(), which adds an object for each name key it finds, component properties
 * first. All table access is synchronized on the manager, while the properties, the trace and the
 * modification time sit in volatile fields that are read without the lock. Every change moves the
 * time returned by lastModified(), and removals, plus changes made on behalf of someone, go
 * through traceAccess to the optional access trace. Subclasses choose the object type by
 * overriding createDefaultRegisteredObject.
 */
package tv.selridor.ptools.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pUUIDUtil;

/**
 * Holds registered objects by id and finds them by name. The objects are kept in the user
 * properties that it is handed (see pRegisteredObject), so that they survive a restart; the
 * component properties may define default objects too. Each object stored in either (a key
 * "object.(&lt;id&gt;).name") is loaded through newRegisteredObject(id) the first time the
 * objects are asked for after properties were handed. Changes made on behalf of someone are
 * written to the access trace, when one is set.
 */
public class pRegisteredObjectManager implements pHasLastModified {
    /**
     * Both the tag written before each access trace line and the first part of each generated id.
     */
    private final String m_id;

    private final String m_description;

    /**
     * Held objects keyed by id; getRegisteredObjects hands out this same instance, so callers see
     * later additions and removals.
     */
    private final pDefaultHashtableSimpleList<String, pRegisteredObject> m_objects = new pDefaultHashtableSimpleList<String, pRegisteredObject>(16);

    private volatile pProperties m_props_component;

    private volatile pProperties m_props_user;

    /**
     * Starts true, so load() reads nothing until properties are handed over. propertiesChanged
     * sets it false, and load() sets it back before reading, so each hand-over is read once.
     */
    private boolean m_flag_loaded = true;

    private volatile pTraceImpl m_trace_access;

    /**
     * Set at construction and on every change through updated(); it is read without the lock.
     */
    private volatile long m_lastmodified = System.currentTimeMillis();

    /**
     * A manager named p_id (also the start of the ids it makes, "p_id.&lt;uuid&gt;"), described
     * by p_description.
     */
    public pRegisteredObjectManager(String p_id, String p_description) {
        m_id = p_id;
        m_description = p_description;
    }

    public pProperties getComponentProperties() {
        return m_props_component;
    }

    public pProperties getUserProperties() {
        return m_props_user;
    }

    /**
     * Sets the properties that hold the default objects and values; they are read again.
     */
    public synchronized void setComponentProperties(pProperties p_props) {
        m_props_component = p_props;
        propertiesChanged();
    }

    /**
     * Sets the properties that keep the objects and their values; they are read again.
     */
    public synchronized void setUserProperties(pProperties p_props) {
        m_props_user = p_props;
        propertiesChanged();
    }

    /**
     * Sets the trace that records changes made on behalf of someone (null for none).
     */
    public void setTrace_Access(pTraceImpl p_trace) {
        m_trace_access = p_trace;
    }

    /**
     * Makes the object of id p_id, for an object to be added or one loaded from the properties.
     * Subclasses make their own kind of object here (e.g. pRegisteredUserManager makes users).
     */
    protected pRegisteredObject createDefaultRegisteredObject(String p_id) {
        return new pRegisteredObject(this, p_id);
    }

    /**
     * A new object of id p_id, not added yet; each object that the manager creates or loads
     * comes from here. It is made by createDefaultRegisteredObject.
     */
    public pRegisteredObject newRegisteredObject(String p_id) {
        return createDefaultRegisteredObject(p_id);
    }

    /**
     * A new object with a new id, "&lt;manager id&gt;.&lt;uuid&gt;", not added yet.
     */
    public pRegisteredObject newRegisteredObject() {
        // The uuid text comes from pUUIDUtil.toString, so a manager with id "tasks" makes ids that
        // start with "tasks.".
        return newRegisteredObject(m_id + "." + pUUIDUtil.toString(UUID.randomUUID()));
    }

    /**
     * Adds p_object, which is stored from then on; an object of the same id is replaced.
     */
    public void addRegisteredObject(pRegisteredObject p_object) {
        synchronized (this) {
            load();
            p_object.attach(this);
            // The stored name is what marks the object as one of this manager's.
            p_object.setName(p_object.getName());
            m_objects.put(p_object.getID(), p_object);
        }
        // Only the time is set outside the lock; it is a volatile field that no other state
        // depends on.
        updated();
    }

    /**
     * Removes p_object and everything stored for it.
     */
    public void removeRegisteredObject(pRegisteredObject p_object) {
        synchronized (this) {
            load();
            // Only the very instance held is removed. A different object that merely has the same
            // id, or one never added, leaves the table and the properties untouched and is not
            // traced.
            if (m_objects.get(p_object.getID()) != p_object) {
                return;
            }
            m_objects.remove(p_object.getID());
            pProperties i_props = m_props_user;
            if (i_props != null) {
                // Every user property whose key starts with the object's key for ")" is set to
                // null. Component properties are not touched, so an object defined there is loaded
                // again after the next hand-over of properties.
                String i_prefix = p_object.getKey(")");
                for (String i_key : i_props.stringPropertyNames()) {
                    if (i_key.startsWith(i_prefix)) {
                        i_props.setProperty(i_key, null);
                    }
                }
            }
        }
        // Traced with no who, after the lock is released.
        traceAccess(null, "removed ", p_object.getFullName(), " (", p_object.getName(), ")");
        updated();
    }

    public synchronized pRegisteredObject getRegisteredObjectByID(String p_id) {
        load();
        return m_objects.get(p_id);
    }

    /**
     * The object named p_name, or null.
     */
    public synchronized pRegisteredObject getRegisteredObject(String p_name) {
        load();
        // A linear search over all objects. Names are compared exactly, so "Ann" does not find
        // "ann", and when several objects share a name the first in list order wins.
        for (Object i_object : m_objects.getObjectList()) {
            if (((pRegisteredObject) i_object).getName().equals(p_name)) {
                return (pRegisteredObject) i_object;
            }
        }
        return null;
    }

    /**
     * The list of the objects, which tells its listeners of additions and removals.
     */
    public synchronized pSimpleList getRegisteredObjects() {
        load();
        return m_objects;
    }

    /**
     * The ids of the objects, in the order of their names as files are ordered ("tasks.2" before
     * "tasks.10").
     */
    public synchronized pListUtil.pListIterator<String> getIDs() {
        load();
        // The ids are copied under the lock, so the returned iterator is a snapshot that later
        // additions or removals do not change.
        final List<String> i_ids = new ArrayList<String>();
        for (Object i_object : m_objects.getObjectList()) {
            i_ids.add(((pRegisteredObject) i_object).getID());
        }
        // Sorted with pFilenameUtil.COMPARATOR_FILENAME on the ids themselves, so numbered ids
        // follow their numbers: "tasks.2" comes before "tasks.10".
        i_ids.sort(pFilenameUtil.COMPARATOR_FILENAME);
        return new pListUtil.pListIterator<String>() {
            public int size() {
                return i_ids.size();
            }

            public String get(int i) {
                return i_ids.get(i);
            }
        };
    }

    public long lastModified() {
        return m_lastmodified;
    }

    /**
     * Releases the objects and the properties.
     */
    public synchronized void dispose() {
        // Held objects are dropped and the properties let go; load() then has nothing to read, so
        // lookups find nothing until properties are handed again.
        m_objects.clear();
        m_props_component = null;
        m_props_user = null;
        m_trace_access = null;
    }

    @Override
    public String toString() {
        return m_description;
    }

    /**
     * Called on every change, and, being package-private, also by other classes of this package.
     */
    void updated() {
        m_lastmodified = System.currentTimeMillis();
    }

    /**
     * Writes a line "[&lt;manager id&gt;] &lt;who&gt; &lt;parts&gt;" to the access trace, e.g.
     * "[users] : User Ann (ann) set 'icon' of Bob (bob) to 'user.png'".
     */
    void traceAccess(String p_who, Object... p_parts) {
        pTraceImpl i_trace = m_trace_access;
        if (i_trace != null) {
            // Puts the who text in front: "  Ann " gives "Ann " and null gives "". The parts such
            // as "removed ", "Bob" then follow unchanged, and the trace gets m_id as its tag.
            Object[] i_parts = new Object[p_parts.length + 1];
            i_parts[0] = (p_who != null) ? p_who.trim().concat(" ") : "";
            System.arraycopy(p_parts, 0, i_parts, 1, p_parts.length);
            i_trace.info(m_id, i_parts);
        }
    }

    private void propertiesChanged() {
        // Held objects are kept and attached again rather than reloaded. load() only adds stored
        // ids that are not held, so an object whose keys are gone from the new properties stays in
        // the table.
        m_flag_loaded = false;
        for (Object i_object : m_objects.getObjectList()) {
            ((pRegisteredObject) i_object).attach(this);
        }
        updated();
    }

    /**
     * Loads each object stored in the properties that is not held yet.
     */
    private void load() {
        if (m_flag_loaded) {
            return;
        }
        m_flag_loaded = true;
        // Component properties come first, so an id stored in both sets gets its single object
        // when its component key is met.
        for (pProperties i_props : new pProperties[] { m_props_component, m_props_user }) {
            if (i_props == null) {
                continue;
            }
            for (String i_key : i_props.stringPropertyNames()) {
                if (!i_key.startsWith(pRegisteredObject.KEY_PREFIX) || !i_key.endsWith(pRegisteredObject.KEY_SUFFIX_NAME)) {
                    continue;
                }
                // Cuts out what lies between KEY_PREFIX and KEY_SUFFIX_NAME, so the name key of an
                // object yields that object's id, which may itself hold dots.
                String i_id = i_key.substring(pRegisteredObject.KEY_PREFIX.length(), i_key.length() - pRegisteredObject.KEY_SUFFIX_NAME.length());
                // Empty ids, the id pDefaultHasID.DEFAULT_STAR and ids already held are skipped,
                // so loading again, or after an add, never makes a second object for one id.
                if (i_id.isEmpty() || i_id.equals(pDefaultHasID.DEFAULT_STAR) || m_objects.get(i_id) != null) {
                    continue;
                }
                pRegisteredObject i_object = newRegisteredObject(i_id);
                // A subclass may return null from createDefaultRegisteredObject; such ids are
                // skipped.
                if (i_object != null) {
                    i_object.attach(this);
                    m_objects.put(i_id, i_object);
                }
            }
        }
    }
}

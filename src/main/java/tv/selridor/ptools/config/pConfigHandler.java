/*
 * Resolves one class's settings, or one object's, from system properties, in-memory values, user
 * properties and component properties, and writes them back to memory or to the user properties.
 * Keys come from pConfigProperty.getKey with the owner's id or "*". getBoolean can answer from a
 * registered pConfigPropertyQuery, which keeps its value until m_listener hears that the user or
 * component properties changed. Changing the property sources or the queries happens under the
 * m_queries lock, and the listener is moved from the old sources to the new ones in the same step.
 */
package tv.selridor.ptools.config;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pProperty;

/**
 * The settings of a class, or of one object of it.
 * <p>
 * new pConfigHandler(Class) handles the class settings, kept in the file
 * "&lt;config folder&gt;/&lt;class name&gt;.cfg"; "${ID}" in their names stands for "*".
 * new pConfigHandler(Class, pHasID) handles the settings of an object: "${ID}" stands for the
 * object's id ("*" while it has none), they are kept in the user properties given by
 * setUserProperties() (the class settings file while none are given), and setComponentProperties()
 * gives values that stand in for missing ones.
 * <p>
 * A value is looked up, in this order: in the system properties (properties marked inSystem),
 * in the user properties, in the component properties, each first under the object's id then
 * under "*"; else the property's default applies. Values are set under the object's id.
 */
public class pConfigHandler {
    /**
     * Implemented by the setting types that a pConfigHandler reads and writes.
     */
    public interface pConfigHandlerProperty {
        public String getName();
    }

    /**
     * A registered query: the value of a property for some ids, kept until the handler's
     * properties change.
     */
    public static abstract class pConfigPropertyQuery {
        private final pConfigProperty m_property;

        private final String[] m_ids;

        private Object m_value;

        private String m_value_id;

        protected pConfigPropertyQuery(pConfigProperty p_property, String[] p_ids) {
            m_property = p_property;
            m_ids = p_ids;
        }

        protected pConfigProperty getProperty() {
            return m_property;
        }

        /**
         * The cached value is tied to the id it was computed for, so when the owner's id changes
         * the query runs again.
         */
        synchronized Object getValue(pConfigHandler p_handler) {
            String i_id = p_handler.getID();
            if (!i_id.equals(m_value_id)) {
                m_value = query(p_handler, m_ids);
                m_value_id = i_id;
            }
            return m_value;
        }

        synchronized void invalidate() {
            // Clearing the id makes the next getValue run query again.
            m_value_id = null;
            m_value = null;
        }

        protected abstract Object query(pConfigHandler p_handler, String[] p_ids);

        /**
         * The boolean value of a pConfigBooleanProperty.
         */
        public static class pConfigBooleanPropertyQuery extends pConfigPropertyQuery {
            public pConfigBooleanPropertyQuery(pConfigBooleanProperty p_property, String[] p_ids) {
                super(p_property, p_ids);
            }

            @Override
            protected Object query(pConfigHandler p_handler, String[] p_ids) {
                pConfigBooleanProperty i_property = (pConfigBooleanProperty) getProperty();
                return Boolean.valueOf(i_property.toBoolean(p_handler.read(i_property, p_ids)));
            }
        }
    }

    private final Class<?> m_class;

    private final pHasID m_owner;

    /**
     * Volatile, because read() uses it without taking the m_queries lock.
     */
    private volatile pProperties m_props_user;

    private volatile pProperties m_props_component;

    /**
     * The class settings files, by class.
     */
    private static final ConcurrentHashMap<Class<?>, pProperties> PROPS_CLASS = new ConcurrentHashMap<Class<?>, pProperties>();

    /**
     * Values of properties that are not persistent, by key.
     */
    private final ConcurrentHashMap<String, String> m_values_memory = new ConcurrentHashMap<String, String>();

    /**
     * Also the lock for every change to the property sources and to the listeners.
     */
    private final HashMap<String, pConfigPropertyQuery> m_queries = new HashMap<String, pConfigPropertyQuery>();

    /**
     * The listeners of single properties (addPropertyChangeListener), by property name.
     */
    private final PropertyChangeSupport m_changes = new PropertyChangeSupport(this);

    /**
     * Any change in the user or component properties drops every cached query value.
     */
    private final PropertyChangeListener m_listener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent p_event) {
            invalidateQueries();
        }
    };

    /**
     * The class settings of p_class.
     */
    public pConfigHandler(Class<?> p_class) {
        this(p_class, null);
    }

    /**
     * The settings of p_owner, an object of p_class.
     */
    public pConfigHandler(Class<?> p_class, pHasID p_owner) {
        m_class = p_class;
        m_owner = p_owner;
    }

    /**
     * Sets the properties where the values are kept (null: the class settings file).
     */
    public void setUserProperties(pProperties p_props) {
        synchronized (m_queries) {
            // The listener is taken off the old properties before they are replaced, then listen()
            // puts it on the new ones and clears the cached values.
            unlisten();
            m_props_user = p_props;
            listen();
        }
    }

    /**
     * Sets the properties that give the values missing from the user properties.
     */
    public void setComponentProperties(pProperties p_props) {
        synchronized (m_queries) {
            unlisten();
            m_props_component = p_props;
            listen();
        }
    }

    /**
     * Registers p_query under p_name, a property name with its "${1}"... already filled (as
     * pProperty.getName(ids) gives it); its value is then kept until the properties change.
     */
    public void register(String p_name, pConfigPropertyQuery p_query) {
        synchronized (m_queries) {
            // Registering the first query finds the map empty, so unlisten does nothing; listen
            // then attaches the listener, because the map now holds a query.
            unlisten();
            m_queries.put(p_name, p_query);
            listen();
        }
    }

    public String getString(pConfigProperty p_property, String... p_ids) {
        String i_value = read(p_property, p_ids);
        return (i_value != null) ? i_value : p_property.getDefaultValue();
    }

    public void setString(pConfigProperty p_property, String p_value) {
        write(p_property, null, p_value);
    }

    public void setString(pConfigProperty p_property, String[] p_ids, String p_value) {
        write(p_property, p_ids, p_value);
    }

    public boolean getBoolean(pConfigBooleanProperty p_property, String... p_ids) {
        pConfigPropertyQuery i_query;
        synchronized (m_queries) {
            // The lookup key is the name with its ids filled in, so a query registered for one id
            // set does not answer another.
            i_query = m_queries.isEmpty() ? null : m_queries.get(p_property.getName(p_ids));
        }
        // The cached value is used only when it was built for this very property, and never for
        // properties read from system properties, because changes there are not heard.
        if ((i_query != null) && (i_query.getProperty() == p_property) && !p_property.hasFlag(pConfigProperty.FLAG_SYSTEM)) {
            return ((Boolean) i_query.getValue(this)).booleanValue();
        }
        return p_property.toBoolean(read(p_property, p_ids));
    }

    public void setBoolean(pConfigBooleanProperty p_property, boolean p_value) {
        write(p_property, null, Boolean.toString(p_value));
    }

    public void setBoolean(pConfigBooleanProperty p_property, String p_id, boolean p_value) {
        write(p_property, new String[] { p_id }, Boolean.toString(p_value));
    }

    public void setBoolean(pConfigBooleanProperty p_property, String[] p_ids, boolean p_value) {
        write(p_property, p_ids, Boolean.toString(p_value));
    }

    public int getInteger(pConfigIntegerProperty p_property, String... p_ids) {
        return p_property.getInteger(read(p_property, p_ids));
    }

    public void setInteger(pConfigIntegerProperty p_property, int p_value) {
        write(p_property, null, Integer.toString(p_value));
    }

    public void setInteger(pConfigIntegerProperty p_property, String[] p_ids, int p_value) {
        write(p_property, p_ids, Integer.toString(p_value));
    }

    public long getLong(pConfigLongProperty p_property, String... p_ids) {
        return p_property.getLong(read(p_property, p_ids));
    }

    public void setLong(pConfigLongProperty p_property, long p_value) {
        write(p_property, null, Long.toString(p_value));
    }

    /**
     * p_listener hears of each change of the value of p_property made through this handler (the
     * event carries the property's name, the value before and the value after).
     */
    public void addPropertyChangeListener(pConfigProperty p_property, PropertyChangeListener p_listener) {
        m_changes.addPropertyChangeListener(p_property.getName(), p_listener);
    }

    /**
     * Keeps p_value under the plain key p_name (null removes it).
     */
    public void setString(String p_name, String p_value) {
        getUserProperties().setProperty(p_name, p_value);
    }

    /**
     * The stored value of p_property for p_ids, or null when none is found.
     */
    String read(pConfigProperty p_property, String[] p_ids) {
        String i_id = getID();
        String i_key = p_property.getKey(i_id, p_ids);
        // No second key when the id is already "*"; for id "42" the key for "42" is tried first,
        // then the one for "*".
        String i_key_any = pProperty.ID_ANY.equals(i_id) ? null : p_property.getKey(pProperty.ID_ANY, p_ids);
        String i_value;
        if (p_property.hasFlag(pConfigProperty.FLAG_SYSTEM)) {
            if ((i_value = lookup(System.getProperties(), i_key, i_key_any)) != null) {
                return i_value;
            }
        }
        // In-memory values are checked only under the exact key, not under "*", and they come
        // before the user properties.
        if (!m_values_memory.isEmpty() && ((i_value = m_values_memory.get(i_key)) != null)) {
            return i_value;
        }
        if ((i_value = lookup(getUserProperties(), i_key, i_key_any)) != null) {
            return i_value;
        }
        // Component properties are the last source; null means the caller applies the default.
        return lookup(m_props_component, i_key, i_key_any);
    }

    private void write(pConfigProperty p_property, String[] p_ids, String p_value) {
        String i_key = p_property.getKey(getID(), p_ids);
        String i_value = p_property.normalize(p_value);
        // The old value is read only when someone listens to this property, which saves a lookup
        // on every write.
        String i_old = m_changes.hasListeners(p_property.getName()) ? getString(p_property, p_ids) : null;
        if (!p_property.hasFlag(pConfigProperty.FLAG_PERSISTENT)) {
            if (i_value == null) {
                m_values_memory.remove(i_key);
            } else {
                m_values_memory.put(i_key, i_value);
            }
            // In-memory values have no change listener, so the cached queries are cleared here;
            // persistent values reach the queries through m_listener on the user properties.
            invalidateQueries();
        } else {
            getUserProperties().setProperty(i_key, i_value);
        }
        if (m_changes.hasListeners(p_property.getName())) {
            // PropertyChangeSupport skips the event when the old and new values are equal and not
            // null.
            m_changes.firePropertyChange(p_property.getName(), i_old, getString(p_property, p_ids));
        }
    }

    private static String lookup(Properties p_props, String p_key, String p_key_any) {
        if (p_props == null) {
            return null;
        }
        String i_value = p_props.getProperty(p_key);
        if ((i_value == null) && (p_key_any != null)) {
            i_value = p_props.getProperty(p_key_any);
        }
        return i_value;
    }

    String getID() {
        String i_id = (m_owner != null) ? m_owner.getID() : null;
        // "*" stands in both with no owner and while the owner has no id yet.
        return (i_id != null) ? i_id : pProperty.ID_ANY;
    }

    /**
     * The properties where the values are kept: those given by setUserProperties(), else the
     * class settings file (shared by every handler of the class).
     */
    public pProperties getUserProperties() {
        pProperties i_props = m_props_user;
        if (i_props != null) {
            return i_props;
        }
        // The file is opened once per class and then shared by every handler of that class that
        // has no user properties of its own.
        return PROPS_CLASS.computeIfAbsent(m_class,
                c -> pFilePersistentProperties.open(new File(pConfigUtil.getConfFolder(), c.getName().concat(".cfg"))));
    }

    /**
     * Registered queries follow the changes of the properties they read (called under m_queries,
     * paired with unlisten()).
     */
    private void listen() {
        // The listener is attached only while queries are registered, since otherwise there is
        // nothing to clear.
        if (!m_queries.isEmpty()) {
            getUserProperties().addPropertyChangeListener(m_listener);
            if (m_props_component != null) {
                m_props_component.addPropertyChangeListener(m_listener);
            }
        }
        invalidateQueries();
    }

    private void unlisten() {
        if (!m_queries.isEmpty()) {
            getUserProperties().removePropertyChangeListener(m_listener);
            if (m_props_component != null) {
                m_props_component.removePropertyChangeListener(m_listener);
            }
        }
    }

    private void invalidateQueries() {
        // It takes the lock itself, because m_listener calls it from whichever thread changes the
        // properties.
        synchronized (m_queries) {
            for (pConfigPropertyQuery i_query : m_queries.values()) {
                i_query.invalidate();
            }
        }
    }
}

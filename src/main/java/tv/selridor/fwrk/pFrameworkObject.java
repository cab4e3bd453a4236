/*
 * Provides a base for framework objects, with thread-safe state that can be read without locks.
 * Named values live in a concurrent map. Two layers of properties, user and component, are kept in
 * fields and also passed to a pConfigHandler built for the concrete class; each setter then calls
 * readConfigHandler() so that subclasses can refresh their cached settings. When no component
 * properties are set, they come from the framework singleton's command line engine. The change
 * support carries the "name" and "notify.status" events and also serves as the lock for creating
 * the error handler lazily; dispose() drops the listeners and the error handler.
 */
package tv.selridor.fwrk;

import java.beans.PropertyChangeListener;
import java.util.concurrent.ConcurrentHashMap;

import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.pHasComponentProperties;
import tv.selridor.ptools.config.pHasConfigHandler;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pProperties;

/**
 * An object of the framework: it has an id and a name, named values (kept while it lives),
 * settings read through its pConfigHandler (its user properties, where its settings are kept, and
 * its component properties, which give the values missing there), an error event handler,
 * property change support (its status goes to the listeners of "notify.status") and the time it
 * was last updated.
 * <p>
 * A subclass calls super(id) ("*" when it has none yet, changeID() later), reads the settings that
 * it keeps in fields in readConfigHandler() (called after each setUserProperties() and
 * setComponentProperties()), and calls super.dispose() from its own dispose().
 */
public class pFrameworkObject implements pHasID, pHasConfigHandler, pHasComponentProperties, pHasValues, pHasChangeSupport,
        pHasLastModified {
    /**
     * The command line arguments that the program reads at start, before its own arguments.
     */
    public static final pConfigProperty PROP_CMDLINE_ARGS = new pConfigProperty("cmdline.(${ID}).args", null, false, true, true, false);

    /**
     * The command line arguments that the user added; read before PROP_CMDLINE_ARGS.
     */
    public static final pConfigProperty PROP_CMDLINE_USER_ARGS = new pConfigProperty("cmdline.(${ID}).user.args", null, true, false, true, false);

    /**
     * The mutable fields are volatile, so a value written by one thread is seen by getters on
     * other threads without locking.
     */
    private volatile String m_id;

    private volatile String m_name;

    /**
     * Built with getClass(), which in a superclass constructor already returns the runtime
     * subclass, so each subclass gets a handler for its own class.
     */
    private final pConfigHandler m_config_handler;

    /**
     * Null means that getComponentProperties() falls back to getDefaultComponentProperties().
     */
    private volatile pProperties m_props_component;

    /**
     * Null means that getUserProperties() falls back to the handler's own user properties.
     */
    private volatile pProperties m_props_user;

    /**
     * Also used as the lock in getErrorEventHandler(). This keeps that lock apart from locks on
     * the object itself, such as the synchronized methods of pFramework.
     */
    private final pChangeSupportHost.pChangeSupport m_change_support = new pChangeSupportHost.pChangeSupport(this);

    /**
     * Created on first use. dispose() resets it to null, so a later getErrorEventHandler() call
     * starts a new, empty handler.
     */
    private volatile pErrorEventHandler m_handler_errors;

    /**
     * Starts at the creation time, so lastModified() has a value before any updated() call.
     */
    private volatile long m_last_modified = System.currentTimeMillis();

    /**
     * ConcurrentHashMap accepts neither null keys nor null values. For that reason putValue()
     * removes the entry on a null value, and a null name throws NullPointerException.
     */
    private final ConcurrentHashMap<String, Object> m_values = new ConcurrentHashMap<String, Object>();

    public pFrameworkObject(String p_id) {
        m_id = p_id;
        // m_id is assigned before the handler receives this, so getID() already answers during the
        // handler's construction, even though no subclass constructor has run yet.
        m_config_handler = new pConfigHandler(getClass(), this);
    }

    @Override
    public String getID() {
        return m_id;
    }

    protected void changeID(String p_id) {
        // Unlike setName(), this fires no property change.
        m_id = p_id;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String p_name) {
        String i_old = m_name;
        m_name = p_name;
        firePropertyChange("name", i_old, p_name);
    }

    /**
     * The value kept under p_name, or null.
     */
    @Override
    public Object getValue(CharSequence p_name) {
        // Converting to a String lets any CharSequence, such as a StringBuilder, find an entry
        // stored under an equal String; the StringBuilder itself would never equal the String key.
        return m_values.get(p_name.toString());
    }

    /**
     * Keeps p_value under p_name (null removes it); returns the value it replaces.
     */
    @Override
    public Object putValue(String p_name, Object p_value) {
        // For example, putValue("a", 1) returns null, putValue("a", 2) returns 1, and
        // putValue("a", null) removes the entry and returns 2.
        return (p_value == null) ? m_values.remove(p_name) : m_values.put(p_name, p_value);
    }

    @Override
    public pConfigHandler getConfigHandler() {
        return m_config_handler;
    }

    /**
     * The properties where the object's settings are kept: those set with setUserProperties(),
     * else the settings file of its class.
     */
    public pProperties getUserProperties() {
        pProperties i_props = m_props_user;
        // The volatile field is read once into a local, so the null check and the returned value
        // are the same even if another thread sets the field in between.
        return (i_props != null) ? i_props : m_config_handler.getUserProperties();
    }

    public void setUserProperties(pProperties p_props) {
        // The field and the handler are updated before readConfigHandler(), so an override that
        // reads through the getters sees the new properties. Passing null brings back the
        // fallback.
        m_props_user = p_props;
        m_config_handler.setUserProperties(p_props);
        readConfigHandler();
    }

    /**
     * The properties that give the values missing from the user properties: those set with
     * setComponentProperties(), else getDefaultComponentProperties().
     */
    public pProperties getComponentProperties() {
        pProperties i_props = m_props_component;
        // As in getUserProperties(), a single read of the volatile field decides between the set
        // properties and the fallback.
        return (i_props != null) ? i_props : getDefaultComponentProperties();
    }

    @Override
    public void setComponentProperties(pProperties p_props) {
        m_props_component = p_props;
        m_config_handler.setComponentProperties(p_props);
        readConfigHandler();
    }

    /**
     * The component properties of the running program, shared by its objects: those of its
     * command line engine.
     */
    public pProperties getDefaultComponentProperties() {
        // Every object that has no component properties of its own shares the properties of the
        // single engine. Calling this also creates the framework singleton if it does not exist
        // yet.
        return pFramework.getDefaultInstance().getEngine().getComponentProperties();
    }

    /**
     * Reads the settings that the object keeps in fields; called after the user or component
     * properties are set, and by the owner after it changed settings. The base object keeps none.
     */
    public void readConfigHandler() {
    }

    /**
     * The errors met by the jobs of this object.
     */
    public pErrorEventHandler getErrorEventHandler() {
        // Double-checked creation: the unlocked volatile read serves the usual case, and the
        // second check under the lock makes sure that two racing threads end up with the same
        // handler.
        pErrorEventHandler i_handler = m_handler_errors;
        if (i_handler == null) {
            synchronized (m_change_support) {
                if ((i_handler = m_handler_errors) == null) {
                    m_handler_errors = i_handler = new pErrorEventHandler();
                }
            }
        }
        return i_handler;
    }

    /**
     * Records an error of the object in its error event handler.
     */
    public void addException(Throwable p_ex) {
        // The source recorded with the error is toString(), for example "pFramework(Framework)".
        getErrorEventHandler().addError(p_ex, toString(), null);
    }

    /**
     * Tells the listeners of "notify.status" the new status of the object (a text, or a
     * pErrorString after a failure), and traces it (debug) with p_prefix.
     */
    public void setStatus(String p_prefix, Object p_status) {
        if (pStaticTraceImpl.isDebugEnabled()) {
            pStaticTraceImpl.debug(p_prefix, "Status: ", p_status);
        }
        // The old value is passed as null, so listeners only learn the new status.
        firePropertyChange("notify.status", null, p_status);
    }

    /**
     * The change support of the object, to which other objects may forward their changes.
     */
    @Override
    public pChangeSupportHost.pChangeSupport getChangeSupport() {
        return m_change_support;
    }

    /**
     * Marks the object as changed now.
     */
    @Override
    public void updated() {
        m_last_modified = System.currentTimeMillis();
    }

    /**
     * The time of the last updated() (of the creation before).
     */
    @Override
    public long lastModified() {
        return m_last_modified;
    }

    public void addPropertyChangeListener(String p_name, PropertyChangeListener p_listener) {
        m_change_support.addPropertyChangeListener(p_name, p_listener);
    }

    public void removePropertyChangeListener(String p_name, PropertyChangeListener p_listener) {
        m_change_support.removePropertyChangeListener(p_name, p_listener);
    }

    public void firePropertyChange(String p_name, Object p_old, Object p_new) {
        m_change_support.firePropertyChange(p_name, p_old, p_new);
    }

    /**
     * Releases what the object holds: its listeners and its errors.
     */
    public void dispose() {
        // Only the listeners and the error handler are released; named values, properties and the
        // id are kept.
        for (PropertyChangeListener i_listener : m_change_support.getPropertyChangeListeners()) {
            m_change_support.removePropertyChangeListener(i_listener);
        }
        m_handler_errors = null;
    }

    @Override
    public String toString() {
        String i_name = m_name;
        // The name is preferred over the id: with no name and id "*" the result is
        // "pFramework(*)", and after setName("Framework") it is "pFramework(Framework)".
        return getClass().getSimpleName() + '(' + ((i_name != null) ? i_name : m_id) + ')';
    }
}

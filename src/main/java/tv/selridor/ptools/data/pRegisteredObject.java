/*
 * Models an object whose name and values live in two pProperties objects, normally taken from its
 * manager. A read goes through lookup(): the user properties first, then the component properties
 * under the object's key, then under the "*" key. Writes always go to the user properties, which
 * getUserPropertiesForUpdate() creates in memory when none were given. Every change passes through
 * updated(), which stamps lastModified and passes the change on to the manager. dispose() cuts the
 * object off, after which reads find nothing stored and writes no longer reach a manager.
 */
package tv.selridor.ptools.data;

import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pProperties;

/**
 * A named object with an identifier and values, such as a user or a scheduled task, usually held
 * by a pRegisteredObjectManager. Its name and values are kept in the properties that it is
 * handed: the user properties (stored, so they survive a restart) under
 * "object.(&lt;id&gt;).name" and "object.(&lt;id&gt;).value.&lt;name&gt;", with defaults read
 * from the component properties under the same keys, then under "object.(*).value.&lt;name&gt;"
 * for every object. Its display name is the value "display.name", else its name.
 */
public class pRegisteredObject extends pDefaultHasID implements pHasName, pHasLastModified {
    static final String KEY_PREFIX = "object.(";

    static final String KEY_SUFFIX_NAME = ").name";

    static final String KEY_INFIX_VALUE = ").value.";

    private volatile pRegisteredObjectManager m_manager;

    private volatile pProperties m_props_component;

    private volatile pProperties m_props_user;

    private volatile String m_name;

    /**
     * Starts at creation time and is then moved forward by each updated().
     */
    private volatile long m_lastmodified = System.currentTimeMillis();

    /**
     * An object with the id p_id that belongs to p_manager (null for one that belongs to no
     * manager) and reads the manager's properties.
     */
    public pRegisteredObject(pRegisteredObjectManager p_manager, String p_id) {
        super(p_id);
        m_manager = p_manager;
        // Without a manager, both properties stay null until the setters or attach() provide them.
        if (p_manager != null) {
            m_props_component = p_manager.getComponentProperties();
            m_props_user = p_manager.getUserProperties();
        }
    }

    public void setComponentProperties(pProperties p_props) {
        m_props_component = p_props;
        // Replacing the properties counts as a change, so the manager sees it through updated().
        updated();
    }

    public void setUserProperties(pProperties p_props) {
        m_props_user = p_props;
        updated();
    }

    /**
     * The name given to this object, else the stored one, else its id.
     */
    public String getName() {
        // A name set in memory wins over the stored one, even when the stored one was changed
        // afterwards.
        if (m_name != null) {
            return m_name;
        }
        // No "*" key is given, so a name is never shared with every object; the component
        // properties are still consulted.
        String i_result = lookup(getKey(KEY_SUFFIX_NAME), null, true);
        return (i_result != null) ? i_result : getID();
    }

    /**
     * Names this object; the name is stored once the object belongs to a manager.
     */
    public void setName(String p_name) {
        m_name = p_name;
        if (m_manager != null) {
            // Without a manager the name lives only in m_name and is never written to properties.
            getUserPropertiesForUpdate().setProperty(getKey(KEY_SUFFIX_NAME), p_name);
        }
        updated();
    }

    /**
     * The name to show: the value "display.name", else the name.
     */
    public String getFullName() {
        String i_result = getValue("display.name");
        // A display name made only of spaces also falls back to the name.
        return (i_result != null && !i_result.trim().isEmpty()) ? i_result : getName();
    }

    /**
     * The value p_name: the stored one, else the default one; null when there is none.
     */
    public String getValue(CharSequence p_name) {
        return getValue(p_name, true);
    }

    /**
     * The value p_name stored for this object; with p_defaults, when none is stored, the default
     * one from the component properties (for this object, then for every object).
     */
    public String getValue(CharSequence p_name, boolean p_defaults) {
        String i_name = p_name.toString();
        // Example: for id "42" and name "color", the keys are "object.(42).value.color" and then
        // "object.(*).value.color".
        return lookup(getKey(KEY_INFIX_VALUE.concat(i_name)), KEY_PREFIX + pDefaultHasID.DEFAULT_STAR + KEY_INFIX_VALUE + i_name, p_defaults);
    }

    /**
     * The value of p_property (named like "object.(${ID}).value.repeats") for this object, or the
     * property's default when none is set or it is not a number.
     */
    public int getValue(pConfigIntegerProperty p_property) {
        // The property's name is resolved once with this object's id and once with "*", the same
        // two-step default used for plain values.
        String i_value = lookup(p_property.resolveID(getID()), p_property.resolveID(pDefaultHasID.DEFAULT_STAR), true);
        if (i_value != null) {
            try {
                return Integer.parseInt(i_value.trim());
            } catch (NumberFormatException ex) {
            }
        }
        // The value is parsed with Integer.parseInt, so text with a decimal point, or text beyond
        // the int range such as "3000000000", falls back to the default.
        return p_property.getDefaultInteger();
    }

    /**
     * The value of p_property (named like "object.(${ID}).value.timer.ms") for this object, or the
     * property's default when none is set or it is not a number.
     */
    public long getValue(pConfigLongProperty p_property) {
        String i_value = lookup(p_property.resolveID(getID()), p_property.resolveID(pDefaultHasID.DEFAULT_STAR), true);
        if (i_value != null) {
            try {
                return Long.parseLong(i_value.trim());
            } catch (NumberFormatException ex) {
            }
        }
        return p_property.getDefaultLong();
    }

    /**
     * Stores the value p_name of this object; null removes it, so the default shows again.
     */
    public void putValue(String p_name, String p_value) {
        // When no user properties exist, they are created in memory here, so the value is still
        // kept.
        getUserPropertiesForUpdate().setProperty(getKey(KEY_INFIX_VALUE.concat(p_name)), p_value);
        updated();
    }

    /**
     * Stores the value p_name as changed by p_who (e.g. ": User Ann (ann) "), which the access
     * trace of the manager records.
     */
    public void putValue(String p_name, String p_value, String p_who) {
        // The value is stored, and updated() is called, before the trace is written.
        putValue(p_name, p_value);
        pRegisteredObjectManager i_manager = m_manager;
        if (i_manager != null) {
            // A value named exactly "password" is kept out of the trace text; getFullName() is
            // read after the store, so it shows a new "display.name".
            i_manager.traceAccess(p_who, "set '", p_name, "' of ", getFullName(), " (", getName(), ")",
                    p_name.equals("password") ? "" : " to '" + p_value + "'");
        }
    }

    public long lastModified() {
        return m_lastmodified;
    }

    /**
     * Releases this object: it leaves its manager and its properties.
     */
    public void dispose() {
        // After this call, updated() no longer reaches a manager, and reads find no stored values,
        // so getName() falls back to m_name or the id.
        m_manager = null;
        m_props_component = null;
        m_props_user = null;
    }

    /**
     * Marks a change of this object, and of its manager.
     */
    protected void updated() {
        // This also runs for changes made through setName() and putValue(), so lastModified always
        // follows the latest write.
        m_lastmodified = System.currentTimeMillis();
        pRegisteredObjectManager i_manager = m_manager;
        if (i_manager != null) {
            i_manager.updated();
        }
    }

    /**
     * Called by p_manager when it takes this object in or hands it new properties.
     */
    void attach(pRegisteredObjectManager p_manager) {
        // The manager's properties replace any that were handed in through the setters; this call
        // does not trigger updated().
        m_manager = p_manager;
        m_props_component = p_manager.getComponentProperties();
        m_props_user = p_manager.getUserProperties();
    }

    /**
     * The key "object.(&lt;id&gt;" + p_suffix.
     */
    String getKey(String p_suffix) {
        // The id is inserted as it is, so an id containing ")" changes the shape of the key.
        return KEY_PREFIX + getID() + p_suffix;
    }

    /**
     * The value of p_key in the user properties, else (with p_defaults) in the component
     * properties, then p_key_any there.
     */
    private String lookup(String p_key, String p_key_any, boolean p_defaults) {
        // The volatile field is read once into a local, so a concurrent dispose() cannot null it
        // between the test and the use.
        pProperties i_props = m_props_user;
        String i_result = (i_props != null) ? i_props.getProperty(p_key) : null;
        // The component properties are consulted only when no user value exists and defaults are
        // asked for; a stored empty string still counts as a value.
        if (i_result == null && p_defaults && (i_props = m_props_component) != null) {
            i_result = i_props.getProperty(p_key);
            if (i_result == null && p_key_any != null) {
                i_result = i_props.getProperty(p_key_any);
            }
        }
        return i_result;
    }

    /**
     * The user properties; an object that was handed none keeps its values in memory.
     */
    private synchronized pProperties getUserPropertiesForUpdate() {
        // The synchronized method keeps two concurrent first writes from each creating a separate
        // in-memory properties object.
        if (m_props_user == null) {
            m_props_user = new pProperties();
        }
        return m_props_user;
    }
}

/*
 * Declares a named setting with a default and keeps its five constructor flags, plus the system
 * flag, as bits of a single int. The constructors pack the flags; inSystem() adds FLAG_SYSTEM
 * afterwards; hasFlag() tests them. getKey() turns the name into the concrete key for an id, and
 * normalize() is the hook through which subclasses bring a value into its allowed form before it
 * is kept.
 */
package tv.selridor.ptools.config;

import tv.selridor.ptools.util.pProperty;

/**
 * A setting read and written through a pConfigHandler: a name (see pProperty for "${ID}" and
 * "${1}"), a default value and five flags, in this order:
 * <ol>
 * <li>user: the value may be changed and is then kept in the user properties;</li>
 * <li>admin: it is meant to be changed by an administrator (settings pages);</li>
 * <li>persistent: a changed value is saved with the user properties; otherwise it lasts until
 * the program ends;</li>
 * <li>private: it belongs to each user rather than to the whole server;</li>
 * <li>public: it is shown with the server settings (false when not given).</li>
 * </ol>
 * inSystem() marks a property whose value may also be given as a Java system property, which
 * then wins over the stored value.
 */
public class pConfigProperty extends pProperty implements pConfigHandler.pConfigHandlerProperty {
    /**
     * Each flag is a distinct power of two, so flags combine with | and are tested with &.
     */
    static final int FLAG_USER = 1;

    static final int FLAG_ADMIN = 2;

    static final int FLAG_PERSISTENT = 4;

    static final int FLAG_PRIVATE = 8;

    static final int FLAG_PUBLIC = 16;

    static final int FLAG_SYSTEM = 32;

    /**
     * The field is volatile so that a flag added later by inSystem() is seen by other threads.
     */
    private volatile int m_flags;

    public pConfigProperty(String p_name, String p_default, boolean p_user, boolean p_admin, boolean p_persistent, boolean p_private) {
        // A property given only five flags is never public.
        this(p_name, p_default, p_user, p_admin, p_persistent, p_private, false);
    }

    public pConfigProperty(String p_name, String p_default, boolean p_user, boolean p_admin, boolean p_persistent, boolean p_private, boolean p_public) {
        super(p_name, p_default);
        // Example: user and persistent alone give 1 | 4 = 5.
        m_flags = (p_user ? FLAG_USER : 0) | (p_admin ? FLAG_ADMIN : 0) | (p_persistent ? FLAG_PERSISTENT : 0)
                | (p_private ? FLAG_PRIVATE : 0) | (p_public ? FLAG_PUBLIC : 0);
    }

    /**
     * Marks p_property as readable from the Java system properties and returns it.
     */
    public static <T extends pConfigProperty> T inSystem(T p_property) {
        ((pConfigProperty) p_property).m_flags |= FLAG_SYSTEM;
        // Returning the same instance allows inSystem(new pConfigProperty(...)) to be used
        // directly as a field initializer.
        return p_property;
    }

    /**
     * Hands back p_value as it is.
     */
    public String transformValue(String p_value) {
        return p_value;
    }

    boolean hasFlag(int p_flag) {
        // Given a mask of several flags, this returns true when any one of them is set.
        return (m_flags & p_flag) != 0;
    }

    /**
     * The key of the value for the object p_id, with the caller's ids p_ids.
     */
    String getKey(String p_id, String[] p_ids) {
        // The key is resolved from the property's name each time it is asked for, so the same
        // property serves every object id.
        return resolve(getName(), p_id, p_ids);
    }

    /**
     * The value to keep for p_value (typed properties bring it into their range).
     */
    String normalize(String p_value) {
        // The base class keeps the value unchanged, null included; the integer and long subclasses
        // replace it with clamped canonical text.
        return p_value;
    }
}

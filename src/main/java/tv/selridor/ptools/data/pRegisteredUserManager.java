/*
 * Narrows the object manager to users. The loader makes pRegisteredUser objects, and lookups by
 * name are cast to users. createUser checks the name, rejects taken names and adds the user in one
 * step under the manager's lock. Locking and enabling only set the values "visible" and "enabled"
 * and trace the change.
 */
package tv.selridor.ptools.data;

import tv.selridor.ptools.lang.pDuplicateNameException;

/**
 * The users of the server: a pRegisteredObjectManager whose objects are pRegisteredUser, found
 * by user name.
 */
public class pRegisteredUserManager extends pRegisteredObjectManager {
    public pRegisteredUserManager(String p_id, String p_description) {
        super(p_id, p_description);
    }

    @Override
    protected pRegisteredObject createDefaultRegisteredObject(String p_id) {
        // Name and display name are left unset here, so nothing is written while the manager
        // loads.
        return new pRegisteredUser(this, p_id, null, null);
    }

    /**
     * The user named p_name, or null.
     */
    public pRegisteredUser getUser(String p_name) {
        pRegisteredObject i_result = getRegisteredObject(p_name);
        // Also null when the named object exists but is not a user.
        return (i_result instanceof pRegisteredUser) ? (pRegisteredUser) i_result : null;
    }

    /**
     * Adds a user named p_name, enabled or not ("enabled"), and returns it; null when the object
     * made is not a user. Throws IllegalArgumentException for a name that does not match
     * pRegisteredUser.PATTERN_USERNAME, and pDuplicateNameException when the name is taken.
     */
    public pRegisteredUser createUser(String p_name, boolean p_enabled) throws pDuplicateNameException {
        // Checked before taking the lock: a name of 1 to 64 characters that starts with a letter
        // or digit passes.
        if (p_name == null || !pRegisteredUser.PATTERN_USERNAME.matcher(p_name).matches()) {
            throw new IllegalArgumentException("Invalid username: " + p_name);
        }
        pRegisteredObject i_object;
        // The duplicate check and the add hold the same lock that getRegisteredObject and
        // addRegisteredObject take, so two calls with the same name cannot both pass the check.
        synchronized (this) {
            if (getRegisteredObject(p_name) != null) {
                throw new pDuplicateNameException("A user already exists with the same name: ".concat(p_name));
            }
            // A fresh random id, so the user's id does not depend on its name.
            i_object = newRegisteredObject();
            if (!(i_object instanceof pRegisteredUser)) {
                return null;
            }
            i_object.setName(p_name);
            // Stored through the two-argument putValue, as "true" or "false".
            i_object.putValue("enabled", Boolean.toString(p_enabled));
            addRegisteredObject(i_object);
        }
        traceAccess(null, "created user ", p_name);
        return (pRegisteredUser) i_object;
    }

    /**
     * Locks p_user out (p_lock true: the value "visible" becomes false) or lets it in again.
     */
    public void lockUser(pRegisteredUser p_user, boolean p_lock) {
        // Only "visible" changes; "enabled" is left as is, so a locked user keeps its enabled
        // state for when it is unlocked.
        p_user.putValue("visible", Boolean.toString(!p_lock));
        traceAccess(null, p_lock ? "locked user " : "unlocked user ", p_user.getName());
    }

    /**
     * Enables or disables p_user (the value "enabled").
     */
    public void enableUser(pRegisteredUser p_user, boolean p_enable) {
        p_user.putValue("enabled", Boolean.toString(p_enable));
        traceAccess(null, p_enable ? "enabled user " : "disabled user ", p_user.getName());
    }
}

package tv.selridor.ptools.data;

import java.util.regex.Pattern;

import tv.selridor.ptools.config.pConfigPasswordProperty;
import tv.selridor.ptools.lang.util.pBooleanUtil;

/**
 * A user of the server: a registered object whose name is the user name and whose display name
 * is the value "display.name". Its values include "password" (kept mangled, see putValue),
 * "role.admin", "enabled" and "visible". Also the access checks of objects with simple access
 * control against a user.
 */
public class pRegisteredUser extends pRegisteredObject {
    /**
     * A user name: a letter or digit, then up to 63 letters, digits, '.', '_', '@' or '-'.
     */
    public static final Pattern PATTERN_USERNAME = Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N}._@-]{0,63}");

    /**
     * A full name: 1 to 128 characters, none of them a control character or one of < > " &.
     */
    public static final Pattern PATTERN_FULLNAME = Pattern.compile("[^\\p{Cntrl}<>\"&]{1,128}");

    private final String m_fullname;

    /**
     * A user of id p_id that belongs to p_manager (null for none), named p_name with the display
     * name p_fullname when not null.
     */
    public pRegisteredUser(pRegisteredObjectManager p_manager, String p_id, String p_name, String p_fullname) {
        super(p_manager, p_id);
        m_fullname = p_fullname;
        if (p_name != null) {
            setName(p_name);
        }
    }

    /**
     * The value "display.name", else the full name given at creation, else the name.
     */
    @Override
    public String getFullName() {
        String i_result = getValue("display.name");
        if (i_result != null && !i_result.trim().isEmpty()) {
            return i_result;
        }
        return (m_fullname != null) ? m_fullname : getName();
    }

    /**
     * Sets the display name; throws IllegalArgumentException ("Invalid fullname") when it does
     * not match PATTERN_FULLNAME.
     */
    public void setFullname(String p_fullname) {
        putValue("display.name", p_fullname);
    }

    /**
     * Stores a value; a "display.name" that does not match PATTERN_FULLNAME throws
     * IllegalArgumentException. The value is stored as given: a "password" passed here must
     * already be mangled.
     */
    @Override
    public void putValue(String p_name, String p_value) {
        if (p_name.equals("display.name") && p_value != null && !PATTERN_FULLNAME.matcher(p_value).matches()) {
            throw new IllegalArgumentException("Invalid fullname: " + p_value);
        }
        super.putValue(p_name, p_value);
    }

    /**
     * Stores a value changed by p_who, such as a form field: a "password" is given as typed and
     * stored mangled (pConfigPasswordProperty.mangle), so a password check matches what is typed
     * against the value "password" (pConfigPasswordProperty.matches).
     */
    @Override
    public void putValue(String p_name, String p_value, String p_who) {
        super.putValue(p_name, (p_name.equals("password") && p_value != null) ? pConfigPasswordProperty.mangle(p_value) : p_value, p_who);
    }

    /**
     * Whether p_user is an administrator (the value "role.admin" is true).
     */
    public static boolean hasAdminRole(pRegisteredUser p_user) {
        return p_user != null && pBooleanUtil.convert(p_user.getValue("role.admin"));
    }

    /**
     * Whether p_user may act as the owner of p_object: p_user is an administrator or one of its
     * owners. An object without owners is owned by administrators alone.
     */
    public static boolean isOwner(pHasSimpleAccessControl p_object, pRegisteredUser p_user) {
        if (p_user == null) {
            return false;
        }
        if (hasAdminRole(p_user)) {
            return true;
        }
        String i_owners = p_object.getOwners();
        if (i_owners == null) {
            return false;
        }
        String i_name = p_user.getName();
        for (String i_owner : i_owners.split("[,|;\\s]+")) {
            if (i_owner.equals(i_name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether p_object is hidden from p_user: it is private and p_user is not its owner (see
     * isOwner); a private object is hidden from a missing user.
     */
    public static boolean isPrivate(pHasSimpleAccessControl p_object, pRegisteredUser p_user) {
        return p_object.isPrivate() && !isOwner(p_object, p_user);
    }
}

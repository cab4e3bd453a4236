package tv.selridor.ptools.data;

/**
 * An object with simple access control: it may be private, and it may have owners, the names of
 * the users it belongs to (see pRegisteredUser.isOwner and pRegisteredUser.isPrivate).
 */
public interface pHasSimpleAccessControl {
    /**
     * Whether only its owners (and administrators) may see it.
     */
    public boolean isPrivate();

    /**
     * The owners' user names, separated by ',' '|' ';' or spaces; null or empty when it has none.
     */
    public String getOwners();
}

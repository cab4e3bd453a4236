package tv.selridor.ptools.util;

/**
 * An object that may be a copy of another one.
 */
public interface pCloned {
    /**
     * @return the object this one was copied from, or null when it is not a copy
     */
    public Object getCloneParent();

    /**
     * @return the first object of the copy chain (the original), or null when it is not a copy
     */
    public Object getCloneRoot();
}

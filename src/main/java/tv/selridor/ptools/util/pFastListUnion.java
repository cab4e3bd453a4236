/*
 * Extends pSimpleListUnion with an optional display name and a per-element filter: acceptObject
 * requires accept to pass before deferring to the inherited test.
 */
package tv.selridor.ptools.util;

/**
 * A union of lists (see pSimpleListUnion) that subclasses narrow by overriding accept, or
 * acceptObject to replace the whole test, e.g. the children of a group taken from the whole
 * list of groups.
 */
public class pFastListUnion extends pSimpleListUnion {
    private final String m_name;

    public pFastListUnion() {
        this(null, null);
    }

    /**
     * @param p_name what the union is, as toString tells it
     */
    public pFastListUnion(String p_id, String p_name) {
        super(p_id);
        m_name = p_name;
    }

    public void addList(pSimpleList p_list) {
        getLists().addElement(p_list);
    }

    /**
     * Whether p_element belongs to the union (any element by default).
     */
    public boolean accept(Object p_element) {
        return true;
    }

    protected boolean acceptObject(Object p_object) {
        // accept runs first, so the inherited test is skipped for elements it rejects.
        return accept(p_object) && super.acceptObject(p_object);
    }

    public String toString() {
        // Without a name, for example from the no-argument constructor, the inherited text is
        // used.
        return (m_name != null) ? m_name : super.toString();
    }
}

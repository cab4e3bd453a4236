package tv.selridor.ptools.data;

/**
 * An object that keeps its identifier; subclasses may change it.
 */
public class pDefaultHasID implements pHasID {
    /**
     * The identifier that stands for any identifier, e.g. in "server.(*).port".
     */
    public static final String DEFAULT_STAR = "*";

    private volatile String m_id;

    public pDefaultHasID(String p_id) {
        m_id = p_id;
    }

    public String getID() {
        return m_id;
    }

    protected void changeID(String p_id) {
        m_id = p_id;
    }
}

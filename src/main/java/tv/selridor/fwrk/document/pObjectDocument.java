/*
 * Document that wraps one fixed object and an optional, replaceable fragment of it, and prints as
 * the object.
 */
package tv.selridor.fwrk.document;

/**
 * A document on an object (a file, a URI ...), or on a fragment of it, e.g. the part of a media
 * file between two positions (a pFragmentPosition).
 */
public class pObjectDocument extends pDocument {
    /**
     * The names of the thumbnail values of a document.
     */
    public static final String[] MNAMES_THUMBNAIL = { "thumbnail.uri", "thumbnail.uris", "thumbnail.file" };

    public static final pObjectDocument[] OBJECTDOCUMENTS_EMPTY_ARRAY = new pObjectDocument[0];

    private final Object m_object;

    /**
     * Volatile, so a fragment set by setFragment in one thread is seen by readers in other threads
     * without locking.
     */
    private volatile Object m_fragment;

    public pObjectDocument(String p_id, Object p_object, Object p_fragment) {
        super(p_id);
        m_object = p_object;
        m_fragment = p_fragment;
    }

    public Object getObject() {
        return m_object;
    }

    /**
     * The part of the object that the document stands for, or null for the whole object.
     */
    public Object getFragment() {
        return m_fragment;
    }

    public void setFragment(Object p_fragment) {
        m_fragment = p_fragment;
    }

    @Override
    public String toString() {
        // Prints the object alone, so two documents on the same object with different fragments
        // print alike; a null object prints "null".
        return String.valueOf(m_object);
    }
}

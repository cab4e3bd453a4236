/*
 * Keeps a media's metadata in memory: a dimension, a duration, a video flag and a map of named
 * string values. Every real change is reported to the onValueChanged hook with the key, the new
 * value and the old value. Setters store the new value before comparing, so a subclass that reads
 * a getter inside the hook already sees it. Equal values, null against null included, raise no
 * call. Only the named values are guarded by the object's lock, and put calls the hook after
 * leaving that lock.
 */
package tv.selridor.fwrk.media.impl;

import java.awt.Dimension;
import java.io.File;
import java.util.HashMap;
import java.util.Objects;

import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.ptools.util.pDuration;

/**
 * Metadata kept in memory. Each change of a value (dimension, duration, video flag or a named
 * value) is handed to onValueChanged(key, new value, old value).
 */
public class pBaseMetadataImpl implements pMetadata {
    /**
     * The three keys that onValueChanged receives for the typed values; names given to put reach
     * the same hook under their own keys.
     */
    public static final String KEY_DIMENSION = "metadata.dimension";

    public static final String KEY_DURATION = "metadata.length";

    public static final String KEY_HASVIDEO = "metadata.hasvideo";

    private final HashMap<String, String> m_values = new HashMap<String, String>();

    private Dimension m_dimension;

    private pDuration m_duration;

    private boolean m_has_video;

    /**
     * Called after a value changed; subclasses follow the changes here.
     */
    protected void onValueChanged(String p_key, Object p_new, Object p_old) {
        // the values are only kept here
    }

    @Override
    public File getFile() {
        // Plain in-memory metadata has no file behind it; pMetadataAndFile returns one.
        return null;
    }

    @Override
    public boolean hasVideo() {
        return m_has_video;
    }

    @Override
    public void setHasVideo(boolean p_set) {
        boolean i_old = m_has_video;
        m_has_video = p_set;
        if (i_old != p_set) {
            onValueChanged(KEY_HASVIDEO, Boolean.valueOf(p_set), Boolean.valueOf(i_old));
        }
    }

    @Override
    public Dimension getDimension() {
        return m_dimension;
    }

    @Override
    public void setDimension(Dimension p_dimension) {
        Dimension i_old = m_dimension;
        m_dimension = p_dimension;
        // Objects.equals accepts null on either side, so null over null stays silent, while null
        // over a Dimension reports (null, old).
        if (!Objects.equals(i_old, p_dimension)) {
            onValueChanged(KEY_DIMENSION, p_dimension, i_old);
        }
    }

    @Override
    public pDuration getDuration() {
        return m_duration;
    }

    @Override
    public void setDuration(pDuration p_duration) {
        pDuration i_old = m_duration;
        m_duration = p_duration;
        if (!Objects.equals(i_old, p_duration)) {
            onValueChanged(KEY_DURATION, p_duration, i_old);
        }
    }

    @Override
    public synchronized String get(String p_key) {
        return m_values.get(p_key);
    }

    /**
     * Sets a named value; null removes it.
     */
    @Override
    public void put(String p_key, String p_value) {
        String i_old;
        synchronized (this) {
            // HashMap.put returns the replaced value and remove the removed one, so i_old is null
            // whenever the key was absent; putting null for an absent key therefore causes no
            // callback.
            i_old = (p_value != null) ? m_values.put(p_key, p_value) : m_values.remove(p_key);
        }
        // The comparison runs after the lock is released, so the hook never runs while holding it;
        // put("a", "x") done twice calls the hook once.
        if (!Objects.equals(i_old, p_value)) {
            onValueChanged(p_key, p_value, i_old);
        }
    }
}

/*
 * Declares the metadata of a media file as a video flag, a dimension and a duration, each with a
 * getter and a setter, plus free string values stored with put and read back with get under the
 * same key.
 */
package tv.selridor.fwrk.media;

import java.awt.Dimension;

import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFileUtil;

/**
 * The metadata of a media file: its file, its video flag, dimension and duration, and named
 * string values ("start", "end", "rotate"... for a conversion).
 */
public interface pMetadata extends pFileUtil.pFileContainer {
    public boolean hasVideo();

    public void setHasVideo(boolean p_set);

    public Dimension getDimension();

    public void setDimension(Dimension p_dimension);

    public pDuration getDuration();

    public void setDuration(pDuration p_duration);

    public String get(String p_key);

    public void put(String p_key, String p_value);
}

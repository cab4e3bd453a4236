/*
 * Defines a single transcoding of one input file into its own output folder, owned by a
 * pTranscoderManager and named by an id. The document is set before start, so the transcoding can
 * read the file's metadata. Callers then poll completed() and failed(). The job ends either with
 * stop(), which keeps the output, or with delete(), which also removes it.
 */
package tv.selridor.fwrk.media.transcode;

import java.io.File;

/**
 * One transcoding of a media file into an output folder, run by a pTranscoderManager.
 */
public interface pMediaTranscoder {
    public String getID();

    public pTranscoderManager getManager();

    public File getInputFile();

    public File getOutputFolder();

    /**
     * The library object (document) of the input file, whose metadata the transcoding reads.
     */
    public void setDocument(Object p_document);

    public Object getDocument();

    /**
     * Starts the transcoding; a failure is kept and told by failed().
     */
    public void start();

    /**
     * False while the transcoding still runs, and also after it has failed.
     */
    public boolean completed();

    public boolean failed();

    /**
     * Tells whether the output of the transcoding was removed.
     */
    public boolean deleted();

    /**
     * Stops a running transcoding and removes its output.
     */
    public void delete();

    /**
     * Stops the program that transcodes, if it runs.
     */
    public void stop();
}

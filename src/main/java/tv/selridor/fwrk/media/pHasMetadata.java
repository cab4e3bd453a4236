/*
 * Exposes the pMetadata of a media object; pMediaUtil reads its duration through it.
 */
package tv.selridor.fwrk.media;

/**
 * An object that holds the metadata of a media file.
 */
public interface pHasMetadata {
    public pMetadata getMetadata();
}

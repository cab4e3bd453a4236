/*
 * Adds no behaviour of its own; the no-argument constructor starts an empty buffer.
 */
package tv.selridor.ptools.lang;

/**
 * A growable text buffer for building values piece by piece; the everyday form of
 * pBaseStringBuilder.
 */
public class pStringBuilder extends pBaseStringBuilder {
    public pStringBuilder() {
        super();
    }
}

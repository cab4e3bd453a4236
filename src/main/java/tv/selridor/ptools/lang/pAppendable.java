/*
 * Declares char and String append methods that return the sink itself, so calls can be chained.
 */
package tv.selridor.ptools.lang;

/**
 * A text sink that can take characters and strings without declaring an I/O error, so that the
 * same writer code fills a string builder or any other in-memory target.
 */
public interface pAppendable {
    public pAppendable append(char p_char);

    public pAppendable append(String p_text);
}

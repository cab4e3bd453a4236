/*
 * Provides hash maps that look up keys by their characters. Every key passes through toKey before
 * it reaches HashMap, so keys are stored and sought as Strings. This matters because StringBuilder
 * hashes and compares by identity, so a StringBuilder would never find a String key on its own.
 * The case-insensitive subclass only changes toKey, and get, containsKey, put and remove all
 * follow it.
 */
package tv.selridor.ptools.util;

import java.util.HashMap;
import java.util.Locale;

/**
 * Hash maps keyed by character sequences: a key is found by its characters, whatever the kind of
 * CharSequence (String, StringBuilder, a part of a String) it is given as.
 */
public final class pHashMapUtil {
    /**
     * Keys are kept as Strings; get, containsKey and remove take any CharSequence.
     */
    public static class pHashMap_CharSequence<V> extends HashMap<CharSequence, V> {
        private static final long serialVersionUID = 1L;

        public pHashMap_CharSequence() {
            super();
        }

        public pHashMap_CharSequence(int p_capacity) {
            super(p_capacity);
        }

        /**
         * The form under which a key is stored.
         */
        protected String toKey(CharSequence p_key) {
            return p_key.toString();
        }

        public V get(Object p_key) {
            // Anything that is not a CharSequence, null included, is never a key here, so it gives
            // null.
            return (p_key instanceof CharSequence) ? super.get(toKey((CharSequence) p_key)) : null;
        }

        /**
         * The value of the key made of the characters p_start to p_end of p_text.
         */
        public V get(CharSequence p_text, int p_start, int p_end) {
            // Cuts the key out of p_text, e.g. (line, 0, 4) looks up the first four characters of
            // line.
            return get(p_text.subSequence(p_start, p_end));
        }

        public boolean containsKey(Object p_key) {
            return (p_key instanceof CharSequence) && super.containsKey(toKey((CharSequence) p_key));
        }

        public V put(CharSequence p_key, V p_value) {
            return super.put(toKey(p_key), p_value);
        }

        public V remove(Object p_key) {
            return (p_key instanceof CharSequence) ? super.remove(toKey((CharSequence) p_key)) : null;
        }
    }

    /**
     * Keys that differ only in case are the same key; they are kept in lower case.
     */
    public static class pHashMap_CaseInsensitiveCharSequence<V> extends pHashMap_CharSequence<V> {
        private static final long serialVersionUID = 1L;

        protected String toKey(CharSequence p_key) {
            // Locale.ROOT keeps the lower-casing the same on every machine, so keys match whatever
            // the default locale is.
            return p_key.toString().toLowerCase(Locale.ROOT);
        }
    }

    private pHashMapUtil() {
    }
}

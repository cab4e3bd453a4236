/*
 * Builds, once, a table of the JDK's ISO 639 languages and resolves codes, names, regional tags
 * and lists of them to two-letter codes. The private constructor fills m_codes (every way to write
 * a language, pointing to its two-letter code) and m_iso3 (two-letter to three-letter). The
 * lookups and canonicalizeLanguageList only read these tables, so the shared instance can be used
 * from any thread. getPreferredLanguages instead asks the "langs.preferred" object provider at
 * each call.
 */
package tv.selridor.fwrk.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import tv.selridor.ptools.util.pObjectProviders;

/**
 * The languages known to the program (the ISO 639-1 languages of the JDK) and the conversions
 * between their codes and names: "en", "eng", "English" and "en-US" all name the language "en"
 * (the ISO 639-2 bibliographic codes such as "ger" or "fre" too).
 */
public class pLocaleUtil {
    /**
     * A language: its ISO 639-1 code, its English name and its name in itself.
     */
    public static class pLang {
        /**
         * Only pLocaleUtil creates these, from the language part of a Locale.
         */
        private final Locale m_locale;

        pLang(Locale p_locale) {
            m_locale = p_locale;
        }

        /**
         * The ISO 639-1 code ("en"; "" for the root language).
         */
        public String getISOName() {
            return m_locale.getLanguage();
        }

        public String getDisplayName() {
            // Gives "" for the root language.
            return m_locale.getDisplayLanguage(Locale.ENGLISH);
        }

        public String getNativeName() {
            return m_locale.getDisplayLanguage(m_locale);
        }

        @Override
        public String toString() {
            return getISOName();
        }
    }

    /**
     * The ISO 639-2 bibliographic codes that differ from the terminology codes of the JDK.
     */
    private static final String[][] ISO3_BIBLIOGRAPHIC = {
        { "alb", "sq" }, { "arm", "hy" }, { "baq", "eu" }, { "bur", "my" }, { "chi", "zh" }, { "cze", "cs" }, { "dut", "nl" },
        { "fre", "fr" }, { "geo", "ka" }, { "ger", "de" }, { "gre", "el" }, { "ice", "is" }, { "mac", "mk" }, { "mao", "mi" },
        { "may", "ms" }, { "per", "fa" }, { "rum", "ro" }, { "slo", "sk" }, { "tib", "bo" }, { "wel", "cy" }
    };

    private static final pLocaleUtil INSTANCE = new pLocaleUtil();

    private final List<pLang> m_langs;

    private final List<pLang> m_langs_and_root;

    /**
     * ISO 639-1 code by code (639-1 and 639-2) and by English and native name, all in lower case.
     */
    private final HashMap<String, String> m_codes = new HashMap<String, String>();

    /**
     * ISO 639-2 code by ISO 639-1 code.
     */
    private final HashMap<String, String> m_iso3 = new HashMap<String, String>();

    private pLocaleUtil() {
        ArrayList<pLang> i_langs = new ArrayList<pLang>();
        for (String i_code : Locale.getISOLanguages()) {
            Locale i_locale = new Locale(i_code);
            pLang i_lang = new pLang(i_locale);
            String i_name = i_lang.getDisplayName();
            // Languages that the JDK cannot name in English (an empty name, or the code given back
            // as the name) are left out of every table.
            if (i_name.isEmpty() || i_name.equals(i_code)) {
                continue;
            }
            i_langs.add(i_lang);
            // Codes are put without condition, but names use putIfAbsent, so when two languages
            // share a name the first code in the JDK's list keeps it.
            m_codes.put(i_code, i_code);
            m_codes.putIfAbsent(i_name.toLowerCase(Locale.ROOT), i_code);
            // The native name is lowercased under its own locale.
            m_codes.putIfAbsent(i_lang.getNativeName().toLowerCase(i_locale), i_code);
            try {
                // getISO3Language throws MissingResourceException when the JDK has no three-letter
                // code for the language.
                String i_iso3 = i_locale.getISO3Language();
                if (!i_iso3.isEmpty()) {
                    m_iso3.put(i_code, i_iso3);
                    m_codes.put(i_iso3, i_code);
                }
            } catch (MissingResourceException ex) {
                // no ISO 639-2 code for this language
            }
        }
        // Put after the loop, so a bibliographic code such as "ger" always resolves to its
        // two-letter code ("de") and replaces any entry of the same name.
        for (String[] i_codes : ISO3_BIBLIOGRAPHIC) {
            m_codes.put(i_codes[0], i_codes[1]);
        }
        // Sorting by English name sets the order of both lists; the root language is added
        // separately so it always comes first.
        i_langs.sort(Comparator.comparing(pLang::getDisplayName));
        m_langs = Collections.unmodifiableList(i_langs);
        ArrayList<pLang> i_langs_root = new ArrayList<pLang>(i_langs.size() + 1);
        i_langs_root.add(new pLang(Locale.ROOT));
        i_langs_root.addAll(i_langs);
        m_langs_and_root = Collections.unmodifiableList(i_langs_root);
    }

    public static pLocaleUtil getDefaultInstance() {
        return INSTANCE;
    }

    /**
     * The known languages, by English name.
     */
    public List<pLang> getAvailableLanguages() {
        return m_langs;
    }

    /**
     * The root language (code "") followed by the known languages.
     */
    public List<pLang> getAvailableLanguagesAndRoot() {
        return m_langs_and_root;
    }

    /**
     * The ISO 639-1 code of the language p_lang (a code, possibly with a region as in "en-US", or
     * a name), or null when it is not known.
     */
    public String getISOLanguage(String p_lang) {
        return (p_lang != null) ? getISOLanguage(p_lang, 0, p_lang.length()) : null;
    }

    private String getISOLanguage(String p_lang, int p_start, int p_end) {
        // The key is trimmed and lowercased, so " English " finds "en" through its name.
        String i_lang = p_lang.substring(p_start, p_end).trim().toLowerCase(Locale.ROOT);
        String i_code = m_codes.get(i_lang);
        if (i_code == null) {
            // When the whole text is unknown, the part before '-' or '_' is tried: "en-US" becomes
            // "en-us", is not found, and then "en" gives "en"; "pt_BR" gives "pt".
            int i_pos = Math.max(i_lang.indexOf('-'), i_lang.indexOf('_'));
            if (i_pos > 0) {
                i_code = m_codes.get(i_lang.substring(0, i_pos));
            }
        }
        return i_code;
    }

    /**
     * The ISO 639-2 code of the language written in p_lang from p_start to p_end (exclusive), or
     * null when it is not known.
     */
    public String getISO3Language(String p_lang, int p_start, int p_end) {
        String i_code = getISOLanguage(p_lang, p_start, p_end);
        // Only a language that resolves and has a stored ISO 639-2 code gives a result.
        return (i_code != null) ? m_iso3.get(i_code) : null;
    }

    /**
     * The list of languages p_list (separated by ',', '|', ';' or blanks) as ISO 639-1 codes
     * separated by ',', each once, in their order; an entry that is not a known language is kept
     * in lower case. Null for null.
     */
    public String canonicalizeLanguageList(String p_list) {
        if (p_list == null) {
            return null;
        }
        LinkedHashSet<String> i_codes = new LinkedHashSet<String>();
        // A leading separator makes split return an empty first entry, which the check below
        // skips; "English; fre, en|xx" gives "en,fr,xx", where the second "en" is dropped by the
        // set.
        for (String i_entry : p_list.split("[,|;\\s]+")) {
            if (!i_entry.isEmpty()) {
                String i_code = getISOLanguage(i_entry);
                i_codes.add((i_code != null) ? i_code : i_entry.toLowerCase(Locale.ROOT));
            }
        }
        return String.join(",", i_codes);
    }

    /**
     * The preferred languages for p_object, as the "langs.preferred" object provider gives them
     * (the server's setting), else the language of the JVM's default locale.
     */
    public List<String> getPreferredLanguages(Object p_object) {
        // Only an Iterable result is used; null entries are skipped and every other entry is taken
        // as its toString().
        Object i_langs = pObjectProviders.getDefaultInstance("langs.preferred").toObject(p_object);
        ArrayList<String> i_result = new ArrayList<String>();
        if (i_langs instanceof Iterable) {
            for (Object i_lang : (Iterable<?>) i_langs) {
                if (i_lang != null) {
                    i_result.add(i_lang.toString());
                }
            }
        }
        if (i_result.isEmpty()) {
            // An empty or non-Iterable result falls back to one language, so the list is never
            // empty.
            i_result.add(Locale.getDefault().getLanguage());
        }
        return i_result;
    }
}

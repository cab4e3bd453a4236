/*
 * Finds start tags by scanning for '<' followed by a letter, skipping comments and any '>' inside
 * quotes. Each tag is given as three indices: its start, the end of its name, and the index after
 * its '>'. The public readers pass these indices on. Attributes are read by regex inside the tag,
 * and element text is cut up to the matching end tag. Attribute values and element text are
 * decoded before they are returned.
 */
package tv.selridor.ptools.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads values out of HTML text, such as the content of a meta tag or the text of an element,
 * without a full parser: tags are found by name and attributes by their quoted or bare values,
 * and character references in the values are decoded. Also the builder of HTML pages.
 */
public class pHTMLUtil {
    /**
     * Group 1 is the attribute name. The value is in group 2 when double-quoted, group 3 when
     * single-quoted and group 4 when bare; none of them is set for an attribute without '=', such
     * as disabled. A name cannot contain '/', so a self-closing slash is passed over.
     */
    private static final Pattern PATTERN_ATTRIBUTE = Pattern.compile("([^\\s=/>]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?");

    /**
     * Matches decimal (&#39;), hex (&#x27;) and named (&amp;) references. A reference that lacks
     * its ';' is left as text.
     */
    private static final Pattern PATTERN_REFERENCE = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    private pHTMLUtil() {
    }

    /**
     * The value of the attribute p_wanted of the first element from p_from on whose attribute
     * p_name is p_value (case ignored), e.g. ("property", "og:title", "content") reads
     * {@code <meta property="og:title" content="Alien">}; null when there is none.
     */
    public static CharSequence getElementAttributeByAttribute(CharSequence p_html, int p_from, String p_name, String p_value, String p_wanted) {
        int[] i_tag = findTagByAttribute(p_html, p_from, p_name, p_value);
        // The attribute search starts at i_tag[1], after the tag name, so the name itself is never
        // read as an attribute.
        return (i_tag == null) ? null : getAttribute(p_html, i_tag[1], i_tag[2], p_wanted);
    }

    /**
     * The text of the first element from p_from on whose attribute p_name is p_value; for "class"
     * it is enough that p_value is one of the classes. Inner tags are dropped. Null when there is
     * none.
     */
    public static CharSequence getElementValueByAttribute(CharSequence p_html, int p_from, String p_name, String p_value) {
        int[] i_tag = findTagByAttribute(p_html, p_from, p_name, p_value);
        // The element's text starts right after its start tag, at i_tag[2].
        return (i_tag == null) ? null : getElementText(p_html, i_tag[0], i_tag[2]);
    }

    /**
     * The text of the first element p_tag (e.g. "title") from p_from on, or null.
     */
    public static CharSequence getElementValue(CharSequence p_html, int p_from, String p_tag) {
        String i_html = p_html.toString();
        int[] i_tag = nextTag(i_html, p_from);
        while (i_tag != null) {
            // Both the case-insensitive prefix and the exact name length must hold, so asking for
            // "title" passes over a <titles> tag.
            if (i_html.regionMatches(true, i_tag[0] + 1, p_tag, 0, p_tag.length()) && i_tag[1] == i_tag[0] + 1 + p_tag.length()) {
                return getElementText(i_html, i_tag[0], i_tag[2]);
            }
            i_tag = nextTag(i_html, i_tag[2]);
        }
        return null;
    }

    /**
     * A start tag from p_from on: {start of '<', end of its name, end after '>'}, or null.
     */
    private static int[] nextTag(String p_html, int p_from) {
        int i_start = p_html.indexOf('<', p_from);
        // The loop stops when '<' is the last character, since a tag needs at least one more.
        while (i_start >= 0 && i_start + 1 < p_html.length()) {
            if (p_html.startsWith("<!--", i_start)) {
                int i_end = p_html.indexOf("-->", i_start + 4);
                // An unclosed comment hides all the text after it, so the search ends with null.
                if (i_end < 0) {
                    return null;
                }
                // Resumes after "-->", so a tag written inside a comment is never returned.
                i_start = p_html.indexOf('<', i_end + 3);
                continue;
            }
            // Only a letter after '<' starts a tag, so end tags, <!DOCTYPE and <?...?> are passed
            // over.
            if (Character.isLetter(p_html.charAt(i_start + 1))) {
                int i_name_end = i_start + 1;
                // The name ends at whitespace, '>' or '/', so "<br/>" has the name "br".
                while (i_name_end < p_html.length() && !Character.isWhitespace(p_html.charAt(i_name_end)) && p_html.charAt(i_name_end) != '>' && p_html.charAt(i_name_end) != '/') {
                    i_name_end++;
                }
                int i_end = findTagEnd(p_html, i_name_end);
                return (i_end < 0) ? null : new int[] { i_start, i_name_end, i_end };
            }
            i_start = p_html.indexOf('<', i_start + 1);
        }
        return null;
    }

    /**
     * The index after the '>' that closes a tag, skipping quoted values; -1 when there is none.
     */
    private static int findTagEnd(String p_html, int p_from) {
        // Holds the open quote character, or 0 outside a value, so a '>' inside "a>b" does not
        // close the tag. An unclosed quote runs to the end of the text and gives -1.
        char i_quote = 0;
        for (int i = p_from; i < p_html.length(); i++) {
            char c = p_html.charAt(i);
            if (i_quote != 0) {
                if (c == i_quote) {
                    i_quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                i_quote = c;
            } else if (c == '>') {
                return i + 1;
            }
        }
        return -1;
    }

    private static int[] findTagByAttribute(CharSequence p_html, int p_from, String p_name, String p_value) {
        String i_html = p_html.toString();
        boolean i_class = p_name.equalsIgnoreCase("class");
        int[] i_tag = nextTag(i_html, p_from);
        while (i_tag != null) {
            // Tags that lack the attribute are passed over.
            CharSequence i_value = getAttribute(i_html, i_tag[1], i_tag[2], p_name);
            if (i_value != null) {
                // For class, the value is lower-cased, its whitespace runs are made single spaces
                // and it is padded with spaces, so only whole class names match: class="Movie
                // hero" matches "hero" but not "her".
                if (i_class ? (" " + i_value.toString().trim().toLowerCase() + " ").replaceAll("\\s+", " ").contains(" " + p_value.toLowerCase() + " ")
                            : i_value.toString().equalsIgnoreCase(p_value)) {
                    return i_tag;
                }
            }
            i_tag = nextTag(i_html, i_tag[2]);
        }
        return null;
    }

    private static CharSequence getAttribute(CharSequence p_html, int p_start, int p_end, String p_name) {
        Matcher i_matcher = PATTERN_ATTRIBUTE.matcher(p_html).region(p_start, p_end - 1);
        while (i_matcher.find()) {
            if (i_matcher.group(1).equalsIgnoreCase(p_name)) {
                String i_value = (i_matcher.group(2) != null) ? i_matcher.group(2) : (i_matcher.group(3) != null) ? i_matcher.group(3) : i_matcher.group(4);
                // The first attribute of that name wins, with case ignored. An attribute present
                // without a value gives "" rather than null, so callers can tell it apart from a
                // missing one.
                return (i_value == null) ? "" : decode(i_value);
            }
        }
        return null;
    }

    /**
     * The text between the start tag [p_start, p_content) and its end tag, tags dropped and
     * whitespace runs made one space.
     */
    private static CharSequence getElementText(CharSequence p_html, int p_start, int p_content) {
        String i_html = p_html.toString();
        int i_name_end = p_start + 1;
        // The name for the end tag is taken from letters and digits only, e.g. "h1".
        while (i_name_end < i_html.length() && Character.isLetterOrDigit(i_html.charAt(i_name_end))) {
            i_name_end++;
        }
        String i_close = "</" + i_html.substring(p_start + 1, i_name_end);
        int i_end = p_content;
        // Steps over end tags of other elements, matched with case ignored, until one starts with
        // "</" and this name. When there is none, the text runs to the end of the HTML.
        while ((i_end = i_html.indexOf("</", i_end)) >= 0 && !i_html.regionMatches(true, i_end, i_close, 0, i_close.length())) {
            i_end += 2;
        }
        String i_text = i_html.substring(p_content, (i_end < 0) ? i_html.length() : i_end);
        // Tags become spaces before whitespace is folded, so "a<br>b" gives "a b". Decoding comes
        // last, so an encoded "&lt;b&gt;" stays as text instead of being stripped as a tag.
        return decode(i_text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
    }

    /**
     * p_text with its character references (&amp;amp; &amp;#39; &amp;#x27; ...) decoded.
     */
    private static String decode(String p_text) {
        // Text without '&' holds no references and is returned as it is.
        if (p_text.indexOf('&') < 0) {
            return p_text;
        }
        Matcher i_matcher = PATTERN_REFERENCE.matcher(p_text);
        StringBuilder i_result = new StringBuilder(p_text.length());
        while (i_matcher.find()) {
            String i_ref = i_matcher.group(1);
            String i_char;
            if (i_ref.startsWith("#x") || i_ref.startsWith("#X")) {
                i_char = new String(Character.toChars(Integer.parseInt(i_ref.substring(2), 16)));
            } else if (i_ref.startsWith("#")) {
                i_char = new String(Character.toChars(Integer.parseInt(i_ref.substring(1))));
            } else {
                switch (i_ref) {
                    case "amp": i_char = "&"; break;
                    case "lt": i_char = "<"; break;
                    case "gt": i_char = ">"; break;
                    case "quot": i_char = "\""; break;
                    case "apos": i_char = "'"; break;
                    case "nbsp": i_char = "\u00A0"; break;
                    // Other names are left as written, e.g. "&copy;" stays.
                    default: i_char = i_matcher.group();
                }
            }
            // quoteReplacement is needed because appendReplacement treats '$' and '\' specially,
            // and "&#36;" decodes to "$".
            i_matcher.appendReplacement(i_result, Matcher.quoteReplacement(i_char));
        }
        // appendTail copies the text after the last reference.
        i_matcher.appendTail(i_result);
        return i_result.toString();
    }

    /**
     * The text of an HTML page being built, e.g. by a view template, then sent as bytes: a
     * pStringBuilder whose type says that it holds HTML.
     */
    public static class pStringBuilder extends tv.selridor.ptools.lang.pStringBuilder {
    }
}

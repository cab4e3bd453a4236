/*
 * Defines a program's arguments as titled groups of pUsageArg and reads a command line against
 * them. parseArgs() splits each "-name=value", finds its argument with find() and passes the value
 * to setValue(), collecting errors instead of stopping. toUsageString() prints the groups in the
 * order add() received them.
 */
package tv.selridor.ptools.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments that a program takes, in titled groups. Arguments that none of them takes (those
 * not starting with "-") go to UARG_OTHERS when setAcceptOtherArgs(true) was called.
 */
public class pUsage {
    /**
     * The arguments that no other argument takes, in their order.
     */
    public final pStringUsageArg UARG_OTHERS = new pStringUsageArg("others", null, "Other arguments.");

    /**
     * Parallel to m_groups: index i holds the title of group i.
     */
    private final List<String> m_titles = new ArrayList<String>();

    private final List<pUsageArg[]> m_groups = new ArrayList<pUsageArg[]>();

    private volatile boolean m_accept_others;

    public pUsage() {
    }

    public synchronized void add(String p_title, pUsageArg[] p_args) {
        m_titles.add(p_title);
        m_groups.add(p_args);
    }

    public void setAcceptOtherArgs(boolean p_set) {
        m_accept_others = p_set;
    }

    /**
     * The argument named p_name (without its dashes), or null.
     */
    private synchronized pUsageArg find(String p_name) {
        // The first matching argument wins, in group order, so a name defined twice is served by
        // the earlier group.
        for (pUsageArg[] i_group : m_groups) {
            for (pUsageArg i_arg : i_group) {
                if (i_arg.matches(p_name)) {
                    return i_arg;
                }
            }
        }
        return null;
    }

    /**
     * Reads p_args: "-name", "--name", "-name=value" or "-name value" set the argument of that
     * name, the others go to UARG_OTHERS when accepted. Returns the errors found (the other
     * arguments are read all the same).
     */
    public List<String> parseArgs(String[] p_args) {
        List<String> i_errors = new ArrayList<String>();
        for (int i = 0; i < p_args.length; i++) {
            String i_arg = p_args[i];
            // null and empty strings are skipped without an error.
            if ((i_arg == null) || i_arg.isEmpty()) {
                continue;
            }
            // A lone "-" counts as a plain word, not as an option.
            if (!i_arg.startsWith("-") || (i_arg.length() < 2)) {
                if (m_accept_others) {
                    UARG_OTHERS.setValue(i_arg);
                } else {
                    i_errors.add("Unexpected argument: " + i_arg);
                }
                continue;
            }
            // "--port=80" and "-port=80" both give the name "port" and the value "80". The split
            // is at the first '=', so "-d=a=b" gives "a=b", and "-d=" gives "".
            String i_name = i_arg.substring(i_arg.startsWith("--") ? 2 : 1);
            String i_value = null;
            int i_eq = i_name.indexOf('=');
            if (i_eq >= 0) {
                i_value = i_name.substring(i_eq + 1);
                i_name = i_name.substring(0, i_eq);
            }
            pUsageArg i_uarg = find(i_name);
            if (i_uarg == null) {
                i_errors.add("Unknown argument: " + i_arg);
                continue;
            }
            // When an argument needs a value and has no '=', the next word is taken whatever it
            // is: "-out -v" sets out to "-v". If there is no next word, an error is recorded
            // instead.
            if ((i_value == null) && i_uarg.needsValue()) {
                if (i + 1 >= p_args.length) {
                    i_errors.add("Missing value: " + i_arg);
                    continue;
                }
                i_value = p_args[++i];
            }
            try {
                i_uarg.setValue(i_value);
            } catch (IllegalArgumentException ex) {
                i_errors.add(ex.getMessage());
            }
        }
        return i_errors;
    }

    /**
     * The usage text: each group's title, then its arguments, one line each when p_compact.
     */
    public synchronized String toUsageString(boolean p_compact) {
        StringBuilder i_out = new StringBuilder();
        for (int i = 0; i < m_groups.size(); i++) {
            i_out.append(m_titles.get(i)).append(':').append(System.lineSeparator());
            for (pUsageArg i_arg : m_groups.get(i)) {
                i_arg.appendUsage(i_out, p_compact);
            }
        }
        return i_out.toString();
    }
}

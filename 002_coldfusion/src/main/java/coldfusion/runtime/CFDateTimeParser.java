/*
 * Turns a date string into an OleDateTime by trying a fixed list of SimpleDateFormat patterns in
 * order, after unwrapping an ODBC literal to the text between its first and last quote. A pattern
 * counts only when parsing is strict and uses up the whole string, and the first such pattern
 * wins.
 */
package coldfusion.runtime;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads dates written the ways CFML pages write them (ODBC {ts '...'}, ISO, US).
 */
public final class CFDateTimeParser {

    private static final String[] FORMATS = {
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy",
        "MMMM d, yyyy", "MMM d, yyyy"
    };

    private CFDateTimeParser() {
    }

    /** The date, or null when the string is none. */
    public static Date parseDateTime(String s) {
        String t = s.trim();
        if (t.startsWith("{") && t.endsWith("}")) {
            int q1 = t.indexOf('\'');
            int q2 = t.lastIndexOf('\'');
            // Braces without two distinct quotes give null rather than being parsed as plain text.
            if (q1 == -1 || q2 <= q1) {
                return null;
            }
            t = t.substring(q1 + 1, q2);
        }
        for (String f : FORMATS) {
            // A formatter is built for each pattern on each call, and Locale.US makes MMMM and MMM
            // match English month names whatever the server locale.
            SimpleDateFormat fmt = new SimpleDateFormat(f, java.util.Locale.US);
            // Non-lenient parsing rejects out-of-range fields, such as month 13 or day 32, instead
            // of rolling them over.
            fmt.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = fmt.parse(t, pos);
            // parse stops at the first unmatched character without failing, so this position check
            // is what rejects trailing text.
            if (d != null && pos.getIndex() == t.length()) {
                return new OleDateTime(d.getTime());
            }
        }
        return null;
    }
}

/*
 * Formats Date values with CFML date and time masks and parses date strings. Both format methods
 * share one path. A style name (short, medium, long, full) picks a locale DateFormat, and any
 * other mask is translated, one run of repeated characters at a time, into a SimpleDateFormat
 * pattern. Values that are not Dates, and null masks, come back unchanged.
 */
package coldfusion.util;

import coldfusion.runtime.CFDateTimeParser;
import coldfusion.runtime.locale.CFLocale;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers.
 */
public class DateUtils {

    /**
     * A date in a CFML date mask (d dd ddd dddd, m mm mmm mmmm, yy yyyy, gg; short, medium, long,
     * full); a value that is no date is returned as it is.
     */
    public static Object formatDate(Object value, CFLocale cflocale, String mask) {
        return format(value, cflocale, mask, false);
    }

    /**
     * A time in a CFML time mask (h hh H HH, m mm, s ss, l, t tt; short, medium, long, full).
     */
    public static Object formatTime(Object value, String mask, CFLocale cflocale) {
        return format(value, cflocale, mask, true);
    }

    private static Object format(Object value, CFLocale cflocale, String mask, boolean time) {
        if (!(value instanceof Date) || mask == null) {
            return value;
        }
        Locale locale = cflocale == null ? Locale.getDefault() : cflocale.getLocale();
        String[] styles = { "short", "medium", "long", "full" };
        for (int i = 0; i < styles.length; i++) {
            if (styles[i].equalsIgnoreCase(mask)) {
                // The position of the style name in the array maps to the DateFormat constant in
                // the same order.
                int style = i == 0 ? DateFormat.SHORT : i == 1 ? DateFormat.MEDIUM : i == 2 ? DateFormat.LONG : DateFormat.FULL;
                return (time ? DateFormat.getTimeInstance(style, locale) : DateFormat.getDateInstance(style, locale)).format((Date) value);
            }
        }
        return new SimpleDateFormat(toPattern(mask, time), locale).format((Date) value);
    }

    /**
     * The mask is read in runs of one repeated character, and the run length picks the pattern.
     * For example, the date mask "dddd, mmm d yyyy" becomes "EEEE, MMM d yyyy", and the time mask
     * "hh:mm tt" becomes "hh:mm a".
     */
    private static String toPattern(String mask, boolean time) {
        StringBuffer p = new StringBuffer();
        int i = 0;
        while (i < mask.length()) {
            char c = mask.charAt(i);
            int n = 1;
            while (i + n < mask.length() && mask.charAt(i + n) == c) {
                n++;
            }
            String part = null;
            char lc = Character.toLowerCase(c);
            if (!time && lc == 'd') {
                part = n == 1 ? "d" : n == 2 ? "dd" : n == 3 ? "EEE" : "EEEE";
            } else if (!time && lc == 'm') {
                // In a date mask, m means month. In a time mask, the branch at 258 reads it as
                // minutes instead; the time flag decides which applies.
                part = n == 1 ? "M" : n == 2 ? "MM" : n == 3 ? "MMM" : "MMMM";
            } else if (!time && lc == 'y') {
                // A run of one or two y's gives a two-digit year. Three or more give four digits.
                part = n <= 2 ? "yy" : "yyyy";
            } else if (!time && lc == 'g') {
                part = "G";
            } else if (time && c == 'h') {
                part = n == 1 ? "h" : "hh";
            } else if (time && c == 'H') {
                part = n == 1 ? "H" : "HH";
            } else if (time && lc == 'm') {
                part = n == 1 ? "m" : "mm";
            } else if (time && lc == 's') {
                part = n == 1 ? "s" : "ss";
            } else if (time && lc == 'l') {
                part = "SSS";
            } else if (time && lc == 't') {
                part = "a";
            }
            // Letters with no mapping are quoted, so SimpleDateFormat prints them as text instead
            // of reading them as pattern fields. Other characters pass through, with any single
            // quote doubled.
            if (part == null) {
                String literal = mask.substring(i, i + n);
                part = Character.isLetter(c) ? "'" + literal + "'" : literal.replace("'", "''");
            }
            p.append(part);
            i += n;
        }
        return p.toString();
    }

    public static int compareDate(Date d1, Date d2) {
        return d1.compareTo(d2);
    }

    public static Date parseDateTime(String s) {
        Date d = CFDateTimeParser.parseDateTime(s);
        // A null result from the parser becomes an IllegalArgumentException whose message is the
        // input string.
        if (d == null) {
            throw new IllegalArgumentException(s);
        }
        return d;
    }
}

/*
 * Checks a numeric string by scanning its sign, digits, optional fraction and exponent by hand,
 * and only then hands it to Double.valueOf. Text that Java would accept but this scan does not,
 * such as NaN, Infinity or a trailing d, gives null instead.
 */
package coldfusion.runtime;

/**
 * Reading numbers from CFML strings.
 */
public final class CFDouble {

    private CFDouble() {
    }

    /** The number a string holds (decimal, optional sign, fraction and exponent), or null. allowHex also reads 0x... */
    public static Double parseDouble(String s, boolean allowHex) {
        String t = s.trim();
        if (t.length() == 0) {
            return null;
        }
        if (allowHex && (t.startsWith("0x") || t.startsWith("0X"))) {
            try {
                // For example, 0xff gives 255.0, and a value beyond the long range makes parseLong
                // fail, which gives null.
                return (double) Long.parseLong(t.substring(2), 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        int i = 0;
        int n = t.length();
        if (t.charAt(i) == '+' || t.charAt(i) == '-') i++;
        // digits counts both sides of the point, so .5 and 5. pass while a lone point or a lone
        // sign give null.
        int digits = 0;
        while (i < n && Character.isDigit(t.charAt(i))) { i++; digits++; }
        if (i < n && t.charAt(i) == '.') {
            i++;
            while (i < n && Character.isDigit(t.charAt(i))) { i++; digits++; }
        }
        if (digits == 0) {
            return null;
        }
        if (i < n && (t.charAt(i) == 'e' || t.charAt(i) == 'E')) {
            i++;
            if (i < n && (t.charAt(i) == '+' || t.charAt(i) == '-')) i++;
            int exp = 0;
            while (i < n && Character.isDigit(t.charAt(i))) { i++; exp++; }
            // An e must be followed by at least one digit: 1e gives null, while 1e+3 gives 1000.0.
            if (exp == 0) {
                return null;
            }
        }
        // Any leftover character, such as the inner space in 1 2, means the string is not a
        // number.
        if (i != n) {
            return null;
        }
        return Double.valueOf(t);
    }
}

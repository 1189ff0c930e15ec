/*
 * Checks a name one character at a time with Character.isLetter and isLetterOrDigit, so non-ASCII
 * letters are accepted too. For example, a1 and _x pass, while 1a, the empty string and null fail.
 */
package coldfusion.runtime;

/**
 * Checks CFML variable names.
 */
public final class CFVariableLexer {

    private CFVariableLexer() {
    }

    /** A letter, _ or $, then letters, digits, _ or $. */
    public static boolean isValidVariableName(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        char c = name.charAt(0);
        if (!(Character.isLetter(c) || c == '_' || c == '$')) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            c = name.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$')) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Pairs a name with its upper-cased form. Equality and hashing use only the upper-cased form,
 * while toString returns the name as it was given.
 */
package coldfusion.util;

/**
 * Key of a CaseInsensitiveMap: keeps its spelling, compares ignoring case.
 */
public final class CaseKey {

    private final String name;
    private final String upper;

    private CaseKey(String name) {
        this.name = name;
        // toUpperCase uses the default locale, so which spellings match depends on that locale.
        this.upper = name.toUpperCase();
    }

    public static CaseKey getInstance(String name) {
        return new CaseKey(name);
    }

    public boolean equals(Object o) {
        return o == this || (o instanceof CaseKey && upper.equals(((CaseKey) o).upper));
    }

    public int hashCode() {
        return upper.hashCode();
    }

    public String toString() {
        return name;
    }
}

/*
 * Only the two shared constants can exist because the constructor is private, so instances can be
 * compared by reference.
 */
package coldfusion.runtime;

/**
 * A CFML boolean value.
 */
public final class CFBoolean {

    public static final CFBoolean TRUE = new CFBoolean(true);
    public static final CFBoolean FALSE = new CFBoolean(false);

    private final boolean value;

    private CFBoolean(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }

    public String toString() {
        return value ? "YES" : "NO";
    }
}

/*
 * Holds a long and reports it through the Number conversions; intValue narrows by a plain cast, so
 * 2147483648 comes back as -2147483648.
 */
package coldfusion.runtime;

/**
 * A CFML integer literal value.
 */
public class CFInteger extends Number {

    private final long value;

    public CFInteger(long value) {
        this.value = value;
    }

    public int intValue() {
        return (int) value;
    }

    public long longValue() {
        return value;
    }

    public float floatValue() {
        return value;
    }

    public double doubleValue() {
        return value;
    }

    public String toString() {
        return Long.toString(value);
    }
}

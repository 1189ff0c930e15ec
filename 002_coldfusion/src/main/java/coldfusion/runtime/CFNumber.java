package coldfusion.runtime;

/**
 * A number value of CFML that wraps a Java number.
 */
public interface CFNumber {

    /** The Java number wrapped. */
    Number unwrap();
}

package coldfusion.runtime;

/**
 * A CFML integer literal too large for an int.
 */
public class CFLong extends CFInteger {

    public CFLong(long value) {
        super(value);
    }
}

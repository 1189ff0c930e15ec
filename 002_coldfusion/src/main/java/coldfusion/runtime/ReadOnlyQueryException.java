package coldfusion.runtime;

/**
 * An assignment into a query by index.
 */
public class ReadOnlyQueryException extends ExpressionException {
    public String type;

    public ReadOnlyQueryException(String type) {
        this.type = type;
    }
}

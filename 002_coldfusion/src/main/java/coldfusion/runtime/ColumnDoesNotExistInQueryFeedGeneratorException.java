package coldfusion.runtime;

/**
 * A column that the query does not have.
 */
public class ColumnDoesNotExistInQueryFeedGeneratorException extends ExpressionException {
    public String column;

    public ColumnDoesNotExistInQueryFeedGeneratorException(String column) {
        this.column = column;
    }
}

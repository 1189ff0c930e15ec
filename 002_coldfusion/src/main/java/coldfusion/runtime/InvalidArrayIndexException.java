package coldfusion.runtime;

/**
 * An index outside of an array or string.
 */
public class InvalidArrayIndexException extends ExpressionException {
    public int index;
    public int size;

    public InvalidArrayIndexException(int index, int size) {
        this.index = index;
        this.size = size;
    }
}

/*
 * Records the value that was indexed and the index that was used. The message names the value's
 * Java class.
 */
package coldfusion.runtime;

/**
 * A value that cannot be indexed with [].
 */
public class ArrayNotIndexableException extends ExpressionException {
    public Object object;
    public Object index;

    public ArrayNotIndexableException(Object object, Object index) {
        this.object = object;
        this.index = index;
    }

    public String getMessage() {
        // Fills the {type} placeholder of the localized message text.
        return getString(this, "message", locale).replace("{type}", object == null ? "null" : object.getClass().getName());
    }
}

package coldfusion.runtime;

/**
 * A key or element that a struct, array or scope does not hold was read.
 */
public class UndefinedElementException extends ExpressionException {
    public Object container;
    public Object key;

    public UndefinedElementException(Object container, Object key) {
        this.container = container;
        this.key = key;
    }

    public String baseName;

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public String getMessage() {
        String k = key instanceof Object[] ? java.util.Arrays.toString((Object[]) key) : String.valueOf(key);
        return getString(this, baseName == null ? "message" : "messageName", locale).replace("{key}", k);
    }
}

package coldfusion.compiler;

/**
 * A tag without an attribute it needs.
 */
public class RequiredAttributeException extends RuntimeException {

    public String tag;

    public String attr;

    public RequiredAttributeException(String tag, String attr) {
        super(tag + ": " + attr);
        this.tag = tag;
        this.attr = attr;
    }
}

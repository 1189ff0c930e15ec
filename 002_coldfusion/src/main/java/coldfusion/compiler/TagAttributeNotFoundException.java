package coldfusion.compiler;

/**
 * An attribute the tag does not define.
 */
public class TagAttributeNotFoundException extends RuntimeException {

    public TagAttributeNotFoundException(String tag, String attr) {
        super(tag + ": " + attr);
    }
}

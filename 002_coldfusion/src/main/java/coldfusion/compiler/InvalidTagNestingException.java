package coldfusion.compiler;

/**
 * A tag outside the tag it belongs in.
 */
public class InvalidTagNestingException extends ParseException {

    public String parentTag;

    public InvalidTagNestingException(Token t, String parentTag) {
        super(t);
        this.parentTag = parentTag;
    }
}

package coldfusion.compiler;

/**
 * An end tag without its start tag.
 */
public class UnmatchedEndTagException extends ParseException {

    public UnmatchedEndTagException(Token t) {
        super(t);
    }
}

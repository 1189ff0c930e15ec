package coldfusion.compiler;

/**
 * A start tag without its end tag.
 */
public class UnmatchedStartTagException extends ParseException {

    public UnmatchedStartTagException(Token t) {
        super(t);
    }
}

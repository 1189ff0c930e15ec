package coldfusion.compiler;

/**
 * A token of the CFML parser, with its kind, text and place.
 */
public class Token {

    public int kind;

    public int beginLine;

    public int beginColumn;

    public int endLine;

    public int endColumn;

    public String image;

    public Token next;

    public Token specialToken;

    public static Token newToken(int ofKind) {
        Token t = new Token();
        t.kind = ofKind;
        return t;
    }

    public String toString() {
        return image;
    }
}

package coldfusion.compiler;

import coldfusion.util.RB;

/**
 * An error in the CFML text, at its error token.
 */
public class ParseException extends RuntimeException {

    public Token errorToken;

    private java.io.File pageFile;

    private String snippet;

    public ParseException() {
    }

    public ParseException(Token errorToken) {
        this.errorToken = errorToken;
    }

    public int getLine() {
        if (errorToken == null && this instanceof CFMLParserBase.UnterminatedCommentException) {
            return ((CFMLParserBase.UnterminatedCommentException) this).startCommentLine;
        }
        return errorToken == null ? -1 : errorToken.beginLine;
    }

    public void _setPageFile(java.io.File file) {
        pageFile = file;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /** The error's type, which a catch type names: its kind, Template. */
    public String getType() {
        return coldfusion.runtime.NeoException.kindOf(this);
    }

    /** The error's detail: none is given, as for every error that has none. */
    public String getDetail() {
        return "";
    }

    /** The error's code: none is given. */
    public String getErrorCode() {
        return "";
    }

    /** The message of this kind of error (RB key: the class's simple name), with the token, line and column. */
    public String getMessage() {
        Token t = errorToken;
        if (t == null && this instanceof CFMLParserBase.InvalidEndTagNestingConfigurationException) {
            t = ((CFMLParserBase.InvalidEndTagNestingConfigurationException) this).startTagToken;
        }
        String image = t == null ? "" : t.kind == 0 ? "end of file" : t.image;
        String line = t == null ? "?" : String.valueOf(t.beginLine);
        String column = t == null ? "?" : String.valueOf(t.beginColumn);
        String detail = "";
        if (this instanceof InvalidTagNestingException) {
            detail = ((InvalidTagNestingException) this).parentTag;
        } else if (this instanceof CFMLParserBase.InvalidEndTagNestingConfigurationException) {
            CFMLParserBase.InvalidEndTagNestingConfigurationException e = (CFMLParserBase.InvalidEndTagNestingConfigurationException) this;
            detail = e.getStartTagName() + " (line " + e.getStartTagLine() + ")";
        } else if (this instanceof CFMLParserBase.InvalidTagAttributeException && getCause() != null) {
            detail = getCause().getMessage();
        } else if (this instanceof CFMLParserBase.UnterminatedCommentException) {
            line = String.valueOf(((CFMLParserBase.UnterminatedCommentException) this).startCommentLine);
        }
        String key = getClass().getSimpleName();
        String message = RB.getString(ParseException.class, key, image, line, column, detail);
        if (message.equals(key)) {
            message = RB.getString(ParseException.class, "ParseException", image, line, column, detail);
        }
        if (pageFile != null) {
            message = message + " " + RB.getString(ParseException.class, "ParseException.page", pageFile.getPath());
        }
        return message;
    }
}

/*
 * Turns CFML source text into a node tree: a hand-written lexer fills a token buffer lazily, in a
 * mode the parser switches between page text, tag attributes, expressions inside tags, script and
 * quoted strings, and recursive-descent methods consume those tokens. Changing mode drops the
 * buffered look-ahead past the current position and lexes again from the end of the last consumed
 * token. Statements are pushed on the jjtree node stack; a body is collected by raising the stack
 * floor with beginBody and taking what lies above it with endBody. Shared state (open output tags,
 * enclosing functions, component, static and cfimport data) steers lexing and tree building;
 * start() is the entry point.
 */
package coldfusion.compiler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The CFML parser: a page of text and tags, cfscript, expressions, functions
 * and components, into the tree that the translator and the assemblers read.
 * Written by hand: a lexer whose mode (text, tag, expression in a tag,
 * script, string) the parser sets, and recursive descent over its tokens.
 * Statements and expressions are built on the node stack, as the helpers of
 * CFMLParserBase expect.
 */
public class cfml40 extends CFMLParserBase {

    private static final int M_TEXT = 0;

    private static final int M_TAG = 1;

    private static final int M_TAGEXPR = 2;

    private static final int M_SCRIPT = 3;

    private static final int M_STRING = 4;

    /**
     * Lower-case names of the built-in tags mapped to token kinds of their own, so lexText gives
     * "CFIF" the kind CFIF and startTag can switch on the kind; any other name, prefixed ones
     * included, is lexed as TAG_NAME.
     */
    private static final Map<String, Integer> TAG_KINDS = new HashMap<String, Integer>();

    static {
        // names and kinds are parallel arrays: the name at index i gets the kind at index i, so
        // both must keep the same length and order.
        String[] names = {"cfset", "cfloop", "cftry", "cfswitch", "cfcase", "cfdefaultcase", "cfreturn", "cfbreak", "cfcontinue", "cfif",
                "cfelseif", "cfscript", "cfrethrow", "cfelse", "cffunction", "cfcatch", "cffinally", "cfargument"};
        int[] kinds = {CFSET, CFLOOP, CFTRY, CFSWITCH, CFCASE, CFDEFAULTCASE, CFRETURN, CFBREAK, CFCONTINUE, CFIF, CFELSEIF, CFSCRIPT,
                CFRETHROW, CFELSE, CFFUNCTION, CFCATCH, CFFINALLY, CFARGUMENT};
        for (int i = 0; i < names.length; i++) {
            TAG_KINDS.put(names[i], kinds[i]);
        }
    }

    /** Tags called by a function name in script, name(attributes): the tag of each. */
    private static final Map<String, String> SCRIPT_TAG_FUNCTIONS = new HashMap<String, String>();

    /** The attribute a script-form tag's value without a name goes to: include "x.cfm", throw "message", abort. */
    private static final Map<String, String> PRIMARY_ATTRIBUTES = new HashMap<String, String>();

    static {
        // Read in pairs: the name a script statement uses, then the tag it stands for; writedump
        // becomes cfdump, throw becomes cfthrow, location becomes cflocation.
        String[] functions = {"writedump", "cfdump", "writelog", "cflog", "trace", "cftrace", "throw", "cfthrow", "location", "cflocation"};
        for (int i = 0; i < functions.length; i += 2) {
            SCRIPT_TAG_FUNCTIONS.put(functions[i], functions[i + 1]);
        }
        // Same pair layout: a tag name, then the attribute an unnamed value goes to, so include
        // "x.cfm" sets template and throw "oops" sets message. An odd length would throw when i +
        // 1 runs past the end.
        String[] primary = {"cfinclude", "template", "cfthrow", "message", "cfabort", "showerror", "cfexit", "method", "cflog", "text",
                "cfdump", "var", "cflocation", "url", "cftrace", "text"};
        for (int i = 0; i < primary.length; i += 2) {
            PRIMARY_ATTRIBUTES.put(primary[i], primary[i + 1]);
        }
    }

    // longest first
    private static final String[] OPERATORS = {"...", "===", "!==", "==", "!=", "<=", ">=", "&&", "||", "++", "--", "+=", "-=", "*=", "/=", "&=",
            "=>", "?:", "?.", "(", ")", "[", "]", "{", "}", ",", ":", ";", ".", "=", "+", "-", "*", "/", "\\", "^", "&", "%", "?", "!", "<", ">", "#"};

    /**
     * Parallel to OPERATORS. lexExpr tries them in order and takes the first that matches, so an
     * operator must come before every shorter operator it starts with: with "=" ahead of "==", the
     * text "==" would lex as two ASSIGN tokens.
     */
    private static final int[] OPERATOR_KINDS = {SPREAD, STRICT_EQ, STRICT_NEQ, EQ, NEQ, LTE, GTE, SC_AND, SC_OR, INCR, DECR, PLUS_ASSIGN,
            MINUS_ASSIGN, STAR_ASSIGN, SLASH_ASSIGN, AMPERSAND_ASSIGN, ARROW, ELVIS, SAFE_DOT, LPAREN, RPAREN, LBRACKET, RBRACKET, LBRACE, RBRACE, COMMA,
            COLON, SEMICOLON, DOT, ASSIGN, PLUS, MINUS, STAR, SLASH, BACKSLASH, CARET, AMPERSAND, PERCENT, HOOK, BANG, LT, GT, HASH};

    /** A token with its place in the text. */
    static class Tok extends Token {
        /**
         * Offsets in src: start is the first character, end is one past the last; relex restarts
         * lexing at the end of the last consumed token.
         */
        int start;

        int end;
    }

    /**
     * The node stack; its floor field, set by beginBody, is how far popNode may go down.
     */
    protected JJTcfml40State jjtree = new JJTcfml40State();

    private final String src;

    /**
     * The offset where each line begins, ascending and starting with 0; line() searches it to turn
     * an offset into a line.
     */
    private final int[] lineStarts;

    /**
     * Lexed tokens in source order; the first pos of them are consumed, the rest are look-ahead
     * that relex throws away when the mode changes.
     */
    private final ArrayList<Tok> buf = new ArrayList<Tok>();

    /**
     * Returned by getToken(0) before anything is consumed, and the token the first lexed one is
     * linked from through next.
     */
    private final Tok first = new Tok();

    /**
     * How many tokens of buf are consumed; getToken(k) for k >= 1 is buf[pos + k - 1].
     */
    private int pos;

    /**
     * Offset where the next token is lexed from; add moves it to the end of each token it appends.
     */
    private int lexPos;

    private int mode = M_TEXT;

    /**
     * The character that closes the string being lexed in M_STRING; 0 in the script modes that
     * hashed and functionValue push.
     */
    private char quote;

    /**
     * The (mode, quote) pairs pushMode saves and popMode restores, nesting as a string holds
     * #expr# and that expression holds a string.
     */
    private final Deque<int[]> modes = new ArrayDeque<int[]>();

    private Tok special;

    /**
     * Count of open cfoutput and cfquery tags and output="true" functions; while it is above zero
     * lexText stops text at a # so that #expr# is read as an expression.
     */
    private int outputDepth;

    /**
     * The cfoutput and cfquery tag nodes whose end tag is not read yet; endBody refuses a body
     * that still holds one, and inQueryBody looks for cfquery here.
     */
    private final List<Node> openOutputs = new ArrayList<Node>();

    /**
     * The function definitions being read, innermost on top; var declarations and cfargument tags
     * go to the top one. When it is empty (page level) var makes no local variable.
     */
    private final Deque<ASTfunctionDefinition> functions = new ArrayDeque<ASTfunctionDefinition>();

    /**
     * Numbers the _cfimplicit temporaries of array and struct literals so each literal in one
     * parse gets its own name.
     */
    private int implicitCount;

    /**
     * Numbers the _CFCLOSURE names of closures and lambdas; it grows even for a closure that has a
     * name of its own.
     */
    private int closureCount;

    /**
     * True only while the body of a script component is read, not inside its functions; it lets
     * property and static statements be recognised.
     */
    private boolean inComponent;

    /** The prefixes that cfimport tags of the page brought in (lower case): their tags are read as tags. */
    private final java.util.Set<String> importPrefixes = new java.util.HashSet<String>();

    /** In a component's static block or static declaration: its unscoped variables are static. */
    private boolean staticContext;

    public cfml40(String text) {
        src = text;
        List<Integer> starts = new ArrayList<Integer>();
        starts.add(0);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A line ends at \n, or at a \r that no \n follows, so \r\n counts once: for "a\r\nb"
            // the \r at 1 adds nothing, the \n at 2 adds start 3, giving starts 0 and 3.
            if (c == '\n' || (c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n'))) {
                starts.add(i + 1);
            }
        }
        lineStarts = new int[starts.size()];
        for (int i = 0; i < lineStarts.length; i++) {
            lineStarts[i] = starts.get(i);
        }
        // The sentinel gets an empty image and place 1:1, so an error on getToken(0) before any
        // token still has a position.
        first.image = "";
        first.beginLine = first.endLine = 1;
        first.beginColumn = first.endColumn = 1;
    }

    // ------------------------------------------------------------------
    // the node stack, as CFMLParserBase uses it
    // ------------------------------------------------------------------

    Node peekNode(int index) {
        return jjtree.peekNode(index);
    }

    Node popNode() {
        // Refuses to pop below the floor: an expression can never take a statement node that
        // belongs to an enclosing body, and the attempt fails with an index error instead.
        if (jjtree.size() <= jjtree.floor) {
            throw new ArrayIndexOutOfBoundsException(-1);
        }
        return jjtree.popNode();
    }

    void pushNode(Node n) {
        jjtree.pushNode(n);
    }

    private int beginBody() {
        // The caller must keep the returned floor and hand it to endBody, which restores it; that
        // is how nested bodies each see only their own nodes.
        int old = jjtree.floor;
        jjtree.floor = jjtree.size();
        return old;
    }

    private List<Node> endBody(int oldFloor) {
        List<Node> body = new ArrayList<Node>();
        while (jjtree.size() > jjtree.floor) {
            // Popping yields the last statement first; inserting at the front puts the body back
            // in source order.
            body.add(0, jjtree.popNode());
        }
        jjtree.floor = oldFloor;
        // A cfoutput or cfquery opened inside this body and still open at its end had no end tag
        // within it: for <cfif x><cfoutput></cfif> the error names the cfoutput's start token.
        for (Node n : body) {
            if (openOutputs.contains(n)) {
                throw new UnmatchedStartTagException(n.getStartToken());
            }
        }
        return body;
    }

    private static void setChildren(Node parent, List<Node> kids) {
        // An empty list leaves children null, not an empty array; the callers that need an array
        // (blocks, else branches, switch bodies) set Node[0] after this.
        parent.children = kids.isEmpty() ? null : kids.toArray(new Node[kids.size()]);
        for (Node k : kids) {
            k.jjtSetParent(parent);
        }
    }

    private static void parents(Node n) {
        // Points each child's parent back at n; needed after the base class helpers build an
        // operator from nodes popped off the stack.
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            n.children[i].jjtSetParent(n);
        }
    }

    // ------------------------------------------------------------------
    // tokens
    // ------------------------------------------------------------------

    public Token getToken(int index) {
        if (index == 0) {
            // Index 0 is the last consumed token, or the sentinel when none is consumed yet.
            return pos == 0 ? first : buf.get(pos - 1);
        }
        // Lexes on demand until the look-ahead reaches index; each lexOne call appends at least
        // one token and at the end of the text keeps appending EOF, so the loop always ends.
        while (buf.size() < pos + index) {
            lexOne();
        }
        return buf.get(pos + index - 1);
    }

    private Token next() {
        Token t = getToken(1);
        pos++;
        return t;
    }

    private Token expect(int kind) {
        // On a wrong kind it throws with the offending token and consumes nothing.
        Token t = getToken(1);
        if (t.kind != kind) {
            throw new ParseException(t);
        }
        return next();
    }

    private static boolean isWord(Token t, String word) {
        // Keywords are plain identifiers compared without case, so IF, If and if all match; a
        // FUNCTION or NUMBER token never does.
        return t.kind == IDENTIFIER && t.image.equalsIgnoreCase(word);
    }

    private void relex() {
        // Look-ahead tokens were lexed under the old mode and would be wrong in the new one, so
        // everything past pos is dropped.
        while (buf.size() > pos) {
            buf.remove(buf.size() - 1);
        }
        // Lexing restarts right after the last consumed token, or at offset 0 when none is
        // consumed.
        lexPos = pos == 0 ? 0 : buf.get(pos - 1).end;
        // A pending comment is dropped too; skipSpace will meet it again when it lexes the same
        // text.
        special = null;
    }

    private void setMode(int m) {
        // The mode may only change between tokens; relex first so no token lexed under the old
        // mode survives in the buffer.
        relex();
        mode = m;
    }

    private void pushMode(int m, char q) {
        // Saves the current mode and quote before switching, so popMode can return to them; pushes
        // and pops must pair.
        modes.push(new int[] {mode, quote});
        relex();
        mode = m;
        quote = q;
    }

    private void popMode() {
        int[] s = modes.pop();
        relex();
        mode = s[0];
        quote = (char) s[1];
    }

    private int line(int offset) {
        // Binary search for the last line start not above offset, giving a zero-based line. With
        // starts 0 and 3, offset 2 gives 0 and offset 3 gives 1; mid rounds up so that lo = mid
        // always moves.
        int lo = 0;
        int hi = lineStarts.length - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (lineStarts[mid] <= offset) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    private Tok tok(int kind, int start, int end, String image) {
        Tok t = new Tok();
        t.kind = kind;
        t.start = start;
        t.end = end;
        t.image = image;
        // Lines and columns are one-based: a token starting at offset 5 on a line that starts at 3
        // begins at column 3.
        int l = line(start);
        t.beginLine = l + 1;
        t.beginColumn = start - lineStarts[l] + 1;
        // The last character is end - 1; the max keeps an empty token such as EOF (start equal to
        // end) at its own place instead of one before it.
        int e = Math.max(start, end - 1);
        l = line(e);
        t.endLine = l + 1;
        t.endColumn = e - lineStarts[l] + 1;
        if (special != null) {
            t.specialToken = special;
            special = null;
        }
        return t;
    }

    private void add(Tok t) {
        // Tokens form a chain through next, starting at the sentinel, as Token users walk it.
        Token prev = buf.isEmpty() ? first : buf.get(buf.size() - 1);
        prev.next = t;
        buf.add(t);
        lexPos = t.end;
    }

    private boolean at(int p, String s) {
        // Case-insensitive; it is false when s would run past the end of src.
        return src.regionMatches(true, p, s, 0, s.length());
    }

    private void lexOne() {
        switch (mode) {
        case M_TEXT:
            lexText();
            break;
        case M_TAG:
            lexTag();
            break;
        case M_STRING:
            lexString();
            break;
        default:
            lexExpr();
            break;
        }
    }

    private boolean isTagStart(int p) {
        // q is the offset of the name after "</" or "<", or -1 if neither opens at p.
        int q = src.startsWith("</", p) ? p + 2 : src.startsWith("<", p) ? p + 1 : -1;
        // With cfimport prefixes known, a name followed by ":" whose part before the colon was
        // imported opens a tag: <ui:button is a tag once ui is imported.
        if (q > 0 && !importPrefixes.isEmpty()) {
            int c = q;
            while (c < src.length() && (Character.isLetterOrDigit(src.charAt(c)) || src.charAt(c) == '_')) {
                c++;
            }
            if (c > q && c < src.length() && src.charAt(c) == ':' && importPrefixes.contains(src.substring(q, c).toLowerCase())) {
                return true;
            }
        }
        // Otherwise only a name starting with cf (any case) and then a letter or underscore opens
        // a tag: <cfset and </CFIF do, <cf1, <c and a bare <cf at the end of the text do not.
        return q > 0 && at(q, "cf") && q + 2 < src.length() && (Character.isLetter(src.charAt(q + 2)) || src.charAt(q + 2) == '_');
    }

    private int skipComment(int p) {
        // Comments nest: each <!--- raises depth and each ---> lowers it, and the comment ends
        // when depth is back to zero, so "<!--- a <!--- b ---> c --->" ends after the second --->.
        // Called with p at a <!---.
        int depth = 0;
        int startLine = line(p) + 1;
        while (p < src.length()) {
            if (src.startsWith("<!---", p)) {
                depth++;
                p += 5;
            } else if (src.startsWith("--->", p)) {
                depth--;
                p += 4;
                if (depth == 0) {
                    return p;
                }
            } else {
                p++;
            }
        }
        // Reaching the end of text inside a comment reports the line where the comment began.
        throw new UnterminatedCommentException(startLine);
    }

    private void lexText() {
        int n = src.length();
        int p = lexPos;
        int start = p;
        while (p < n) {
            // A comment right where the text starts is skipped and scanning goes on after it; if
            // text precedes it, that text is returned first and the comment is skipped on the next
            // call.
            if (src.startsWith("<!---", p)) {
                if (p > start) {
                    break;
                }
                p = skipComment(p);
                start = p;
                continue;
            }
            // Text stops at a tag opening, or at # only while output is on; elsewhere # is
            // ordinary text.
            if (isTagStart(p) || (src.charAt(p) == '#' && outputDepth > 0)) {
                break;
            }
            p++;
        }
        // Text runs from start to p, so a comment only ever appears before it, never inside.
        if (p > start) {
            add(tok(PCDATA, start, p, src.substring(start, p)));
            return;
        }
        if (p >= n) {
            add(tok(EOF, n, n, ""));
            return;
        }
        // At a #: "##" is one literal # as text, a single # is a HASH token that starts an
        // expression.
        if (src.charAt(p) == '#') {
            if (p + 1 < n && src.charAt(p + 1) == '#') {
                add(tok(PCDATA, p, p + 2, "#"));
            } else {
                add(tok(HASH, p, p + 1, "#"));
            }
            return;
        }
        int q;
        // A tag opening gives two tokens, "<" or "</" and the tag's name, both added in this one
        // call.
        if (src.startsWith("</", p)) {
            add(tok(END_TAG, p, p + 2, "</"));
            q = p + 2;
        } else {
            add(tok(START_TAG, p, p + 1, "<"));
            q = p + 1;
        }
        int e = q;
        while (e < n && (Character.isLetterOrDigit(src.charAt(e)) || src.charAt(e) == '_')) {
            e++;
        }
        // prefix:name is only taken whole when the prefix was imported and a character follows the
        // colon; otherwise the name stops at the colon.
        if (e + 1 < n && src.charAt(e) == ':' && importPrefixes.contains(src.substring(q, e).toLowerCase())) {
            // prefix:name of a tag that cfimport brought in
            e++;
            while (e < n && (Character.isLetterOrDigit(src.charAt(e)) || src.charAt(e) == '_')) {
                e++;
            }
        }
        String name = src.substring(q, e);
        // Tag names are matched without case, and the token keeps the name as written.
        Integer kind = TAG_KINDS.get(name.toLowerCase());
        add(tok(kind == null ? TAG_NAME : kind.intValue(), q, e, name));
    }

    private int skipSpace(int p, boolean script) {
        int n = src.length();
        while (p < n) {
            char c = src.charAt(p);
            if (Character.isWhitespace(c)) {
                p++;
            } else if (src.startsWith("<!---", p) && mode != M_SCRIPT) {
                // Tag comments <!--- ---> are skipped in tag and tag-expression modes, not in
                // script; the test reads the mode field, not the script flag.
                p = skipComment(p);
            } else if (script && src.startsWith("//", p)) {
                // A // comment ends at a line break, which is then skipped as whitespace; nothing
                // of it is kept.
                while (p < n && src.charAt(p) != '\n' && src.charAt(p) != '\r') {
                    p++;
                }
            } else if (script && src.startsWith("/*", p)) {
                int e = src.indexOf("*/", p + 2);
                if (e < 0) {
                    throw new UnterminatedCommentException(line(p) + 1);
                }
                // The comment becomes a token of kind 0 held in special, so the next token carries
                // it as specialToken.
                Tok c1 = tok(0, p, e + 2, src.substring(p, e + 2));
                special = c1;
                p = e + 2;
            } else {
                break;
            }
        }
        return p;
    }

    private void lexTag() {
        int n = src.length();
        int p = skipSpace(lexPos, false);
        // Text ending inside a tag gives EOF, which the parser reports as an unexpected token.
        if (p >= n) {
            add(tok(EOF, n, n, ""));
            return;
        }
        char c = src.charAt(p);
        if (c == '>') {
            add(tok(TAG_END, p, p + 1, ">"));
        } else if (src.startsWith("/>", p)) {
            add(tok(TAG_EMPTY_END, p, p + 2, "/>"));
        } else if (c == '=') {
            add(tok(ASSIGN, p, p + 1, "="));
        } else if (c == '"' || c == '\'') {
            add(tok(STRING_START, p, p + 1, String.valueOf(c)));
        } else if (c == '#') {
            add(tok(HASH, p, p + 1, "#"));
        } else {
            // Anything else is an attribute name or bare value read up to whitespace, =, >, a
            // quote or "/>": query="q" lexes as IDENTIFIER query, ASSIGN, STRING_START.
            int e = p;
            while (e < n) {
                char d = src.charAt(e);
                if (Character.isWhitespace(d) || d == '=' || d == '>' || d == '"' || d == '\'' || src.startsWith("/>", e)) {
                    break;
                }
                e++;
            }
            add(tok(IDENTIFIER, p, e, src.substring(p, e)));
        }
    }

    private void lexString() {
        int n = src.length();
        int p = lexPos;
        // The text ends inside the string: STRING_UNTERMINATED, which string() reports.
        if (p >= n) {
            add(tok(STRING_UNTERMINATED, n, n, ""));
            return;
        }
        char c = src.charAt(p);
        // A doubled quote or ## is an escape for one character, so neither ends the string nor
        // starts an expression.
        boolean doubled = p + 1 < n && src.charAt(p + 1) == c;
        if (c == quote && !doubled) {
            add(tok(STRING_END, p, p + 1, String.valueOf(c)));
            return;
        }
        if (c == '#' && !doubled) {
            add(tok(HASH, p, p + 1, "#"));
            return;
        }
        // Collects one run of text with escapes collapsed: inside single quotes, it''s ##1 becomes
        // it's #1; the run stops before a lone quote or #.
        StringBuilder sb = new StringBuilder();
        int start = p;
        while (p < n) {
            c = src.charAt(p);
            if (c == quote || c == '#') {
                if (p + 1 < n && src.charAt(p + 1) == c) {
                    sb.append(c);
                    p += 2;
                    continue;
                }
                break;
            }
            sb.append(c);
            p++;
        }
        add(tok(STRING_TEXT, start, p, sb.toString()));
    }

    private void lexExpr() {
        int n = src.length();
        // Comments are skipped in M_SCRIPT only; inside a tag, <!--- ---> is still skipped by
        // skipSpace.
        int p = skipSpace(lexPos, mode == M_SCRIPT);
        if (p >= n) {
            add(tok(EOF, n, n, ""));
            return;
        }
        char c = src.charAt(p);
        // Inside a tag expression > and /> end the tag, so a comparison there needs GT or LT
        // rather than > or <.
        if (mode == M_TAGEXPR) {
            if (c == '>') {
                add(tok(TAG_END, p, p + 1, ">"));
                return;
            }
            if (src.startsWith("/>", p)) {
                add(tok(TAG_EMPTY_END, p, p + 2, "/>"));
                return;
            }
        } else if (at(p, "</cfscript")) {
            // In script, </cfscript in any case gives END_TAG and CFSCRIPT tokens (the image keeps
            // the source case), letting scriptTag and endStatement see the end of the block.
            add(tok(END_TAG, p, p + 2, "</"));
            add(tok(CFSCRIPT, p + 2, p + 10, src.substring(p + 2, p + 10)));
            return;
        }
        // A number is digits with an optional fraction and exponent, or starts with a dot before a
        // digit: ".5" is one NUMBER.
        if (Character.isDigit(c) || (c == '.' && p + 1 < n && Character.isDigit(src.charAt(p + 1)))) {
            int e = p;
            while (e < n && Character.isDigit(src.charAt(e))) {
                e++;
            }
            // A dot joins the number only when a digit follows it, so in 1.x the dot is an
            // operator.
            if (e + 1 < n && src.charAt(e) == '.' && Character.isDigit(src.charAt(e + 1))) {
                e++;
                while (e < n && Character.isDigit(src.charAt(e))) {
                    e++;
                }
            }
            // The exponent is taken only when digits follow e and its sign: "1.5e-3" is one token,
            // while in "2e" the number is 2 and e starts a word.
            if (e < n && (src.charAt(e) == 'e' || src.charAt(e) == 'E')) {
                int f = e + 1;
                if (f < n && (src.charAt(f) == '+' || src.charAt(f) == '-')) {
                    f++;
                }
                if (f < n && Character.isDigit(src.charAt(f))) {
                    e = f;
                    while (e < n && Character.isDigit(src.charAt(e))) {
                        e++;
                    }
                }
            }
            add(tok(NUMBER, p, e, src.substring(p, e)));
            return;
        }
        if (Character.isLetter(c) || c == '_' || c == '$') {
            int e = p + 1;
            while (e < n && (Character.isLetterOrDigit(src.charAt(e)) || src.charAt(e) == '_' || src.charAt(e) == '$')) {
                e++;
            }
            String word = src.substring(p, e);
            // function in any case becomes FUNCTION; every other word, keywords such as if and var
            // included, is an IDENTIFIER.
            add(tok(word.equalsIgnoreCase("function") ? FUNCTION : IDENTIFIER, p, e, word));
            return;
        }
        if (c == '"' || c == '\'') {
            add(tok(STRING_START, p, p + 1, String.valueOf(c)));
            return;
        }
        for (int i = 0; i < OPERATORS.length; i++) {
            // "?." followed by a digit is a ternary hook before a number: a?.5:b lexes as HOOK
            // then NUMBER .5 rather than SAFE_DOT.
            if (OPERATOR_KINDS[i] == SAFE_DOT && p + 2 < n && Character.isDigit(src.charAt(p + 2))) {
                // a ? .5 : b
                continue;
            }
            if (src.startsWith(OPERATORS[i], p)) {
                // the interned literal, as the base class compares images by identity
                add(tok(OPERATOR_KINDS[i], p, p + OPERATORS[i].length(), OPERATORS[i]));
                return;
            }
        }
        // Any other character is a one-character UNKNOWN token, which primary reports.
        add(tok(UNKNOWN, p, p + 1, String.valueOf(c)));
    }

    // ------------------------------------------------------------------
    // the page
    // ------------------------------------------------------------------

    /** Parses the whole text; the root's children are the page's statements. */
    public ASTstart start() throws ParseException {
        try {
            ASTstart root = new ASTstart(JJTSTART);
            root.setParser(this);
            // Decided before the first token is lexed, since the mode decides how that token is
            // read.
            boolean scriptComponent = isScriptComponentText();
            if (scriptComponent) {
                // The buffer is still empty, so the mode can be set without relex.
                mode = M_SCRIPT;
            }
            setFirstToken(getToken(1));
            root.setStartToken(getToken(1));
            int mark = beginBody();
            if (scriptComponent) {
                scriptComponent();
                // A script component must fill the text; anything after its closing brace is an
                // error.
                expect(EOF);
            } else {
                // No stop tags and no open tag: only EOF ends the page, and a built-in end tag
                // with no start is an unmatched end tag.
                content(new int[0], -1, null);
            }
            setChildren(root, endBody(mark));
            return root;
        } catch (ParseException e) {
            // Context lines are added only when a translation context is present; the exception is
            // always thrown on.
            if (translationContext != null) {
                addContextLines(e);
            }
            throw e;
        }
    }

    private boolean isScriptComponentText() {
        // With a translation context, only a file it reports as a CFC is probed; with none, any
        // text is.
        if (translationContext != null && !isaCFC()) {
            return false;
        }
        // skipSpace reads the mode field, so the mode is set to script for the probe, then mode,
        // lexPos and special are put back, leaving the lexer as it was.
        int save = lexPos;
        int m = mode;
        mode = M_SCRIPT;
        int p = skipSpace(0, true);
        special = null;
        mode = m;
        lexPos = save;
        int e = p;
        // Reads the first word of letters only; at the end of the text it is empty and no branch
        // matches.
        while (e < src.length() && Character.isLetter(src.charAt(e))) {
            e++;
        }
        String word = src.substring(p, e).toLowerCase();
        // abstract or final must be followed, after whitespace, by text starting with component
        // (any case).
        if (word.equals("abstract") || word.equals("final")) {
            int q = e;
            while (q < src.length() && Character.isWhitespace(src.charAt(q))) {
                q++;
            }
            return at(q, "component");
        }
        return word.equals("component") || word.equals("interface") || word.equals("import");
    }

    /**
     * Tags and text up to the end of the file, a start tag of one of the stop
     * kinds, or an end tag of the stop kind (-1 for none); pushes the statements.
     */
    private void content(int[] stopStart, int stopEnd, Token openTag) {
        // Runs until a stop; the stopping token is never consumed, so the caller reads it.
        for (;;) {
            Token t = getToken(1);
            switch (t.kind) {
            case EOF:
                // The end of text inside an open tag reports that tag as unmatched.
                if (openTag != null) {
                    throw new UnmatchedStartTagException(openTag);
                }
                return;
            case PCDATA:
                text();
                break;
            case HASH:
                outputExpr();
                break;
            case START_TAG: {
                // A start tag whose kind is a stop ends this content unread: inside cfif, <cfelse>
                // returns so ifTag can read the else branch.
                int kind = getToken(2).kind;
                for (int i = 0; i < stopStart.length; i++) {
                    if (stopStart[i] == kind) {
                        return;
                    }
                }
                isOrphanTag(jjtree);
                startTag();
                break;
            }
            case END_TAG: {
                Token name = getToken(2);
                // The end tag of the stop kind ends the body; any other built-in end tag is a
                // nesting error naming the open tag, e.g. </cfloop> inside a cfif.
                if (name.kind == stopEnd) {
                    return;
                }
                if (name.kind != TAG_NAME) {
                    if (openTag == null) {
                        throw new UnmatchedEndTagException(name);
                    }
                    throw new InvalidEndTagNestingConfigurationException(openTag, name);
                }
                // End tags of other tags are matched against the generic tag nodes already on the
                // stack.
                genericEndTag();
                break;
            }
            default:
                throw new ParseException(t);
            }
        }
    }

    private void text() {
        // Consecutive text tokens merge into one node: in output, "a##b" lexes as a, #, b and
        // becomes the text a#b.
        Token t = getToken(1);
        StringBuffer sb = new StringBuffer();
        while (getToken(1).kind == PCDATA) {
            sb.append(next().image);
        }
        ASTpcdata p = new ASTpcdata(JJTPCDATA);
        p.buffer = sb;
        p.setParser(this);
        p.setStartToken(t);
        pushNode(p);
    }

    /** Reads the # that closes the one at open. */
    private void closeHash(Token open) {
        // The # must come right after the expression; anything else reports the opening #.
        if (getToken(1).kind != HASH) {
            throw new EndOctothorpeMissingException(open);
        }
        next();
    }

    /** The expression within #...#, its opening # (open) read: read in script mode. */
    private ExprNode hashed(Token open) {
        // The expression is lexed as script whatever the surrounding mode; the closing # is read
        // before popMode, which then lexes again after it in the outer mode.
        pushMode(M_SCRIPT, (char) 0);
        ExprNode e = expression();
        closeHash(open);
        popMode();
        return e;
    }

    private void outputExpr() {
        Token h = next();
        ExprNode e = hashed(h);
        // In a cfquery body, output goes through sqlText before it is wrapped.
        if (inQueryBody()) {
            e = sqlText(e);
        }
        StatementNode out = new StatementNode(JJTOUTPUT);
        out.setParser(this);
        out.setStartToken(h);
        out.jjtAddChild(e, 0);
        e.jjtSetParent(out);
        pushNode(out);
    }

    private boolean inQueryBody() {
        // Any open cfquery counts, however deep under other output tags.
        for (Node n : openOutputs) {
            if (((ASTcftag) n).tagName.equalsIgnoreCase("cfquery")) {
                return true;
            }
        }
        return false;
    }

    /** #e# in a cfquery body: a variable's single quotes are doubled; preserveSingleQuotes(v) is v as it is. */
    private static ExprNode sqlText(ExprNode e) {
        if (e instanceof ASTruntimeCall) {
            ASTruntimeCall c = (ASTruntimeCall) e;
            // preserveSingleQuotes(v) with one argument, called by its plain name, is replaced by
            // v itself so nothing is escaped; other calls are left as they are.
            if (c.hasSimpleReference() && c.getFunctionName().equalsIgnoreCase("preservesinglequotes") && c.arguments.jjtGetNumChildren() == 1) {
                return (ExprNode) c.arguments.jjtGetChild(0);
            }
        } else if (e instanceof VariableReference) {
            // Only a variable reference gets its single quotes doubled; literals and operators are
            // untouched.
            e.escapeSingleQuotes = true;
        }
        return e;
    }

    private void skipWhitespaceText() {
        // Whitespace between cftry sections or cfswitch cases is dropped so it doesn't stop the
        // loop that looks for the next section.
        while (getToken(1).kind == PCDATA && ASTpcdata.isWhitespace(getToken(1).image)) {
            next();
        }
    }

    /** The attributes of a tag up to its end; true if it ended with "/>". */
    private boolean attributes(Map<String, ExprNode> attrs) {
        return attributes(attrs, null);
    }

    /** The attributes of a tag; a #function ...# value goes into functions when that is given. */
    private boolean attributes(Map<String, ExprNode> attrs, Map<String, Node> functions) {
        // The attribute list is lexed in tag mode whatever came before.
        setMode(M_TAG);
        for (;;) {
            Token t = getToken(1);
            if (t.kind == TAG_END || t.kind == TAG_EMPTY_END) {
                next();
                // Text mode resumes after > or />, and the result tells which one ended the tag.
                setMode(M_TEXT);
                return t.kind == TAG_EMPTY_END;
            }
            if (t.kind != IDENTIFIER) {
                throw new ParseException(t);
            }
            next();
            ExprNode value;
            // A name without "=" is a bare attribute whose value is the empty string, as in <cftag
            // flag>.
            if (getToken(1).kind == ASSIGN) {
                next();
                if (functions != null && isFunctionValue()) {
                    // With a functions map given, a #function...# value goes there and not into
                    // attrs.
                    functions.put(t.image, functionValue());
                    continue;
                }
                value = attributeValue();
            } else {
                value = literal("", t);
            }
            // attrs keeps names as written; a repeated name replaces the earlier value and keeps
            // its first position.
            attrs.put(t.image, value);
        }
    }

    /** "#function ...#" or "#(x) => ...#" as an attribute value. */
    private boolean isFunctionValue() {
        // Only looks ahead: every pushMode and popMode relexes, so the tokens peeked here are
        // lexed again later.
        if (getToken(1).kind != STRING_START) {
            return false;
        }
        pushMode(M_STRING, getToken(1).image.charAt(0));
        // In string mode, token 2 is what follows the opening quote; a # there opens an
        // expression.
        boolean hash = getToken(2).kind == HASH;
        popMode();
        if (!hash) {
            return false;
        }
        pushMode(M_SCRIPT, (char) 0);
        // the quote, the # and what follows, lexed as script
        int k = getToken(3).kind;
        // Re-lexed as script, token 1 is the quote, 2 the # and 3 the first script token:
        // function, a "(" that starts a lambda, or a name followed by =>.
        boolean function = k == FUNCTION || (k == LPAREN && isLambdaAt(3)) || (k == IDENTIFIER && getToken(4).kind == ARROW);
        popMode();
        return function;
    }

    private Node functionValue() {
        // Consumes the quote, then in string mode the #, then reads the function in script mode;
        // the closing # is read before leaving script mode.
        Token q = next();
        char quote = q.image.charAt(0);
        pushMode(M_STRING, quote);
        Token h = next();
        pushMode(M_SCRIPT, (char) 0);
        Node fn = expr();
        closeHash(h);
        popMode();
        // Back in string mode the closing quote must follow the #, so any text after the function
        // inside the quotes is an error.
        if (getToken(1).kind != STRING_END) {
            throw new ParseException(getToken(1));
        }
        next();
        popMode();
        return fn;
    }

    private ExprNode attributeValue() {
        Token t = getToken(1);
        // A value is a quoted string, a bare #expr#, or a bare word, which becomes a string
        // literal: name=foo is "foo".
        if (t.kind == STRING_START) {
            return string();
        }
        if (t.kind == HASH) {
            next();
            return hashed(t);
        }
        if (t.kind == IDENTIFIER) {
            next();
            return literal(t.image, t);
        }
        throw new ParseException(t);
    }

    private static ExprNode attr(Map<String, ExprNode> attrs, String name) {
        // Matches names without case and returns the first match in insertion order, or null when
        // the attribute is absent.
        for (Map.Entry<String, ExprNode> e : attrs.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    private void expectTagEnd() {
        Token t = getToken(1);
        // Either > or /> closes the tag; text mode resumes afterwards.
        if (t.kind != TAG_END && t.kind != TAG_EMPTY_END) {
            throw new ParseException(t);
        }
        next();
        setMode(M_TEXT);
    }

    /** </name> of a built-in tag. */
    private void endTag(int kind) {
        // Reads "</" and the name in text mode, then switches to tag mode for the closing > or />.
        expect(END_TAG);
        expect(kind);
        setMode(M_TAG);
        expectTagEnd();
    }

    private void startTag() {
        // Consumes the "<"; the name token stays next so each branch can take it.
        next();
        Token name = getToken(1);
        switch (name.kind) {
        case CFSET: {
            next();
            // Everything up to the tag end is one statement, an assignment or expression read in
            // tag-expression mode.
            setMode(M_TAGEXPR);
            StatementNode s = simpleStatement();
            expectTagEnd();
            pushNode(s);
            break;
        }
        case CFIF:
            // ifTag stops in front of </cfif>, read here; the chain of cfelseif and cfelse is
            // inside the node it returns.
            pushNode(ifTag());
            endTag(CFIF);
            break;
        case CFLOOP:
            loopTag();
            break;
        case CFTRY:
            tryTag();
            break;
        case CFSWITCH:
            switchTag();
            break;
        case CFFUNCTION:
            functionTag();
            break;
        case CFARGUMENT:
            argumentTag();
            break;
        case CFRETURN: {
            ASTreturnStatement r = new ASTreturnStatement(JJTRETURNSTATEMENT);
            r.setParser(this);
            r.setStartToken(next());
            setMode(M_TAGEXPR);
            Token t = getToken(1);
            // cfreturn with nothing before the tag end returns the empty string.
            r.setNamedAttribute("RVAL", (t.kind == TAG_END || t.kind == TAG_EMPTY_END) ? literal("", t) : expr());
            expectTagEnd();
            pushNode(r);
            break;
        }
        case CFBREAK:
        case CFCONTINUE:
        case CFRETHROW: {
            StatementNode s = name.kind == CFBREAK ? new ASTcfbreak(JJTCFBREAK) : name.kind == CFRETHROW ? new ASTcfrethrow(JJTCFRETHROW)
                    : new StatementNode(JJTCFCONTINUE);
            s.setParser(this);
            s.setStartToken(next());
            // These three tags take no attributes: only > or /> may follow the name.
            setMode(M_TAG);
            expectTagEnd();
            pushNode(s);
            break;
        }
        case CFSCRIPT:
            scriptTag();
            break;
        case CFCASE:
        case CFDEFAULTCASE:
            // Reaching these here means they appear outside the tag that reads them, so the error
            // names that parent tag.
            throw new InvalidTagNestingException(name, "CFSWITCH");
        case CFELSE:
        case CFELSEIF:
            throw new InvalidTagNestingException(name, "CFIF");
        case CFCATCH:
        case CFFINALLY:
            throw new InvalidTagNestingException(name, "CFTRY");
        default:
            genericTag();
            break;
        }
    }

    private void genericTag() {
        Token name = next();
        // cfimport builds a node of its own and registers its prefix.
        if (name.image.equalsIgnoreCase("cfimport")) {
            importTag(name);
            return;
        }
        ASTcftag tag = new ASTcftag(JJTCFTAG);
        tag.setParser(this);
        tag.setStartToken(name);
        tag.tagName = name.image;
        // For an imported prefix:name tag the prefix is the part before the colon.
        if (name.image.indexOf(':') > 0) {
            tag.prefix = name.image.substring(0, name.image.indexOf(':'));
        }
        Map<String, ExprNode> attrs = new LinkedHashMap<String, ExprNode>();
        boolean empty = attributes(attrs);
        for (Map.Entry<String, ExprNode> e : attrs.entrySet()) {
            tag.putAttrNode(e.getKey(), e.getValue());
        }
        // A self-closing tag has no body; a non-empty cfoutput or cfquery turns output on.
        if (empty) {
            tag.setEmpty();
        } else if (name.image.equalsIgnoreCase("cfoutput") || name.image.equalsIgnoreCase("cfquery")) {
            outputDepth++;
            openOutputs.add(tag);
            // Look-ahead lexed before the depth rose would read # as text, so it is lexed again.
            relex();
        }
        if (name.image.equalsIgnoreCase("cfcomponent")) {
            setModuleAttribute(CF_COMPONENT);
        } else if (name.image.equalsIgnoreCase("cfinterface")) {
            setModuleAttribute(CF_INTERFACE);
        }
        // The tag is pushed with no children; its body follows it on the stack until its end tag
        // is matched in genericEndTag.
        pushNode(tag);
    }

    /** cfimport prefix="p" taglib="folder": the tags p:name that follow are read as tags. */
    private void importTag(Token name) {
        ASTcfimport tag = new ASTcfimport(JJTCFTAG);
        tag.setParser(this);
        tag.setStartToken(name);
        tag.tagName = name.image;
        Map<String, ExprNode> attrs = new LinkedHashMap<String, ExprNode>();
        attributes(attrs);
        for (Map.Entry<String, ExprNode> e : attrs.entrySet()) {
            tag.putAttrNode(e.getKey(), e.getValue());
        }
        ExprNode prefix = attr(attrs, "prefix");
        if (prefix != null) {
            // The prefix is taken as a constant string; its lower-case form is what isTagStart and
            // lexText compare against.
            String p = EvaluateEngine._String(prefix);
            tag.namespace = p + ":";
            importPrefixes.add(p.toLowerCase());
            // Look-ahead is lexed again so tags with the new prefix that follow are seen as tags.
            relex();
        }
        pushNode(tag);
    }

    private void genericEndTag() {
        // Consumes "</" and the name; only > may close an end tag, not />.
        next();
        Token name = next();
        setMode(M_TAG);
        Token t = getToken(1);
        if (t.kind != TAG_END) {
            throw new ParseException(t);
        }
        next();
        matchEndToStartTag(name, ASTcftag.class);
        // After matchEndToStartTag the matched tag is the top node, which is read here.
        TagNode tag = (TagNode) peekNode(0);
        tag.hasEndTag = true;
        // Closing an output tag turns output off one level; other tags leave the depth alone.
        if (openOutputs.remove(tag)) {
            outputDepth--;
        }
        setMode(M_TEXT);
    }

    /** cfif or cfelseif with its body and what follows it, up to the </cfif>. */
    private ASTcfscriptStatement ifTag() {
        ASTcfscriptStatement s = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT);
        // Type 2 is the type ifStatement gives a script if; the cfif form builds the same node.
        s.setStatementType(2);
        jjtreeOpenNodeScope(s);
        Token name = next();
        setMode(M_TAGEXPR);
        s.setNamedAttribute("PREDICATE", expression());
        expectTagEnd();
        int mark = beginBody();
        // The body stops at <cfelseif>, <cfelse> or </cfif>; the name token is the one errors
        // report for a missing end.
        content(new int[] {CFELSEIF, CFELSE}, CFIF, name);
        setChildren(s, endBody(mark));
        // cfelseif recurses, so <cfif a>..<cfelseif b>..<cfelse>..</cfif> becomes if a ELSE (if b
        // ELSE block); only the outermost caller reads the </cfif>.
        if (getToken(1).kind == START_TAG && getToken(2).kind == CFELSEIF) {
            next();
            s.setNamedAttribute("ELSE", ifTag());
        } else if (getToken(1).kind == START_TAG && getToken(2).kind == CFELSE) {
            next();
            ASTcfscriptStatement b = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT);
            b.setStatementType(20);
            jjtreeOpenNodeScope(b);
            // Consumes the cfelse name; type 20 is the one block() gives a { } block.
            next();
            setMode(M_TAG);
            expectTagEnd();
            mark = beginBody();
            // The else body stops only at </cfif>; a later cfelse or cfelseif there reaches
            // startTag and is reported as misplaced.
            content(new int[0], CFIF, name);
            List<Node> body = endBody(mark);
            setChildren(b, body);
            // An empty else branch gets an empty array rather than null children.
            if (b.children == null) {
                b.children = new Node[0];
            }
            jjtreeCloseNodeScope(b);
            s.setNamedAttribute("ELSE", b);
        }
        jjtreeCloseNodeScope(s);
        return s;
    }

    private void loopTag() {
        ASTcfloop loop = new ASTcfloop(JJTCFLOOP);
        jjtreeOpenNodeScope(loop);
        Token name = next();
        loop.tagName = name.image;
        Map<String, ExprNode> attrs = new LinkedHashMap<String, ExprNode>();
        boolean empty = attributes(attrs);
        for (Map.Entry<String, ExprNode> e : attrs.entrySet()) {
            loop.putAttrNode(e.getKey(), e.getValue());
        }
        // A self-closing <cfloop/> has no body and no end tag is read.
        if (!empty) {
            int mark = beginBody();
            content(new int[0], CFLOOP, name);
            setChildren(loop, endBody(mark));
            endTag(CFLOOP);
        }
        // Set whether or not a body was read.
        loop.hasEndTag = true;
        jjtreeCloseNodeScope(loop);
        pushNode(loop);
    }

    private void tryTag() {
        ASTcftry tr = new ASTcftry(JJTCFTRY);
        jjtreeOpenNodeScope(tr);
        Token name = next();
        // cftry's own attributes are read and dropped.
        attributes(new LinkedHashMap<String, ExprNode>());
        int mark = beginBody();
        // The try body stops at the first cfcatch or cffinally start tag or at </cftry>.
        content(new int[] {CFCATCH, CFFINALLY}, CFTRY, name);
        setChildren(tr, endBody(mark));
        for (;;) {
            skipWhitespaceText();
            // Sections repeat until something other than a cfcatch or cffinally start tag follows
            // the skipped whitespace.
            if (getToken(1).kind != START_TAG || (getToken(2).kind != CFCATCH && getToken(2).kind != CFFINALLY)) {
                break;
            }
            next();
            int kind = getToken(1).kind;
            StatementNode block = kind == CFCATCH ? new ASTcfcatch(JJTCFCATCH) : new ASTcffinally(JJTCFFINALLY);
            jjtreeOpenNodeScope(block);
            Token bt = next();
            Map<String, ExprNode> attrs = new LinkedHashMap<String, ExprNode>();
            attributes(attrs);
            mark = beginBody();
            content(new int[0], kind, bt);
            setChildren(block, endBody(mark));
            endTag(kind);
            jjtreeCloseNodeScope(block);
            // Catch and finally blocks point to the try as parent but are kept in catchBlocks and
            // finallyStmt, not among its children.
            block.jjtSetParent(tr);
            if (block instanceof ASTcfcatch) {
                // A catch type is taken as a constant string; without one the field keeps the
                // value ASTcfcatch starts with.
                ExprNode type = attr(attrs, "type");
                if (type != null) {
                    ((ASTcfcatch) block).type = EvaluateEngine._String(type);
                }
                tr.catchBlocks.add(block);
            } else {
                // A second cffinally replaces the first.
                tr.finallyStmt = (ASTcffinally) block;
            }
        }
        // After the sections only </cftry> may follow, so any other content reports the cftry with
        // the token found.
        if (getToken(1).kind != END_TAG || getToken(2).kind != CFTRY) {
            throw new InvalidEndTagNestingConfigurationException(name, getToken(2));
        }
        endTag(CFTRY);
        jjtreeCloseNodeScope(tr);
        pushNode(tr);
    }

    private void switchTag() {
        ASTcfswitch sw = new ASTcfswitch(JJTCFSWITCH);
        jjtreeOpenNodeScope(sw);
        Token name = next();
        sw.tagName = name.image;
        Map<String, ExprNode> attrs = new LinkedHashMap<String, ExprNode>();
        attributes(attrs);
        for (Map.Entry<String, ExprNode> e : attrs.entrySet()) {
            // Attribute names are stored upper-cased, so expression="#x#" lands under EXPRESSION,
            // the key switchStatement uses.
            sw.putAttrNode(e.getKey().toUpperCase(), e.getValue());
        }
        List<Node> cases = new ArrayList<Node>();
        for (;;) {
            skipWhitespaceText();
            Token t = getToken(1);
            int kind = getToken(2).kind;
            if (t.kind == END_TAG && kind == CFSWITCH) {
                break;
            }
            // Between cases only whitespace text may appear; a text or other tag is reported,
            // naming the tag when there is one.
            if (t.kind != START_TAG || (kind != CFCASE && kind != CFDEFAULTCASE)) {
                throw new InvalidTagNestingException(t.kind == START_TAG || t.kind == END_TAG ? getToken(2) : t, "CFCASE");
            }
            next();
            ASTcfcase c = new ASTcfcase(JJTCFCASE);
            jjtreeOpenNodeScope(c);
            Token ct = next();
            c.tagName = ct.image;
            attrs = new LinkedHashMap<String, ExprNode>();
            boolean empty = attributes(attrs);
            for (Map.Entry<String, ExprNode> e : attrs.entrySet()) {
                c.putAttrNode(e.getKey().toUpperCase(), e.getValue());
            }
            if (!empty) {
                int mark = beginBody();
                // A case body stops at the end tag of its own kind, </cfcase> or </cfdefaultcase>.
                content(new int[0], kind, ct);
                setChildren(c, endBody(mark));
                endTag(kind);
            }
            jjtreeCloseNodeScope(c);
            cases.add(c);
        }
        // The cases become the switch's children in source order.
        setChildren(sw, cases);
        endTag(CFSWITCH);
        jjtreeCloseNodeScope(sw);
        pushNode(sw);
    }

    private Token nameToken(String name, Token at) {
        // A made-up identifier with the given text, placed where at is so errors point into the
        // source.
        Token t = Token.newToken(IDENTIFIER);
        t.image = name;
        t.beginLine = t.endLine = at.beginLine;
        t.beginColumn = at.beginColumn;
        t.endColumn = at.endColumn;
        return t;
    }

    private void functionTag() {
        ASTcffunction fn = new ASTcffunction(JJTCFFUNCTION);
        jjtreeOpenNodeScope(fn);
        Token name = next();
        Map<String, ExprNode> attrs = new LinkedHashMap<String, ExprNode>();
        attributes(attrs);
        ExprNode fname = attr(attrs, "name");
        // A cffunction without a name attribute is an error at its name token.
        if (fname == null) {
            throw new MissingNameException(name);
        }
        fn.functionName = nameToken(EvaluateEngine._String(fname), name);
        ASTexprlist list = new ASTexprlist(JJTEXPRLIST);
        list.setParser(this);
        list.setStartToken(name);
        int i = 0;
        // Every attribute, name included, goes into the list in the order written.
        for (Map.Entry<String, ExprNode> e : attrs.entrySet()) {
            createRuntimeASTTagAttribute(list, e.getKey(), e.getValue(), i++);
        }
        // The parameter definition exists before the body is read, so cfargument tags in the body
        // add to it through the function stack.
        ASTparameterDefinition pd = parameterDefinition(fn, name);
        functions.push(fn);
        // output="true": the body reads #expr# as a cfoutput body does
        ExprNode output = attr(attrs, "output");
        // Only a literal output value counts; output="#x#" is an expression and leaves output off.
        boolean outputs = output instanceof ASTliteral && coldfusion.runtime.Cast._boolean(EvaluateEngine._String(output));
        if (outputs) {
            outputDepth++;
            relex();
        }
        int mark = beginBody();
        // The body is read with this function on top of the stack, so cfargument and var go to it.
        content(new int[0], CFFUNCTION, name);
        List<Node> body = endBody(mark);
        if (outputs) {
            outputDepth--;
        }
        functions.pop();
        // The parameter definition is always the function's first child, ahead of the body
        // statements.
        body.add(0, pd);
        setChildren(fn, body);
        endTag(CFFUNCTION);
        fn.setAttrList("cffunction", list);
        attributeList(list, fn);
        jjtreeCloseNodeScope(fn);
        pushNode(fn);
    }

    /** The attributes that CFMLParserBase's helpers put into a list, tied to the list and the list to its owner. */
    private void attributeList(ASTexprlist list, Node owner) {
        // Ties the list to its owner and each attribute to the list; an attribute without a start
        // token takes the list's.
        list.jjtSetParent(owner);
        for (int i = 0; i < list.jjtGetNumChildren(); i++) {
            Node attr = list.children[i];
            attr.jjtSetParent(list);
            attr.setParser(this);
            if (attr.getStartToken() == null) {
                attr.setStartToken(list.getStartToken());
            }
        }
    }

    private void argumentLists(ASTparameterDefinition pd) {
        for (int j = 0; j < pd.jjtGetNumChildren(); j++) {
            // Each child is an argument whose start token becomes the parameter definition's.
            ASTcfargument arg = (ASTcfargument) pd.children[j];
            arg.setParser(this);
            arg.setStartToken(pd.getStartToken());
            attributeList(arg.attrList, arg);
        }
    }

    private ASTparameterDefinition parameterDefinition(ASTfunctionDefinition fn, Token at) {
        ASTparameterDefinition pd = new ASTparameterDefinition(JJTPARAMETERDEFINITION);
        pd.setParser(this);
        pd.setStartToken(at);
        fn.setParameterdefinition(pd);
        return pd;
    }

    private void argumentTag() {
        Token name = next();
        Map<String, ExprNode> attrs = new LinkedHashMap<String, ExprNode>();
        Map<String, Node> functionValues = new LinkedHashMap<String, Node>();
        // Function-valued defaults are kept apart because they are nodes, not expressions.
        attributes(attrs, functionValues);
        ASTexprlist list = new ASTexprlist(JJTEXPRLIST);
        list.setParser(this);
        list.setStartToken(name);
        int i = 0;
        for (Map.Entry<String, ExprNode> e : attrs.entrySet()) {
            createRuntimeASTTagAttribute(list, e.getKey(), e.getValue(), i++);
        }
        // They follow the ordinary attributes, with positions going on from i.
        for (Map.Entry<String, Node> e : functionValues.entrySet()) {
            // default="#function ...#": the function the argument defaults to
            ASTtagAttribute f = new ASTtagAttribute(JJTTAGATTRIBUTE);
            f.setParser(this);
            f.setName(nameToken(e.getKey(), name));
            f.setRuntimeValue(e.getValue());
            list.jjtAddChild(f, i++);
        }
        if (attr(attrs, "name") == null) {
            throw new MissingNameException(name);
        }
        ASTcfargument arg = new ASTcfargument(JJTCFARGUMENT);
        arg.setParser(this);
        arg.setStartToken(name);
        arg.setAttrList(list);
        attributeList(list, arg);
        // The argument goes to the innermost function's parameter definition and is not pushed, so
        // it adds no statement to the body.
        ASTparameterDefinition pd = functions.peek().getParameterdefinition();
        pd.jjtAddChild(arg, pd.jjtGetNumChildren());
        arg.registerArgument(pd);
    }

    private void scriptTag() {
        ASTcfscript script = new ASTcfscript(JJTBLOCK);
        jjtreeOpenNodeScope(script);
        Token name = next();
        // The > after cfscript is read in tag mode, then script mode begins.
        setMode(M_TAG);
        expect(TAG_END);
        setMode(M_SCRIPT);
        int mark = beginBody();
        // Statements until </cfscript>; the end of text before it reports the cfscript tag as
        // unmatched.
        while (!(getToken(1).kind == END_TAG && getToken(2).kind == CFSCRIPT)) {
            if (getToken(1).kind == EOF) {
                throw new UnmatchedStartTagException(name);
            }
            statement();
        }
        setChildren(script, endBody(mark));
        // Consumes the "</" and cfscript tokens lexExpr made; the > is then read in tag mode.
        next();
        next();
        setMode(M_TAG);
        expectTagEnd();
        jjtreeCloseNodeScope(script);
        pushNode(script);
    }

    // ------------------------------------------------------------------
    // cfscript
    // ------------------------------------------------------------------

    private ASTcfscriptStatement stmt(Token start, int type) {
        // A script statement node of the given type, with parser and start token set.
        ASTcfscriptStatement s = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT);
        s.setStatementType(type);
        s.setParser(this);
        s.setStartToken(start);
        return s;
    }

    private void endStatement() {
        // The ";" is optional before }, the end of text or an end tag such as </cfscript>, none of
        // which is consumed here: x = 1 } is accepted.
        Token t = getToken(1);
        if (t.kind == SEMICOLON) {
            next();
        } else if (t.kind != RBRACE && t.kind != EOF && t.kind != END_TAG) {
            throw new ParseException(t);
        }
    }

    /** One script statement; pushes its node, or nothing for an empty one. */
    private void statement() {
        Token t = getToken(1);
        Token t2 = getToken(2);
        // A lone ";" is an empty statement and pushes nothing.
        if (t.kind == SEMICOLON) {
            next();
            return;
        }
        // "{" opens a block unless it starts a destructuring assignment such as {a, b} = s.
        if (t.kind == LBRACE && !isDestructuring(1)) {
            pushNode(block());
            return;
        }
        // function followed by a name declares a function; an anonymous function expression falls
        // through to simpleStatement.
        if (t.kind == FUNCTION && t2.kind == IDENTIFIER) {
            functionDeclaration();
            return;
        }
        if (t.kind == IDENTIFIER) {
            String w = t.image.toLowerCase();
            // Keywords only count when followed by the token they need, so a variable named for or
            // if still works in for = 1.
            if (t2.kind == LPAREN && w.equals("if")) {
                pushNode(ifStatement());
                return;
            }
            if (t2.kind == LPAREN && w.equals("for")) {
                pushNode(forStatement());
                return;
            }
            if (t2.kind == LPAREN && w.equals("while")) {
                // while (test) body, type 6; the test is an expression, the body a block or single
                // statement.
                ASTcfscriptStatement s = stmt(next(), 6);
                expect(LPAREN);
                s.setNamedAttribute("TEST", expression());
                expect(RPAREN);
                setChildren(s, body());
                pushNode(s);
                return;
            }
            // do requires a { body, then while (test); type 7.
            if (t2.kind == LBRACE && w.equals("do")) {
                ASTcfscriptStatement s = stmt(next(), 7);
                setChildren(s, body());
                if (!isWord(getToken(1), "while")) {
                    throw new ParseException(getToken(1));
                }
                next();
                expect(LPAREN);
                s.setNamedAttribute("TEST", expression());
                expect(RPAREN);
                endStatement();
                pushNode(s);
                return;
            }
            if (t2.kind == LPAREN && w.equals("switch")) {
                pushNode(switchStatement());
                return;
            }
            if (t2.kind == LBRACE && w.equals("try")) {
                pushNode(tryStatement());
                return;
            }
            // return, break, continue or rethrow directly followed by ";" or "}" has no operand.
            boolean ends = t2.kind == SEMICOLON || t2.kind == RBRACE;
            if (w.equals("return")) {
                ASTreturnStatement r = new ASTreturnStatement(JJTRETURNSTATEMENT);
                r.setParser(this);
                r.setStartToken(next());
                if (ends) {
                    ASTliteral none = new ASTliteral(JJTLITERAL);
                    // A bare return yields a literal holding null, of type Object.
                    none.tokens.add(null);
                    none.setType(Object.class);
                    none.setStartToken(t);
                    r.setNamedAttribute("RVAL", none);
                } else {
                    r.setNamedAttribute("RVAL", expr());
                }
                endStatement();
                pushNode(r);
                return;
            }
            // break, continue and rethrow are statements only when standing alone; break = 1 is
            // still an assignment.
            if (ends && (w.equals("break") || w.equals("continue") || w.equals("rethrow"))) {
                StatementNode s = w.equals("break") ? new ASTcfbreak(JJTCFBREAK) : w.equals("rethrow") ? new ASTcfrethrow(JJTCFRETHROW)
                        : new StatementNode(JJTCFCONTINUE);
                s.setParser(this);
                s.setStartToken(next());
                endStatement();
                pushNode(s);
                return;
            }
            // Checked before static, final, functions and properties, so a tag name used as a
            // statement is always read as a tag.
            if (isScriptFormTag()) {
                scriptFormTag();
                return;
            }
            // static { ... } or static name = value is recognised only in a component body.
            if (w.equals("static") && inComponent && (t2.kind == LBRACE || (t2.kind == IDENTIFIER && getToken(3).kind == ASSIGN))) {
                staticStatement(t2.kind == LBRACE);
                return;
            }
            // final name = ... or final [a] = ..., but not a final function, which isFunction
            // sends to functionDeclaration.
            if (w.equals("final") && (t2.kind == IDENTIFIER && !isFunction() || (t2.kind == LBRACKET || t2.kind == LBRACE) && isDestructuring(2))) {
                finalDeclaration();
                return;
            }
            if (isFunction()) {
                functionDeclaration();
                return;
            }
            if (inComponent && isProperty()) {
                property();
                return;
            }
        }
        // Everything else is an assignment or expression statement.
        StatementNode s = simpleStatement();
        endStatement();
        pushNode(s);
    }

    /**
     * A tag written as a script statement: cfname(attr=value, ...), writeLog(...) and the like, or one of the
     * tags CFMLParserBase knows written name attr=value ...; or name value; (include "x.cfm"; abort;).
     */
    private boolean isScriptFormTag() {
        String w = getToken(1).image.toLowerCase();
        int k = getToken(2).kind;
        if (k == LPAREN) {
            // The name( form is a tag for the mapped script functions and for any cf name with a
            // letter after cf: cfhttp(...), writeDump(...); cf1( is not.
            return SCRIPT_TAG_FUNCTIONS.containsKey(w) || (w.length() > 2 && w.startsWith("cf") && Character.isLetter(w.charAt(2)));
        }
        // The bare form is a tag only for tags the base class recognises, and only when ;, a
        // string, a word, { or } follows, so include = 1 stays an assignment.
        return (isSupportedTag() || isParamTag() || isFlushTag() || isLogoutTag() || isSettingTag())
                && (k == SEMICOLON || k == STRING_START || k == IDENTIFIER || k == LBRACE || k == RBRACE);
    }

    /** The tag of a script statement (isScriptFormTag), with its attributes and its { body }. */
    private void scriptFormTag() {
        Token name = next();
        String w = name.image.toLowerCase();
        ASTcftag tag = new ASTcftag(JJTCFTAG);
        tag.setParser(this);
        tag.setStartToken(name);
        // The tag name is lower case: the mapped tag, else the name itself when it starts with cf,
        // else cf and the name: include becomes cfinclude.
        tag.tagName = SCRIPT_TAG_FUNCTIONS.containsKey(w) ? SCRIPT_TAG_FUNCTIONS.get(w) : w.startsWith("cf") ? w : "cf" + w;
        tag.calledFromScript = true;
        String primary = PRIMARY_ATTRIBUTES.get(tag.tagName);
        // Call form: attributes separated by commas up to ")".
        if (getToken(1).kind == LPAREN) {
            next();
            while (getToken(1).kind != RPAREN) {
                scriptTagAttribute(tag, primary);
                if (getToken(1).kind != COMMA) {
                    break;
                }
                next();
            }
            expect(RPAREN);
        } else {
            // Bare form: attributes up to ;, {, }, the end of text or an end tag.
            for (int k = getToken(1).kind; k != SEMICOLON && k != LBRACE && k != RBRACE && k != EOF && k != END_TAG; k = getToken(1).kind) {
                scriptTagAttribute(tag, primary);
            }
        }
        // A { body } gives the tag children and marks it as having an end tag; otherwise the
        // statement must end.
        if (getToken(1).kind == LBRACE) {
            next();
            setChildren(tag, blockBody());
            tag.hasEndTag = true;
        } else {
            endStatement();
        }
        pushNode(tag);
    }

    private void scriptTagAttribute(ASTcftag tag, String primary) {
        Token t = getToken(1);
        // name=value or name: value is a named attribute; name:: is left alone because two colons
        // begin a static access.
        if (t.kind == IDENTIFIER && (getToken(2).kind == ASSIGN || (getToken(2).kind == COLON && getToken(3).kind != COLON))) {
            next();
            next();
            tag.putAttrNode(t.image, expression());
        } else if (primary != null && tag.getAttrNode(primary) == null) {
            // The first unnamed value goes to the tag's primary attribute: include "x.cfm" sets
            // template. A second unnamed value, or one for a tag without a primary attribute, is
            // an error.
            tag.putAttrNode(primary, expression());
        } else {
            throw new ParseException(t);
        }
    }

    /** static { statements } or static name = value; in a component: run once, in its static block. */
    private void staticStatement(boolean block) {
        // Consumes static; staticContext makes variable() mark unscoped names static, and is put
        // back afterwards so nesting keeps the outer value.
        next();
        boolean outer = staticContext;
        staticContext = true;
        StatementNode s;
        if (block) {
            s = block();
        } else {
            s = simpleStatement();
            endStatement();
        }
        staticContext = outer;
        s.staticNode = true;
        pushNode(s);
    }

    /**
     * final var name = value, final name = value, final scope.name = value, final [a, b] = value: the variable is marked final
     * (the translator puts it into the context's final variables).
     */
    private void finalDeclaration() {
        next();
        StatementNode s = simpleStatement();
        // Inside a function var gives a variable definition, which is marked itself.
        if (s instanceof ASTvariableDefinition) {
            addFinalMarker(s);
        } else if (s instanceof ASTcfscriptStatement && ((ASTcfscriptStatement) s).getStatementType() == 3) {
            // An assignment (type 3) has its left side marked, which is what var becomes outside a
            // function.
            addFinalMarker(s.getNamedAttribute("LVAL"));
        } else {
            throw new ParseException(s.getStartToken());
        }
        endStatement();
        pushNode(s);
    }

    /** The statements of a { block } or one statement, as the body of an if or a loop. */
    private List<Node> body() {
        // With braces the block's statements are the body; without, the one statement is gathered
        // through its own floor and returned as a list.
        if (getToken(1).kind == LBRACE) {
            next();
            List<Node> b = blockBody();
            return b;
        }
        int mark = beginBody();
        statement();
        return endBody(mark);
    }

    private List<Node> blockBody() {
        // Called with "{" consumed; it consumes the "}". The end of text or an end tag inside a
        // block is an error.
        int mark = beginBody();
        while (getToken(1).kind != RBRACE) {
            if (getToken(1).kind == EOF || getToken(1).kind == END_TAG) {
                throw new ParseException(getToken(1));
            }
            statement();
        }
        next();
        return endBody(mark);
    }

    private ASTcfscriptStatement block() {
        ASTcfscriptStatement b = stmt(next(), 20);
        setChildren(b, blockBody());
        // An empty block gets an empty array rather than null children.
        if (b.children == null) {
            b.children = new Node[0];
        }
        return b;
    }

    private ASTcfscriptStatement ifStatement() {
        ASTcfscriptStatement s = stmt(next(), 2);
        expect(LPAREN);
        s.setNamedAttribute("PREDICATE", expression());
        expect(RPAREN);
        setChildren(s, body());
        if (isWord(getToken(1), "else")) {
            Token e = next();
            // else if ( chains another if as ELSE; since each body is read first, an else binds to
            // the nearest if.
            if (isWord(getToken(1), "if") && getToken(2).kind == LPAREN) {
                s.setNamedAttribute("ELSE", ifStatement());
            } else {
                ASTcfscriptStatement b = stmt(e, 20);
                setChildren(b, body());
                if (b.children == null) {
                    b.children = new Node[0];
                }
                s.setNamedAttribute("ELSE", b);
            }
        }
        return s;
    }

    private ASTcfscriptStatement forStatement() {
        Token f = next();
        expect(LPAREN);
        // Looks past an optional var to tell for (x in c) from the three-part form.
        boolean isVar = isWord(getToken(1), "var");
        int k = isVar ? 2 : 1;
        if (getToken(k).kind == IDENTIFIER && isWord(getToken(k + 1), "in")) {
            ASTcfscriptStatement s = stmt(f, 10);
            if (isVar) {
                next();
            }
            Token name = next();
            ASTsimpleVariableReference ref = variable(name);
            ref.lval = true;
            Node itr = ref;
            // var declares the loop variable only inside a function; at page level it is a plain
            // reference.
            if (isVar && !functions.isEmpty()) {
                ASTvariableDefinition def = variableDefinition(name);
                def.jjtAddChild(ref, 0);
                ref.jjtSetParent(def);
                itr = def;
            }
            // Consumes the in keyword.
            next();
            s.setNamedAttribute("ITERATOR", itr);
            s.setNamedAttribute("COLLECTION", expression());
            expect(RPAREN);
            setChildren(s, body());
            return s;
        }
        // Three-part form, type 5: INIT and FINAL are statements, TEST an expression, each
        // optional, but both ";" are required.
        ASTcfscriptStatement s = stmt(f, 5);
        if (getToken(1).kind != SEMICOLON) {
            s.setNamedAttribute("INIT", simpleStatement());
        }
        expect(SEMICOLON);
        if (getToken(1).kind != SEMICOLON) {
            s.setNamedAttribute("TEST", expression());
        }
        expect(SEMICOLON);
        if (getToken(1).kind != RPAREN) {
            s.setNamedAttribute("FINAL", simpleStatement());
        }
        expect(RPAREN);
        setChildren(s, body());
        return s;
    }

    private ASTcfswitch switchStatement() {
        ASTcfswitch sw = new ASTcfswitch(JJTCFSWITCH);
        sw.setParser(this);
        // switch statements share the cfswitch node, marked as not the tag form.
        sw.setStartToken(next());
        sw.isCFSWITCH = false;
        sw.tagName = "switch";
        expect(LPAREN);
        sw.putAttrNode("EXPRESSION", expression());
        expect(RPAREN);
        ASTcfscriptStatement b = stmt(expect(LBRACE), 20);
        int mark = beginBody();
        while (getToken(1).kind != RBRACE) {
            Token c = getToken(1);
            // case value: and default: push case nodes into the same body as the statements; cases
            // are markers inside one block, not containers.
            if (isWord(c, "case")) {
                ASTcfcase cs = scriptCase(next());
                cs.putAttrNode("VALUE", expression());
                expect(COLON);
                pushNode(cs);
            } else if (isWord(c, "default") && getToken(2).kind == COLON) {
                ASTcfcase cs = scriptCase(next());
                next();
                pushNode(cs);
            } else if (c.kind == EOF || c.kind == END_TAG) {
                throw new ParseException(c);
            } else {
                statement();
            }
        }
        // Consumes the "}"; an empty switch body gets an empty array.
        next();
        setChildren(b, endBody(mark));
        if (b.children == null) {
            b.children = new Node[0];
        }
        sw.jjtAddChild(b, 0);
        b.jjtSetParent(sw);
        return sw;
    }

    private ASTcfcase scriptCase(Token t) {
        ASTcfcase cs = new ASTcfcase(JJTCFCASE);
        cs.isCfcase = false;
        cs.tagName = t.image;
        cs.setParser(this);
        cs.setStartToken(t);
        return cs;
    }

    private ASTcftry tryStatement() {
        ASTcftry tr = new ASTcftry(JJTCFTRY);
        tr.setParser(this);
        tr.setStartToken(next());
        tr.isCFScript = true;
        // The try body block takes the "{" token as its start.
        ASTcfscriptStatement b = stmt(getToken(1), 20);
        expect(LBRACE);
        setChildren(b, blockBody());
        tr.jjtAddChild(b, 0);
        b.jjtSetParent(tr);
        while (isWord(getToken(1), "catch")) {
            ASTcfcatch c = new ASTcfcatch(JJTCFCATCH);
            c.setParser(this);
            c.setStartToken(next());
            expect(LPAREN);
            Token t = getToken(1);
            if (t.kind == STRING_START) {
                c.type = EvaluateEngine._String(string());
            } else {
                // An unquoted catch type may be dotted: catch (a.b.Err e) gives type a.b.Err.
                StringBuilder type = new StringBuilder(expect(IDENTIFIER).image);
                while (getToken(1).kind == DOT) {
                    next();
                    type.append('.').append(expect(IDENTIFIER).image);
                }
                c.type = type.toString();
            }
            // The catch variable name is required.
            c.varname = expect(IDENTIFIER).image;
            expect(RPAREN);
            expect(LBRACE);
            setChildren(c, blockBody());
            c.jjtSetParent(tr);
            tr.catchBlocks.add(c);
        }
        // At most one finally, after the catch clauses.
        if (isWord(getToken(1), "finally")) {
            ASTcffinally f = new ASTcffinally(JJTCFFINALLY);
            f.setParser(this);
            f.setStartToken(next());
            expect(LBRACE);
            setChildren(f, blockBody());
            f.jjtSetParent(tr);
            tr.finallyStmt = f;
        }
        return tr;
    }

    /** An assignment, a var declaration or an expression, without its ";". */
    private StatementNode simpleStatement() {
        Token first = getToken(1);
        // var followed by a name: a single declaration with an optional initial value.
        if (isWord(first, "var") && getToken(2).kind == IDENTIFIER) {
            next();
            Token name = next();
            ASTsimpleVariableReference ref = variable(name);
            Node rhs = null;
            if (getToken(1).kind == ASSIGN) {
                next();
                rhs = expr();
            }
            // Outside any function var declares nothing: var x; becomes a no-op and var x = 1 a
            // plain assignment.
            if (functions.isEmpty()) {
                if (rhs == null) {
                    StatementNode noop = new StatementNode(JJTNOOP);
                    noop.setParser(this);
                    noop.setStartToken(first);
                    return noop;
                }
                return assignment(name, ref, rhs);
            }
            // Inside a function the name is recorded as a local variable and the assignment, if
            // any, becomes the definition's child.
            ASTvariableDefinition def = variableDefinition(name);
            def.setStartToken(first);
            if (rhs != null) {
                ASTcfscriptStatement s = assignment(name, ref, rhs);
                def.jjtAddChild(s, 0);
                s.jjtSetParent(def);
            }
            return def;
        }
        // var [a, b] = value (in a function) or var {a, b} = value declares its names as var a, var b would
        boolean declares = isWord(first, "var") && (getToken(2).kind == LBRACE || getToken(2).kind == LBRACKET && !functions.isEmpty())
                && isDestructuring(2);
        // The var has been checked as part of a destructuring assignment, so it is dropped here
        // and only the flag is kept.
        if (declares) {
            next();
        }
        // Destructuring assignment, type 3 like any other; its names are declared only in a
        // function.
        if ((getToken(1).kind == LBRACKET || getToken(1).kind == LBRACE) && isDestructuring(1)) {
            ASTDestructring d = destructuring(declares && !functions.isEmpty());
            expect(ASSIGN);
            ASTcfscriptStatement s = stmt(first, 3);
            s.setStmtSubType(first);
            s.setNamedAttribute("LVAL", d);
            s.setNamedAttribute("RVAL", expr());
            return s;
        }
        // Remembered so the left side of a compound assignment can be read a second time.
        int p0 = pos;
        ExprNode lhs = expression();
        Token t = getToken(1);
        if (t.kind == ASSIGN) {
            next();
            return assignment(first, lhs, expr());
        }
        // Each compound assignment takes the id that the matching binary operator uses: += is 200
        // like +, &= is 202 like &; any other token gives -1.
        int op = t.kind == PLUS_ASSIGN ? 200 : t.kind == MINUS_ASSIGN ? 201 : t.kind == STAR_ASSIGN ? 204 : t.kind == SLASH_ASSIGN ? 205
                : t.kind == AMPERSAND_ASSIGN ? 202 : -1;
        if (op > 0) {
            // the operand is read again as a node of its own
            pos = p0;
            // The left side is read again as a separate node so the target and the operand are not
            // one node; then the operator token is consumed, the right side read and combined: x
            // += 2 becomes x = x + 2.
            pushNode(expression());
            next();
            ternary();
            binary(t, op, op == 202 ? String.class : Double.TYPE);
            return assignment(first, lhs, popNode());
        }
        // No assignment operator follows: an expression statement, type 4.
        ASTcfscriptStatement s = stmt(first, 4);
        s.setNamedAttribute("EXPR", lhs);
        return s;
    }

    /** [ or { (the token at from) whose matching bracket is followed by "=", with no statement inside. */
    private boolean isDestructuring(int from) {
        // Counts all three bracket kinds together; at the bracket that brings depth back to zero,
        // "=" must follow. [a, b] = arr is true, [1, 2]; is false, and { x = 1; } is false at the
        // ";".
        int depth = 0;
        for (int k = from;; k++) {
            int kind = getToken(k).kind;
            if (kind == LBRACKET || kind == LBRACE || kind == LPAREN) {
                depth++;
            } else if (kind == RBRACKET || kind == RBRACE || kind == RPAREN) {
                if (--depth == 0) {
                    return getToken(k + 1).kind == ASSIGN;
                }
            } else if (kind == SEMICOLON || kind == EOF || kind == END_TAG) {
                return false;
            }
        }
    }

    /**
     * [a, b = 1] or {a, key: b, c = 1, ...rest}: the names a destructuring assignment sets; declared, each is a
     * local variable of the function.
     */
    private ASTDestructring destructuring(boolean declared) {
        // Called with the "[" or "{" next; it consumes through the matching close.
        Token open = next();
        ASTDestructring d = new ASTDestructring(JJTLITERAL);
        d.setParser(this);
        d.setStartToken(open);
        d.struct = open.kind == LBRACE;
        d.declared = declared;
        int close = d.struct ? RBRACE : RBRACKET;
        while (getToken(1).kind != close) {
            // A struct pattern takes one ...rest name, stored upper-cased.
            if (d.struct && getToken(1).kind == SPREAD && d.rest == null) {
                next();
                Token rest = expect(IDENTIFIER);
                d.rest = rest.image.toUpperCase();
                if (declared) {
                    variableDefinition(rest);
                }
            } else {
                Token name = expect(IDENTIFIER);
                d.keys.add(name.image.toUpperCase());
                // key: name reads one key into another variable: {a: b} reads key A into B. Keys
                // and names are upper-cased.
                if (d.struct && getToken(1).kind == COLON) {
                    next();
                    name = expect(IDENTIFIER);
                }
                d.names.add(name.image.toUpperCase());
                if (declared) {
                    variableDefinition(name);
                }
                ExprNode dflt = null;
                // name = value gives a default; elements without one record null, so defaults
                // stays parallel to names.
                if (getToken(1).kind == ASSIGN) {
                    next();
                    dflt = expression();
                    dflt.jjtSetParent(d);
                }
                d.defaults.add(dflt);
            }
            if (getToken(1).kind != COMMA) {
                break;
            }
            next();
        }
        expect(close);
        return d;
    }

    private ASTvariableDefinition variableDefinition(Token name) {
        // Needs an enclosing function: the definition goes into the innermost function's local
        // variables, where a repeated name replaces the earlier entry.
        ASTvariableDefinition def = new ASTvariableDefinition(JJTVARIABLEDEFINITION);
        def.setParser(this);
        def.setStartToken(name);
        def.setVariableName(name);
        functions.peek().localVars.put(def.name, def);
        return def;
    }

    private ASTcfscriptStatement assignment(Token first, ExprNode lhs, Node rhs) {
        // The target must be a variable reference that is not a call, or else a literal or the 202
        // concatenation string() builds for an interpolated string.
        if (!(lhs instanceof VariableReference) || lhs instanceof ASTruntimeCall) {
            if (!(lhs.id == JJTLITERAL || lhs.id == 202)) {
                throw new ParseException(lhs.getStartToken() != null ? lhs.getStartToken() : first);
            }
        }
        if (lhs instanceof ASTsimpleVariableReference) {
            ((ASTsimpleVariableReference) lhs).lval = true;
        }
        // Walks the stem chain and marks each structure and array reference as used on the left,
        // so in a.b[1].c = x every stem is marked.
        for (Node n = lhs instanceof VariableReference ? ((VariableReference) lhs).getStem() : null; n != null; n = ((VariableReference) n)
                .getStem()) {
            if (n instanceof ASTstructureReference) {
                ((ASTstructureReference) n).isLHS = true;
            } else if (n instanceof ASTarrayReference) {
                ((ASTarrayReference) n).usedInLHS = true;
            }
        }
        ASTcfscriptStatement s = stmt(first, 3);
        s.setStmtSubType(first);
        s.setNamedAttribute("LVAL", lhs);
        s.setNamedAttribute("RVAL", rhs);
        return s;
    }

    private void functionDeclaration() {
        Token first = getToken(1);
        ASTcffunction fn = new ASTcffunction(JJTCFFUNCTION);
        jjtreeOpenNodeScope(fn);
        Token access = null;
        Token returnType = null;
        Token isFinal = null;
        // Words before function: an access word sets access, static marks the function static when
        // the component allows it, final sets final, and any other word is the return type, the
        // last one winning.
        while (getToken(1).kind != FUNCTION) {
            Token m = next();
            String w = m.image.toLowerCase();
            if (w.equals("public") || w.equals("private") || w.equals("remote") || w.equals("package")) {
                access = m;
            } else if (w.equals("static") && supportStatic()) {
                // registered in the component's static scope
                fn.staticNode = true;
            } else if (w.equals("final")) {
                isFinal = m;
            } else {
                returnType = m;
            }
        }
        next();
        Token name = next();
        if (name.kind != IDENTIFIER) {
            throw new MissingNameException(name);
        }
        fn.functionName = name;
        ASTexprlist list = new ASTexprlist(JJTEXPRLIST);
        list.setParser(this);
        list.setStartToken(name);
        // The name attribute always comes first in the list, then access, returntype and final as
        // present.
        createASTTagAttribute(list, "name", name.image, 0);
        if (access != null) {
            createASTTagAttribute(list, "access", access.image, list.jjtGetNumChildren());
        }
        if (returnType != null) {
            createASTTagAttribute(list, "returntype", returnType.image, list.jjtGetNumChildren());
        }
        if (isFinal != null) {
            createASTTagAttribute(list, "final", "true", list.jjtGetNumChildren());
        }
        functionRest(fn, list);
        // A documentation comment before the function's first token can add metadata; the argument
        // lists are then tied up again.
        Map metadata = processJavaDocComment(first);
        if (metadata != null && !metadata.isEmpty()) {
            createASTTagAttribute(list, metadata, fn.getParameterdefinition(), list.jjtGetNumChildren());
            argumentLists(fn.getParameterdefinition());
        }
        fn.setAttrList("function", list);
        attributeList(list, fn);
        jjtreeCloseNodeScope(fn);
        pushNode(fn);
    }

    /** (parameters) attributes { body } of a function or closure. */
    private void functionRest(ASTcffunction fn, ASTexprlist list) {
        ASTparameterDefinition pd = parameterDefinition(fn, getToken(1));
        expect(LPAREN);
        int i = 0;
        while (getToken(1).kind != RPAREN) {
            Token required = null;
            Token type = null;
            // required counts only when a name follows it.
            if (isWord(getToken(1), "required") && getToken(2).kind == IDENTIFIER) {
                required = next();
            }
            Token name = expect(IDENTIFIER);
            // Two words make type and name: numeric x gives type numeric, name x.
            if (getToken(1).kind == IDENTIFIER) {
                type = name;
                name = next();
            }
            Node dflt = null;
            if (getToken(1).kind == ASSIGN) {
                next();
                dflt = expr();
            }
            createParameterDefinition(pd, null, type, name, dflt, required, null, i++);
            if (getToken(1).kind != COMMA) {
                break;
            }
            next();
        }
        expect(RPAREN);
        argumentLists(pd);
        // After ")", name=value pairs are function metadata taken as constants.
        while (getToken(1).kind == IDENTIFIER && getToken(2).kind == ASSIGN) {
            Token an = next();
            next();
            createASTTagAttribute(list, an.image, scriptConstant(), list.jjtGetNumChildren());
        }
        List<Node> body = new ArrayList<Node>();
        // In an interface a function may end with ";" and have no body.
        if (isInterface() && getToken(1).kind == SEMICOLON) {
            // a function of an interface has no body
            next();
        } else {
            expect(LBRACE);
            // The body is read with this function on the stack and the component and static flags
            // off, then both flags are put back.
            functions.push(fn);
            boolean wasInComponent = inComponent;
            boolean wasStatic = staticContext;
            inComponent = false;
            staticContext = false;
            body = blockBody();
            inComponent = wasInComponent;
            staticContext = wasStatic;
            functions.pop();
        }
        // The parameter definition is the first child, as in functionTag.
        body.add(0, pd);
        setChildren(fn, body);
    }

    /** A constant of script metadata: a string, a word or a number. */
    private ExprNode scriptConstant() {
        Token t = getToken(1);
        // Metadata values are a string, a word or a number, all as string literals apart from the
        // string form.
        if (t.kind == STRING_START) {
            return string();
        }
        if (t.kind == IDENTIFIER || t.kind == NUMBER) {
            next();
            return literal(t.image, t);
        }
        throw new ParseException(t);
    }

    private void scriptComponent() {
        // Leading import statements are skipped whole: every token up to ";" is dropped.
        while (isWord(getToken(1), "import")) {
            next();
            while (getToken(1).kind != SEMICOLON && getToken(1).kind != EOF) {
                next();
            }
            endStatement();
        }
        List<Token> modifiers = new ArrayList<Token>();
        while (isWord(getToken(1), "abstract") || isWord(getToken(1), "final")) {
            modifiers.add(next());
        }
        // After any abstract or final words the next word must be component or interface.
        Token ct = next();
        boolean isInterface = isWord(ct, "interface");
        if (!isInterface && !isWord(ct, "component")) {
            throw new ParseException(ct);
        }
        setModuleAttribute(isInterface ? CF_INTERFACE : CF_COMPONENT);
        ASTcftag tag = new ASTcftag(JJTCFTAG);
        tag.setParser(this);
        tag.setStartToken(ct);
        tag.tagName = isInterface ? "cfinterface" : "cfcomponent";
        tag.calledFromScript = true;
        // Each modifier becomes an attribute named as written with the value "true".
        for (Token m : modifiers) {
            // a final component can't be extended: its metadata says so
            tag.putAttrNode(m.image, literal("true", m));
        }
        // Attributes up to "{"; a bare word is "true".
        while (getToken(1).kind != LBRACE) {
            Token an = expect(IDENTIFIER);
            ExprNode value;
            if (getToken(1).kind == ASSIGN) {
                next();
                value = scriptConstant();
            } else {
                value = literal("true", an);
            }
            tag.putAttrNode(an.image, value);
        }
        next();
        // inComponent is on only while the component body is read.
        inComponent = true;
        setChildren(tag, blockBody());
        inComponent = false;
        tag.hasEndTag = true;
        pushNode(tag);
    }

    private void property() {
        Token pt = next();
        ASTcftag tag = new ASTcftag(JJTCFTAG);
        tag.setParser(this);
        tag.setStartToken(pt);
        tag.tagName = "cfproperty";
        tag.calledFromScript = true;
        List<Token> words = new ArrayList<Token>();
        // Attribute pairs and bare words may come in any order before ";".
        while (getToken(1).kind != SEMICOLON && getToken(1).kind != RBRACE && getToken(1).kind != EOF) {
            if (getToken(1).kind == IDENTIFIER && getToken(2).kind == ASSIGN) {
                Token an = next();
                next();
                tag.putAttrNode(an.image, scriptConstant());
            } else {
                words.add(expect(IDENTIFIER));
            }
        }
        // At most two bare words: property string name; gives type and name, property name; gives
        // only the name, a third word is an error.
        if (words.size() > 2) {
            throw new ParseException(words.get(2));
        }
        if (words.size() == 2) {
            tag.putAttrNode("type", literal(words.get(0).image, words.get(0)));
        }
        if (!words.isEmpty()) {
            Token n = words.get(words.size() - 1);
            tag.putAttrNode("name", literal(n.image, n));
        }
        endStatement();
        pushNode(tag);
    }

    // ------------------------------------------------------------------
    // expressions
    // ------------------------------------------------------------------

    /** An expression, or a function expression. */
    private Node expr() {
        // Each level of the chain calls the next tighter one and pushes one node; the chain runs
        // ternary, eqv, imp, xor, or, and, not, comparison, concat, additive, modulus,
        // intDivision, multiplicative, unary, power, postfix, primary. The result is a Node
        // because a function expression is not an ExprNode.
        ternary();
        return popNode();
    }

    private ExprNode expression() {
        Token t = getToken(1);
        Node n = expr();
        // A function expression here is an error reported at the expression's first token.
        if (!(n instanceof ExprNode)) {
            throw new ParseException(t);
        }
        return (ExprNode) n;
    }

    private void binary(Token t, int id, Class type) {
        // createOperator takes the operands from the stack and leaves the operator on top, where
        // it is read and its children are pointed back at it.
        createOperator(jjtree, t, id, type);
        Node op = jjtree.peekNode();
        op.setParser(this);
        parents(op);
    }

    private void unary(Token t, int id, Class type) {
        createUnaryOperator(jjtree, t, id, type);
        Node op = jjtree.peekNode();
        op.setParser(this);
        parents(op);
    }

    private void ternary() {
        eqv();
        Token q = getToken(1);
        if (q.kind == HOOK) {
            next();
            // Both branches are full expressions, so a ? b : c ? d : e nests to the right.
            Node n1 = expr();
            Token c = expect(COLON);
            Node n2 = expr();
            if (!(n1 instanceof ExprNode) || !(n2 instanceof ExprNode)) {
                throw new ParseException(q);
            }
            createTernaryOperator(jjtree, q, c, (ExprNode) n1, (ExprNode) n2, 237, 238, Object.class);
            Node op = jjtree.peekNode();
            parents(op);
            // The second child's own children get their parent set too.
            parents(op.children[1]);
        } else if (q.kind == ELVIS) {
            // a ?: b is a call of a closure of its own that answers a when it has a value, else b
            next();
            // The right side of ?: is read as a whole expression.
            Node n1 = expr();
            if (!(n1 instanceof ExprNode)) {
                throw new ParseException(q);
            }
            createElvisTernaryOperator(jjtree, q, q, (ExprNode) n1, 237, 238, Object.class);
        }
    }

    private void eqv() {
        imp();
        // Left-associative loops: a eqv b eqv c is (a eqv b) eqv c; the same holds for imp, xor,
        // or and and below.
        while (isWord(getToken(1), "eqv")) {
            Token t = next();
            imp();
            binary(t, 209, Boolean.TYPE);
        }
    }

    private void imp() {
        xor();
        while (isWord(getToken(1), "imp")) {
            Token t = next();
            xor();
            binary(t, 210, Boolean.TYPE);
        }
    }

    private void xor() {
        or();
        while (isWord(getToken(1), "xor")) {
            Token t = next();
            or();
            binary(t, 213, Boolean.TYPE);
        }
    }

    private void or() {
        and();
        // or and || build the same node; and binds tighter, so a or b and c is a or (b and c).
        while (isWord(getToken(1), "or") || getToken(1).kind == SC_OR) {
            Token t = next();
            and();
            binary(t, 217, Boolean.TYPE);
        }
    }

    private void and() {
        not();
        while (isWord(getToken(1), "and") || getToken(1).kind == SC_AND) {
            Token t = next();
            not();
            binary(t, 216, Boolean.TYPE);
        }
    }

    private void not() {
        Token t = getToken(1);
        // not recurses, so not not a works, and its operand is a comparison: not a eq b is not (a
        // eq b).
        if (isWord(t, "not") || t.kind == BANG) {
            next();
            not();
            unary(t, 214, Boolean.TYPE);
        } else {
            comparison();
        }
    }

    private void comparison() {
        // Comparisons chain left to right: a lt b eq c is (a lt b) eq c.
        concat();
        for (;;) {
            Token t = getToken(1);
            int id = comparisonOperator();
            if (id < 0) {
                return;
            }
            concat();
            binary(t, id, Boolean.TYPE);
        }
    }

    /** Takes a comparison operator and answers its id, or -1 if none is next. */
    private int comparisonOperator() {
        // Consumes the operator when it finds one and answers its id; for any other token it
        // consumes nothing and answers -1.
        Token t = getToken(1);
        int id;
        switch (t.kind) {
        case EQ:
            id = 222;
            break;
        case NEQ:
            id = 223;
            break;
        case LT:
            id = 218;
            break;
        case LTE:
            id = 219;
            break;
        case GT:
            id = 220;
            break;
        case GTE:
            id = 221;
            break;
        case STRICT_EQ:
            id = 239;
            break;
        case STRICT_NEQ:
            id = 240;
            break;
        case IDENTIFIER:
            return wordComparison(t.image.toLowerCase());
        default:
            return -1;
        }
        next();
        return id;
    }

    private int wordComparison(String w) {
        int id;
        // length is how many tokens the word form spans and is consumed once an id is chosen.
        int length = 1;
        if (w.equals("eq") || w.equals("equal")) {
            id = 222;
        } else if (w.equals("neq")) {
            id = 223;
        } else if (w.equals("lt")) {
            id = 218;
        } else if (w.equals("lte") || w.equals("le")) {
            id = 219;
        } else if (w.equals("gt")) {
            id = 220;
        } else if (w.equals("gte") || w.equals("ge")) {
            id = 221;
        } else if (w.equals("contains")) {
            id = 224;
        } else if (w.equals("is")) {
            // is not uses two tokens and gives the id of neq; plain is gives the id of eq.
            boolean negated = isWord(getToken(2), "not");
            id = negated ? 223 : 222;
            length = negated ? 2 : 1;
        } else if (w.equals("not") && isWord(getToken(2), "equal")) {
            id = 223;
            length = 2;
        } else if (w.equals("does") && isWord(getToken(2), "not") && isWord(getToken(3), "contain")) {
            id = 225;
            length = 3;
        } else if ((w.equals("greater") || w.equals("less")) && isWord(getToken(2), "than")) {
            // greater than or equal to spans five tokens and adds one to the id: 220 becomes 221,
            // 218 becomes 219.
            boolean orEqual = isWord(getToken(3), "or") && isWord(getToken(4), "equal") && isWord(getToken(5), "to");
            id = (w.equals("greater") ? 220 : 218) + (orEqual ? 1 : 0);
            length = orEqual ? 5 : 2;
        } else {
            return -1;
        }
        for (int i = 0; i < length; i++) {
            next();
        }
        return id;
    }

    private void concat() {
        additive();
        // & sits below + and -, so a & b + c is a & (b + c).
        while (getToken(1).kind == AMPERSAND) {
            Token t = next();
            additive();
            binary(t, 202, String.class);
        }
    }

    private void additive() {
        modulus();
        while (getToken(1).kind == PLUS || getToken(1).kind == MINUS) {
            Token t = next();
            modulus();
            binary(t, t.kind == PLUS ? 200 : 201, Double.TYPE);
        }
    }

    private void modulus() {
        intDivision();
        // Tighter levels run modulus, integer division, then * and /: a mod b * c is a mod (b *
        // c).
        while (isWord(getToken(1), "mod") || getToken(1).kind == PERCENT) {
            Token t = next();
            intDivision();
            binary(t, 203, Double.TYPE);
        }
    }

    private void intDivision() {
        multiplicative();
        while (getToken(1).kind == BACKSLASH) {
            Token t = next();
            multiplicative();
            binary(t, 206, Double.TYPE);
        }
    }

    private void multiplicative() {
        unary();
        while (getToken(1).kind == STAR || getToken(1).kind == SLASH) {
            Token t = next();
            unary();
            binary(t, t.kind == STAR ? 204 : 205, Double.TYPE);
        }
    }

    private void unary() {
        Token t = getToken(1);
        // Unary minus is 215 around its operand; unary plus builds no node.
        if (t.kind == MINUS) {
            next();
            unary();
            unary(t, 215, Double.TYPE);
        } else if (t.kind == PLUS) {
            next();
            // Because unary recurses into unary and then power, -a ^ b is -(a ^ b).
            unary();
        } else if (t.kind == INCR || t.kind == DECR) {
            next();
            unary();
            unary(t, t.kind == INCR ? 233 : 231, Double.TYPE);
        } else {
            power();
        }
    }

    private void power() {
        postfix();
        // The right side is read by unary, which reaches power again: 2 ^ 3 ^ 2 is 2 ^ (3 ^ 2),
        // and 2 ^ -1 is allowed.
        while (getToken(1).kind == CARET) {
            Token t = next();
            unary();
            binary(t, 207, Double.TYPE);
        }
    }

    // ++ is 233 before its operand and 234 after it, -- is 231 and 232: the numbers the page runtime reads
    private void postfix() {
        // A trailing ++ or -- applies only when the operand is a variable reference, so 5++ is not
        // an increment.
        primary();
        Token t = getToken(1);
        if ((t.kind == INCR || t.kind == DECR) && jjtree.peekNode() instanceof VariableReference) {
            next();
            unary(t, t.kind == INCR ? 234 : 232, Double.TYPE);
        }
    }

    private void primary() {
        Token t = getToken(1);
        switch (t.kind) {
        case NUMBER: {
            next();
            ASTliteral l = new ASTliteral(JJTLITERAL);
            // Numbers are always kept as Double, whatever their form.
            l.tokens.add(Double.valueOf(t.image));
            l.setType(Double.TYPE);
            l.setParser(this);
            l.setStartToken(t);
            pushNode(l);
            break;
        }
        case STRING_START:
            pushNode(string());
            break;
        case LPAREN: {
            // "(" may open a lambda's parameters; that is checked before a parenthesised
            // expression.
            if (isLambda()) {
                pushNode(lambda());
                break;
            }
            next();
            Node e = expr();
            expect(RPAREN);
            if (e instanceof ASTcffunction && getToken(1).kind == LPAREN) {
                // (function(x) {...})(4): the function is assigned to a variable of its own, which the call names
                ASTcfscriptStatement definition = createIIFEDefinitionNode((ASTcffunction) e);
                definition.setStartToken(t);
                ASTruntimeCall call = createIIFEExpressionNode(arguments());
                call.jjtAddChild(definition, 0);
                definition.jjtSetParent(call);
                e = call;
            }
            // (expr).member and (expr)[i] keep reading suffixes when the result is a reference.
            if (e instanceof VariableReference) {
                e = suffixes((VariableReference) e, t);
            }
            pushNode(e);
            break;
        }
        case HASH: {
            next();
            // #expr# in script is the expression itself; the hashes add nothing.
            Node e = expr();
            closeHash(t);
            pushNode(e);
            break;
        }
        case LBRACKET:
            pushNode(arrayLiteral());
            break;
        case LBRACE:
            pushNode(structLiteral());
            break;
        case FUNCTION:
            pushNode(closure());
            break;
        case IDENTIFIER:
            // A name directly followed by => is a one-parameter lambda.
            if (getToken(2).kind == ARROW) {
                pushNode(lambda());
            } else {
                reference();
            }
            break;
        case UNKNOWN:
            throw new UnknownParseElementException(t);
        default:
            throw new ParseException(t);
        }
    }

    private ASTliteral literal(String s, Token t) {
        // A string literal from text already known, placed at t.
        ASTliteral l = new ASTliteral(s);
        l.setType(String.class);
        l.setParser(this);
        l.setStartToken(t);
        return l;
    }

    /** A quoted string: a constant, one #expression#, or their concatenation. */
    private ExprNode string() {
        Token q = next();
        // The string's inside is lexed in string mode with its own quote; popMode returns to the
        // outer mode once the closing quote is read.
        pushMode(M_STRING, q.image.charAt(0));
        List<Node> parts = new ArrayList<Node>();
        StringBuilder sb = new StringBuilder();
        for (;;) {
            Token t = getToken(1);
            if (t.kind == STRING_TEXT) {
                sb.append(t.image);
                next();
            } else if (t.kind == HASH) {
                next();
                if (sb.length() > 0) {
                    // Pending text is stored before each #expr#, so the parts stay in source
                    // order.
                    parts.add(literal(sb.toString(), q));
                    sb.setLength(0);
                }
                parts.add(hashed(t));
            } else if (t.kind == STRING_END) {
                next();
                break;
            } else {
                throw new UnterminatedStringException(q);
            }
        }
        popMode();
        // Trailing text, or the empty string when nothing was read, becomes the last part.
        if (sb.length() > 0 || parts.isEmpty()) {
            parts.add(literal(sb.toString(), q));
        }
        // One part: a plain text literal is returned as it is; a single #x# is wrapped in a
        // literal.
        if (parts.size() == 1) {
            Node p = parts.get(0);
            if (p instanceof ASTliteral && ((ASTliteral) p).getType() == String.class) {
                return (ExprNode) p;
            }
            // a literal wrapping an expression holds it as its child too: the assemblers take a childless literal for a constant
            ASTliteral l = new ASTliteral(JJTLITERAL);
            l.tokens.add(p);
            l.jjtAddChild(p, 0);
            l.setParser(this);
            l.setStartToken(q);
            p.jjtSetParent(l);
            return l;
        }
        // Several parts become one concatenation (202) with a child each: "a#b#c" is "a" & b &
        // "c".
        ASToperator op = new ASToperator(202);
        op.setOperator(q, 202, String.class);
        op.setParser(this);
        op.setStartToken(q);
        setChildren(op, parts);
        return op;
    }

    private ASTsimpleVariableReference variable(Token name) {
        ASTsimpleVariableReference v = new ASTsimpleVariableReference(name);
        v.setParser(this);
        // Unscoped names read in a static context are static; built-in scope names never are.
        v.staticNode = staticContext && !ASTsimpleVariableReference.isBuiltinScopeName(name.image);
        return v;
    }

    /** The variable that holds an array or struct literal while its initializer fills it. */
    private ASTsimpleVariableReference temporary(Token name) {
        // Like variable() but never marked static.
        ASTsimpleVariableReference v = new ASTsimpleVariableReference(name);
        v.setParser(this);
        return v;
    }

    private static void stem(VariableReference ref, VariableReference stem) {
        // The stem stops being a leaf once something is taken from it.
        stem.isLeafReference = false;
        ref.setStem(stem);
        stem.jjtSetParent(ref);
    }

    private ASTfuncparams arguments() {
        Token lp = expect(LPAREN);
        ASTfuncparams p = new ASTfuncparams(JJTFUNCPARAMS);
        p.setParser(this);
        p.setStartToken(lp);
        int i = 0;
        // Arguments are name=value, name: value, ...spread or positional, in any mix; a comma
        // right before ")" ends the loop, so f(a,) is read as f(a).
        while (getToken(1).kind != RPAREN) {
            Token t = getToken(1);
            Node a;
            if (t.kind == IDENTIFIER && (getToken(2).kind == ASSIGN || (getToken(2).kind == COLON && getToken(3).kind != COLON))) {
                next();
                next();
                ASTtagAttribute named = new ASTtagAttribute(JJTTAGATTRIBUTE);
                named.setParser(this);
                named.setStartToken(t);
                named.setName(t);
                named.setRuntimeValue(expr());
                a = named;
            } else if (t.kind == SPREAD) {
                next();
                a = spread();
            } else {
                a = expr();
            }
            p.jjtAddChild(a, i++);
            a.jjtSetParent(p);
            if (getToken(1).kind != COMMA) {
                break;
            }
            next();
        }
        expect(RPAREN);
        return p;
    }

    private ASTruntimeCall call(Token name, VariableReference on) {
        ASTruntimeCall c = new ASTruntimeCall(name.image, name);
        c.setParser(this);
        c.setStartToken(name);
        c.setArguments(arguments());
        // Without a target the call's stem is a variable of the same name and the call is marked
        // simple; with one it is a method of that target.
        if (on == null) {
            stem(c, variable(name));
            c.setSimpleReference(true);
        } else {
            stem(c, on);
        }
        return c;
    }

    /** A variable with its members, elements and calls; true and false; new. */
    private void reference() {
        Token t = next();
        String w = t.image.toLowerCase();
        int k = getToken(1).kind;
        // true and false are boolean literals unless ., ( or [ follows, where they are names.
        if ((w.equals("true") || w.equals("false")) && k != DOT && k != LPAREN && k != LBRACKET) {
            ASTliteral l = new ASTliteral(Boolean.valueOf(w));
            l.setType(Boolean.TYPE);
            l.setParser(this);
            l.setStartToken(t);
            pushNode(l);
            return;
        }
        VariableReference node;
        int accessor = staticAccessor();
        if (accessor > 0) {
            // Name::member or path.Name::member: a static variable or function of the component
            StringBuilder path = new StringBuilder(t.image);
            // The accessor count covers the dotted path: for a.b.C::m the tokens ., b, ., C are
            // appended to a, giving a.b.C, and then the two colons and m are consumed.
            for (int i = 1; i < accessor; i++) {
                path.append(next().image);
            }
            next();
            next();
            Token m = next();
            if (getToken(1).kind == LPAREN) {
                ASTruntimeCall c = call(m, null);
                c.accessorReference = path.toString();
                node = c;
            } else {
                ASTsimpleVariableReference v = variable(m);
                v.accessorReference = path.toString();
                // A member reached through Name:: is not marked static, whatever the context.
                v.staticNode = false;
                node = v;
            }
        } else if (w.equals("static") && k == DOT && getToken(2).kind == IDENTIFIER && supportStatic()) {
            // static.name: a variable of the component's static scope
            next();
            // static.name skips the dot and marks the name as static.
            ASTsimpleVariableReference v = variable(next());
            v.staticNode = true;
            node = v;
        } else if (w.equals("new") && (k == IDENTIFIER || k == STRING_START)) {
            // new followed by a name or string builds an object.
            node = newObject(t);
        } else if (k == LPAREN) {
            // A name directly before "(" is a function call.
            node = call(t, null);
        } else {
            node = variable(t);
        }
        pushNode(suffixes(node, t));
    }

    /**
     * After a name: the number of tokens up to the "::" of Name::member or path.Name::member (the name counted),
     * 0 if none follows.
     */
    private int staticAccessor() {
        int k = 1;
        // Skips .name pairs, then needs two COLON tokens and a name; the lexer has no "::" token.
        // For C::m it answers 1, for a.b.C::m it answers 5.
        while (getToken(k).kind == DOT && getToken(k + 1).kind == IDENTIFIER) {
            k += 2;
        }
        return getToken(k).kind == COLON && getToken(k + 1).kind == COLON && getToken(k + 2).kind == IDENTIFIER ? k : 0;
    }

    /** The members, elements and calls that follow a reference. */
    private VariableReference suffixes(VariableReference node, Token t) {
        for (;;) {
            Token d = getToken(1);
            // . and ?. both read a member, ?. also marking what comes before as possibly
            // undefined.
            if (d.kind == DOT || d.kind == SAFE_DOT) {
                next();
                boolean safe = d.kind == SAFE_DOT;
                if (safe) {
                    // a?.b: a may be undefined (its hook comes after it), b is read safely (the hook comes before it)
                    safeHook(node);
                }
                Token key = getToken(1);
                // A member name may be a word, the function keyword or a number.
                if (key.kind != IDENTIFIER && key.kind != FUNCTION && key.kind != NUMBER) {
                    throw new ParseException(key);
                }
                next();
                if (getToken(1).kind == LPAREN) {
                    node = call(key, node);
                    ((ASTruntimeCall) node).safePostHook = safe;
                } else if (safe) {
                    // A safe member always starts a new structure reference with one key.
                    ASTstructureReference m = member(new String[] {key.image.toUpperCase()}, node, key);
                    m.safePostHook = true;
                    node = m;
                } else if (node instanceof ASTstructureReference && !((ASTstructureReference) node).safePreHook
                        && !((ASTstructureReference) node).safePostHook) {
                    // A plain a.b.c joins into one structure reference with keys B and C on stem
                    // a, unless the last step was safe.
                    ASTstructureReference old = (ASTstructureReference) node;
                    String[] keys = old.getStructureKeys();
                    String[] more = new String[keys.length + 1];
                    System.arraycopy(keys, 0, more, 0, keys.length);
                    more[keys.length] = key.image.toUpperCase();
                    node = member(more, old.getStem(), key);
                } else {
                    node = member(new String[] {key.image.toUpperCase()}, node, key);
                }
            } else if (d.kind == LBRACKET) {
                next();
                // "[:" means a slice without a start.
                ExprNode index = getToken(1).kind == COLON ? null : expression();
                boolean slice = getToken(1).kind == COLON;
                if (slice) {
                    index = slice(index, d);
                }
                expect(RBRACKET);
                // a[i][j] adds an index to the same array reference, but not when either index is
                // a slice.
                if (node instanceof ASTarrayReference && !slice && !(((ASTarrayReference) node).getIndex(0) instanceof SliceMetadataNode)) {
                    // a[i][j] is one reference with two indices, as the assemblers read and set it
                    ASTarrayReference a = (ASTarrayReference) node;
                    a.setNamedAttribute("INDEX" + a.indices.size(), index);
                    a.indices.add(index);
                    index.jjtSetParent(a);
                    continue;
                }
                ASTarrayReference a = new ASTarrayReference(JJTARRAYREFERENCE);
                a.setParser(this);
                a.setStartToken(t);
                a.indices.add(index);
                a.setNamedAttribute("INDEX0", index);
                index.jjtSetParent(a);
                stem(a, node);
                node = a;
            } else if (d.kind == LPAREN && !(node instanceof ASTsimpleVariableReference)) {
                // a call of what the reference gives: f(1)(2), s["f"](4), arr[1]()
                if (node instanceof ASTarrayReference) {
                    ASTarrayReference a = (ASTarrayReference) node;
                    ExprNode last = a.getIndex(a.indices.size() - 1);
                    // A whole-number literal as the last index is turned into an integer before a
                    // call: arr[1]() gets CFInteger 1, while arr[1.5]() keeps its Double.
                    if (last instanceof ASTliteral && ((ASTliteral) last).tokens.get(0) instanceof Double) {
                        // a number names the element of an array by its position: an integer
                        double v = ((Double) ((ASTliteral) last).tokens.get(0)).doubleValue();
                        if (v == Math.rint(v)) {
                            ((ASTliteral) last).tokens.set(0, new coldfusion.runtime.CFInteger((long) v));
                            last.setType(coldfusion.runtime.CFInteger.class);
                        }
                    }
                }
                // Calls of whatever a reference gives are marked by this fixed function name.
                ASTruntimeCall c = new ASTruntimeCall("_$$functionExpression$$_", d);
                c.setParser(this);
                c.setStartToken(d);
                c.setArguments(arguments());
                stem(c, node);
                node = c;
            } else {
                break;
            }
        }
        return node;
    }

    /** a[start:end:step] (each part may be left out): the index the assembler takes for a slice of a. */
    private SliceMetadataNode slice(ExprNode start, Token at) {
        SliceMetadataNode slice = new SliceMetadataNode(JJTARRAYREFERENCE);
        slice.setParser(this);
        slice.setStartToken(at);
        slice.setStartIndex(start);
        expect(COLON);
        // Each part may be left out: a[1:3], a[:3], a[1:], a[::2]; a missing end or step is not
        // set.
        if (getToken(1).kind != COLON && getToken(1).kind != RBRACKET) {
            slice.setEndIndex(expression());
        }
        if (getToken(1).kind == COLON) {
            next();
            if (getToken(1).kind != RBRACKET) {
                slice.setStep(expression());
            }
        }
        return slice;
    }

    /** ...expr: its elements are spread into the arguments or the literal it stands in. */
    private ExprNode spread() {
        // The expression is marked for spreading where it stands.
        ExprNode e = expression();
        e.spreadOperation = true;
        return e;
    }

    private static void safeHook(VariableReference node) {
        // Only simple variables, structure references and calls take the mark; other references
        // are left unchanged.
        if (node instanceof ASTsimpleVariableReference) {
            ((ASTsimpleVariableReference) node).safePreHook = true;
        } else if (node instanceof ASTstructureReference) {
            ((ASTstructureReference) node).safePreHook = true;
        } else if (node instanceof ASTruntimeCall) {
            ((ASTruntimeCall) node).safePreHook = true;
        }
    }

    private ASTstructureReference member(String[] keys, VariableReference on, Token key) {
        // A structure reference with the given keys, stemmed on the reference it is read from.
        ASTstructureReference s = new ASTstructureReference(keys);
        s.setParser(this);
        s.setStartToken(key);
        stem(s, on);
        return s;
    }

    /** new path.to.Component(args) or new "path"(args). */
    private ASTruntimeCall newObject(Token newToken) {
        Token t = getToken(1);
        ExprNode cfc;
        // The component is a string, or a dotted name turned into a string literal: new a.b.C()
        // gives "a.b.C".
        if (t.kind == STRING_START) {
            cfc = string();
        } else {
            StringBuilder path = new StringBuilder(next().image);
            while (getToken(1).kind == DOT) {
                next();
                path.append('.').append(expect(IDENTIFIER).image);
            }
            cfc = literal(path.toString(), t);
        }
        ASTruntimeCall c = new ASTruntimeCall(newToken.image, newToken);
        c.setParser(this);
        c.setStartToken(newToken);
        c.builtin = true;
        c.isNew = true;
        c.newArgumentCfc = cfc;
        cfc.jjtSetParent(c);
        // Without parentheses the call gets an empty argument list.
        if (getToken(1).kind == LPAREN) {
            c.setArguments(arguments());
        } else {
            ASTfuncparams none = new ASTfuncparams(JJTFUNCPARAMS);
            none.setParser(this);
            none.setStartToken(newToken);
            c.setArguments(none);
        }
        return c;
    }

    /** A closure: function (parameters) { body }. */
    private ASTcffunction closure() {
        ASTcffunction fn = new ASTcffunction(JJTCFFUNCTION);
        jjtreeOpenNodeScope(fn);
        Token f = next();
        // A name for an anonymous closure is made first; a named function expression replaces it,
        // but the counter has already moved.
        String name = "_CFCLOSURE" + (++closureCount);
        if (getToken(1).kind == IDENTIFIER) {
            name = next().image;
        }
        fn.functionName = nameToken(name, f);
        fn.setClosure(true);
        ASTexprlist list = new ASTexprlist(JJTEXPRLIST);
        list.setParser(this);
        list.setStartToken(f);
        createASTTagAttribute(list, "name", name, 0);
        createASTTagAttribute(list, "closure", "true", 1);
        functionRest(fn, list);
        fn.setAttrList("closure", list);
        attributeList(list, fn);
        jjtreeCloseNodeScope(fn);
        return fn;
    }

    /** (a, b) => at the next token: names and commas in parentheses, then =>. */
    private boolean isLambda() {
        return isLambdaAt(1);
    }

    /** The same, the "(" being token at. */
    private boolean isLambdaAt(int at) {
        int k = at + 1;
        // Scans words and commas after "(", then needs ")" and =>: (x) => and () => qualify, (x +
        // 1) does not.
        while (getToken(k).kind == IDENTIFIER || getToken(k).kind == COMMA) {
            k++;
        }
        return getToken(k).kind == RPAREN && getToken(k + 1).kind == ARROW;
    }

    /** A closure written (a, b) => expression, x => expression, or with a { body }. */
    private ASTcffunction lambda() {
        ASTcffunction fn = new ASTcffunction(JJTCFFUNCTION);
        jjtreeOpenNodeScope(fn);
        Token start = getToken(1);
        String name = "_CFCLOSURE" + (++closureCount);
        fn.functionName = nameToken(name, start);
        fn.setClosure(true);
        ASTexprlist list = new ASTexprlist(JJTEXPRLIST);
        list.setParser(this);
        list.setStartToken(start);
        createASTTagAttribute(list, "name", name, 0);
        createASTTagAttribute(list, "closure", "true", 1);
        ASTparameterDefinition pd = parameterDefinition(fn, start);
        int i = 0;
        if (getToken(1).kind == LPAREN) {
            next();
            // Parameters are bare names, inside parentheses or a single one without them.
            while (getToken(1).kind == IDENTIFIER) {
                createParameterDefinition(pd, null, null, next(), null, null, null, i++);
                if (getToken(1).kind == COMMA) {
                    next();
                }
            }
            expect(RPAREN);
        } else {
            createParameterDefinition(pd, null, null, expect(IDENTIFIER), null, null, null, i++);
        }
        argumentLists(pd);
        Token arrow = expect(ARROW);
        // The body is read with the lambda on the function stack, so var inside it goes to the
        // lambda.
        functions.push(fn);
        List<Node> body;
        if (getToken(1).kind == LBRACE) {
            next();
            body = blockBody();
        } else {
            // An expression body becomes one return statement.
            ASTreturnStatement r = new ASTreturnStatement(JJTRETURNSTATEMENT);
            r.setParser(this);
            r.setStartToken(arrow);
            r.setNamedAttribute("RVAL", expr());
            body = new ArrayList<Node>();
            body.add(r);
        }
        functions.pop();
        body.add(0, pd);
        setChildren(fn, body);
        fn.setAttrList("closure", list);
        attributeList(list, fn);
        jjtreeCloseNodeScope(fn);
        return fn;
    }

    /**
     * [a, b] or {k: v}: a temporary variable that statements of the
     * expression's initializer fill before the expression is read.
     */
    private ASTsimpleVariableReference implicit(Token start, String tmp, String create, List<ExprNode> targets, List<Node> values) {
        // The temporary gets an initializer block: first tmp = ArrayNew(1) or StructNew(), then
        // one assignment per element, in order.
        ASTcfscriptStatement init = new ASTcfscriptStatement(JJTBLOCK);
        init.setParser(this);
        init.setStartToken(start);
        init.implicitArrayStructVarName = tmp;
        List<Node> statements = new ArrayList<Node>();
        Token var = nameToken(tmp, start);
        ASTliteral one = new ASTliteral(JJTLITERAL);
        one.tokens.add(Double.valueOf(1));
        one.setType(Double.TYPE);
        one.setStartToken(start);
        ASTruntimeCall creation = new ASTruntimeCall(create, nameToken(create, start));
        creation.setParser(this);
        creation.setStartToken(start);
        ASTfuncparams args = new ASTfuncparams(JJTFUNCPARAMS);
        args.setParser(this);
        args.setStartToken(start);
        // Only ArrayNew gets the argument 1.
        if (create.equalsIgnoreCase("ArrayNew")) {
            args.jjtAddChild(one, 0);
            one.jjtSetParent(args);
        }
        creation.setArguments(args);
        stem(creation, temporary(nameToken(create, start)));
        creation.setSimpleReference(true);
        statements.add(assignment(start, temporary(var), creation));
        for (int i = 0; i < targets.size(); i++) {
            statements.add(assignment(start, targets.get(i), values.get(i)));
        }
        setChildren(init, statements);
        // The reference the literal becomes carries that block as its exprInitializer.
        ASTsimpleVariableReference ref = temporary(var);
        ref.exprInitializer = init;
        init.jjtSetParent(ref);
        return ref;
    }

    private ExprNode arrayLiteral() {
        Token lb = next();
        String tmp = "_cfimplicit" + (++implicitCount);
        List<ExprNode> targets = new ArrayList<ExprNode>();
        List<Node> values = new ArrayList<Node>();
        boolean spread = false;
        // [a, b] becomes tmp[1] = a, tmp[2] = b; a trailing comma before "]" ends the loop.
        while (getToken(1).kind != RBRACKET) {
            Token t = getToken(1);
            boolean spreads = t.kind == SPREAD;
            if (spreads) {
                next();
                values.add(spread());
            } else {
                values.add(expr());
            }
            ASTarrayReference a = new ASTarrayReference(JJTARRAYREFERENCE);
            a.setParser(this);
            a.setStartToken(lb);
            // after a spread, elements go where its counter says; the spread's own position is an Integer it counts from
            a.afterSpread = spread;
            spread |= spreads;
            ASTliteral index = new ASTliteral(JJTLITERAL);
            // The index is the element's position counting from 1. A spread element gets an
            // Integer: in [x, ...ys, z], x is at Double 1, ys at Integer 2, z at Double 3 and
            // marked afterSpread.
            index.tokens.add(spreads ? (Object) Integer.valueOf(values.size()) : Double.valueOf(values.size()));
            index.setType(spreads ? Integer.TYPE : Double.TYPE);
            index.setStartToken(lb);
            a.indices.add(index);
            a.setNamedAttribute("INDEX0", index);
            // Each target has a new temporary node for the same name.
            stem(a, temporary(nameToken(tmp, lb)));
            targets.add(a);
            if (getToken(1).kind != COMMA) {
                break;
            }
            next();
        }
        expect(RBRACKET);
        return implicit(lb, tmp, "ArrayNew", targets, values);
    }

    private ExprNode structLiteral() {
        Token lb = next();
        String tmp = "_cfimplicit" + (++implicitCount);
        List<ExprNode> targets = new ArrayList<ExprNode>();
        List<Node> values = new ArrayList<Node>();
        while (getToken(1).kind != RBRACE) {
            Token k = getToken(1);
            String key;
            if (k.kind == SPREAD) {
                // {...s}: the struct's entries are put into the new one
                next();
                values.add(spread());
                ASTarrayReference a = new ASTarrayReference(JJTARRAYREFERENCE);
                a.setParser(this);
                a.setStartToken(k);
                // A spread entry is indexed by the empty string.
                ExprNode index = literal("", k);
                a.indices.add(index);
                a.setNamedAttribute("INDEX0", index);
                stem(a, temporary(nameToken(tmp, lb)));
                targets.add(a);
                if (getToken(1).kind != COMMA) {
                    break;
                }
                next();
                continue;
            }
            if (k.kind == STRING_START) {
                // A quoted key keeps its case; a word or number key is upper-cased: {"a": 1, b: 2}
                // has keys a and B.
                key = EvaluateEngine._String(string());
            } else if (k.kind == IDENTIFIER || k.kind == NUMBER) {
                key = next().image.toUpperCase();
            } else {
                throw new ParseException(k);
            }
            // Key and value may be separated by ":" or "=".
            if (getToken(1).kind != COLON && getToken(1).kind != ASSIGN) {
                throw new ParseException(getToken(1));
            }
            next();
            values.add(expr());
            targets.add(member(new String[] {key}, temporary(nameToken(tmp, lb)), k));
            if (getToken(1).kind != COMMA) {
                break;
            }
            next();
        }
        expect(RBRACE);
        return implicit(lb, tmp, "StructNew", targets, values);
    }
}

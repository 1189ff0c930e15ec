/*
 * Turns query-of-queries SELECT text into an rttSelectExprSpec by recursive descent with one token
 * of lookahead. next() advances the shared pos, type and token fields. Every parsing method reads
 * type and token before consuming them through accept, acceptKeyword or next, so the constructor
 * must load the first token before parse runs. The expression methods call down in order of rising
 * precedence: OR, AND, NOT, a single comparison, + - ||, * /, then unary minus and primaries, each
 * building rttExpr nodes. An unexpected token or leftover input raises an imqException that names
 * that token.
 */
package coldfusion.sql.imq;

import coldfusion.util.RB;

/**
 * Parses a query-of-queries SELECT:
 * SELECT expr [[AS] alias], ... FROM query [WHERE cond] [GROUP BY expr, ...] [HAVING cond]
 * [ORDER BY expr [ASC|DESC], ...]. Expressions: numbers, 'strings', columns, + - * /, ||,
 * comparisons, AND, OR, NOT, parentheses and COUNT(*), COUNT, SUM, AVG, MIN, MAX.
 */
final class SelectParser {

    /**
     * Kinds of the current token held in type; END means the input is used up and token is empty.
     */
    private static final int END = 0, IDENT = 1, NUMBER = 2, STRING = 3, SYMBOL = 4;
    /**
     * Words are padded with spaces so that a lookup of the padded word matches whole words only;
     * aggregate names are absent, so COUNT or SUM can still be an alias or a column.
     */
    private static final String RESERVED = " SELECT FROM WHERE GROUP BY HAVING ORDER AS AND OR NOT ASC DESC ";
    /**
     * Function names that unary accepts before an opening parenthesis, matched with the same space
     * padding.
     */
    private static final String AGGREGATES = " COUNT SUM AVG MIN MAX ";

    private final String sql;
    /**
     * Index of the first character that next() has not yet read.
     */
    private int pos;
    private int type;
    private String token;

    SelectParser(String sql) throws imqException {
        // A null text gives END at once, so parse fails on the expected SELECT.
        this.sql = sql == null ? "" : sql;
        // Loads the first token, because every parse step expects one to be current.
        next();
    }

    rttSelectExprSpec parse() throws imqException {
        rttSelectExprSpec spec = new rttSelectExprSpec();
        expectKeyword("SELECT");
        do {
            rttExpr expr = expression();
            String alias = null;
            // An alias follows AS, or is any non-keyword identifier right after the expression, so
            // SELECT price p FROM q names the column p.
            if (acceptKeyword("AS") || (type == IDENT && !isReserved())) {
                alias = identifier();
            }
            spec.addSelectColumn(alias == null ? new ExprColumn(expr, ExprColumn.RESULT)
                    : new ExprColumn(expr, alias, ExprColumn.RESULT));
        } while (accept(","));
        expectKeyword("FROM");
        // Exactly one table is read; a comma after it is left over and fails the end check below.
        spec.addTable(identifier());
        if (acceptKeyword("WHERE")) {
            spec.setWhere(expression());
        }
        if (acceptKeyword("GROUP")) {
            expectKeyword("BY");
            do {
                rttExpr expr = expression();
                // This is an exact class test: only a bare column name becomes an
                // rttResultcolumnref, so it may later resolve to a select alias, while expressions
                // such as a+1 stay as parsed.
                if (expr.getClass() == rttColumnref.class) {
                    expr = new rttResultcolumnref(((rttColumnref) expr).getColumnName());
                }
                spec.addGroupBy(new ExprColumn(expr, ExprColumn.GROUPBY));
            } while (accept(","));
        }
        if (acceptKeyword("HAVING")) {
            spec.setHaving(new ExprColumn(expression(), ExprColumn.HAVING));
        }
        if (acceptKeyword("ORDER")) {
            expectKeyword("BY");
            do {
                rttExpr expr = expression();
                // DESC is tried first; ASC is optional, and without either the order is ascending.
                boolean descending = acceptKeyword("DESC");
                if (!descending) {
                    acceptKeyword("ASC");
                }
                spec.addOrderBy(new ExprColumn(expr, ExprColumn.ORDERBY), descending);
            } while (accept(","));
        }
        // Tokens left after the last clause, such as a second FROM, are a syntax error.
        if (type != END) {
            throw syntaxError();
        }
        return spec;
    }

    /**
     * OR has the lowest precedence and folds left, so a OR b OR c becomes (a OR b) OR c.
     */
    private rttExpr expression() throws imqException {
        rttExpr left = andExpression();
        while (acceptKeyword("OR")) {
            left = new rttExprBool("OR", left, andExpression());
        }
        return left;
    }

    private rttExpr andExpression() throws imqException {
        rttExpr left = notExpression();
        while (acceptKeyword("AND")) {
            left = new rttExprBool("AND", left, notExpression());
        }
        return left;
    }

    private rttExpr notExpression() throws imqException {
        if (acceptKeyword("NOT")) {
            // NOT recurses into notExpression, so it covers the comparison after it: NOT a = b is
            // NOT (a = b).
            return new rttExprBool("NOT", notExpression(), null);
        }
        rttExpr left = additive();
        // Each comparison symbol that next() can produce is a substring of this list and no other
        // symbol is; only one comparison is taken, so in a = b = c the second = is not consumed
        // here.
        if (type == SYMBOL && "= <> != < <= > >=".indexOf(token) >= 0) {
            // != is stored as <> so that rttExprBool handles one spelling.
            String op = token.equals("!=") ? "<>" : token;
            next();
            return new rttExprBool(op, left, additive());
        }
        return left;
    }

    private rttExpr additive() throws imqException {
        rttExpr left = term();
        while (true) {
            // || shares a precedence level with + and - and folds left with them; || always builds
            // a string concatenation.
            if (accept("||")) {
                left = new rttExprString(left, term());
            } else if (type == SYMBOL && (token.equals("+") || token.equals("-"))) {
                char op = token.charAt(0);
                next();
                left = new rttExprNum(op, left, term());
            } else {
                return left;
            }
        }
    }

    private rttExpr term() throws imqException {
        rttExpr left = unary();
        while (type == SYMBOL && (token.equals("*") || token.equals("/"))) {
            char op = token.charAt(0);
            next();
            left = new rttExprNum(op, left, unary());
        }
        return left;
    }

    private rttExpr unary() throws imqException {
        if (accept("-")) {
            // Negation is built as 0 - x: -2.5 becomes rttExprNum('-', 0, 2.5) and evaluates to
            // -2.5.
            return new rttExprNum('-', new rttLiteral(Long.valueOf(0)), unary());
        }
        if (type == NUMBER) {
            String n = token;
            Object value;
            try {
                // A dot makes a Double, otherwise a Long; tokens such as 1.2.3, or digits beyond
                // the long range, fail to parse and become a syntax error.
                value = n.indexOf('.') < 0 ? (Object) Long.valueOf(n) : Double.valueOf(n);
            } catch (NumberFormatException e) {
                throw syntaxError();
            }
            next();
            return new rttLiteral(value);
        }
        if (type == STRING) {
            String s = token;
            next();
            return new rttLiteral(s);
        }
        if (accept("(")) {
            rttExpr expr = expression();
            expect(")");
            return expr;
        }
        // Any keyword here, such as FROM after a trailing comma, is refused.
        if (type != IDENT || isReserved()) {
            throw syntaxError();
        }
        String name = identifier();
        // A name is a column unless a parenthesis follows, in which case it must be an aggregate.
        if (!accept("(")) {
            return new rttColumnref(name);
        }
        String func = name.toUpperCase();
        if (AGGREGATES.indexOf(" " + func + " ") < 0) {
            throw syntaxError();
        }
        rttExpr arg = null;
        // Only COUNT takes *, which leaves arg null; SUM(*) fails inside expression().
        if (!(func.equals("COUNT") && accept("*"))) {
            arg = expression();
        }
        expect(")");
        return new rttExprAggr(func, arg);
    }

    // ---- tokens

    private boolean isReserved() {
        // The test ignores case, so select and Select are reserved as well.
        return type == IDENT && RESERVED.indexOf(" " + token.toUpperCase() + " ") >= 0;
    }

    private String identifier() throws imqException {
        if (type != IDENT || isReserved()) {
            throw syntaxError();
        }
        String name = token;
        next();
        return name;
    }

    /**
     * Keywords are identifiers compared without case; on a mismatch nothing is consumed, so
     * callers can try several keywords in turn.
     */
    private boolean acceptKeyword(String keyword) throws imqException {
        if (type == IDENT && token.equalsIgnoreCase(keyword)) {
            next();
            return true;
        }
        return false;
    }

    private void expectKeyword(String keyword) throws imqException {
        if (!acceptKeyword(keyword)) {
            throw syntaxError();
        }
    }

    private boolean accept(String symbol) throws imqException {
        if (type == SYMBOL && token.equals(symbol)) {
            next();
            return true;
        }
        return false;
    }

    private void expect(String symbol) throws imqException {
        if (!accept(symbol)) {
            throw syntaxError();
        }
    }

    private imqException syntaxError() {
        // The message names the token where parsing stopped, or the end of the input.
        return new imqException(RB.getString(this, "SyntaxError", type == END ? "the end" : "\"" + token + "\""));
    }

    private void next() throws imqException {
        while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos))) {
            pos++;
        }
        if (pos >= sql.length()) {
            type = END;
            token = "";
            return;
        }
        int start = pos;
        char c = sql.charAt(pos);
        // Identifiers start with a letter or underscore and continue with letters, digits and
        // underscores.
        if (Character.isLetter(c) || c == '_') {
            while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '_')) {
                pos++;
            }
            type = IDENT;
            token = sql.substring(start, pos);
        } else if (Character.isDigit(c)) {
            // A number starts with a digit and takes every following digit and dot; .5 is not a
            // number and fails as an unknown symbol.
            while (pos < sql.length() && (Character.isDigit(sql.charAt(pos)) || sql.charAt(pos) == '.')) {
                pos++;
            }
            type = NUMBER;
            token = sql.substring(start, pos);
        } else if (c == '\'') {
            StringBuffer s = new StringBuffer();
            while (true) {
                pos++;
                if (pos >= sql.length()) {
                    // An unterminated string is reported as reaching the end.
                    type = END;
                    throw syntaxError();
                }
                if (sql.charAt(pos) == '\'') {
                    // A doubled quote stands for one quote inside the string, so 'it''s' yields
                    // it's.
                    if (pos + 1 < sql.length() && sql.charAt(pos + 1) == '\'') {
                        pos++;
                    } else {
                        pos++;
                        break;
                    }
                }
                s.append(sql.charAt(pos));
            }
            type = STRING;
            token = s.toString();
        } else {
            // Two-character operators are tried first so that <= is not split into < and =; near
            // the end of the text two stays empty and matches none of them.
            String two = sql.length() >= pos + 2 ? sql.substring(pos, pos + 2) : "";
            if (two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("!=") || two.equals("||")) {
                pos += 2;
                token = two;
            } else if (",()*+-/=<>".indexOf(c) >= 0) {
                pos++;
                token = String.valueOf(c);
            } else {
                // type and token are set before throwing so that the error message quotes the
                // unknown character.
                type = SYMBOL;
                token = String.valueOf(c);
                throw syntaxError();
            }
            type = SYMBOL;
        }
    }
}

/*
 * Parses CFML text directly with cfml40 and checks that each kind of unreadable text raises its
 * own ParseException subclass. The exception carries the line where the problem is seen. parse
 * lets any exception reach assertThrows.
 */
package coldfusion.compiler.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.compiler.CFMLParserBase;
import coldfusion.compiler.InvalidTagNestingException;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.UnmatchedEndTagException;
import coldfusion.compiler.cfml40;

import org.junit.jupiter.api.Test;

/**
 * The parser's answer to CFML text it cannot read, past the syntax error and
 * the bad end-tag nesting that TranslatorTest requests through the web application.
 */
class CFMLParserTest {

    private static void parse(String text) {
        new cfml40(text).start();
    }

    @Test
    void unterminatedStringAndMissingSemicolonAnsweredWithLine() {
        ParseException e = assertThrows(CFMLParserBase.UnterminatedStringException.class, () -> parse("\n\n<cfset s = \"abc>"));
        assertEquals(3, e.getLine());

        e = assertThrows(ParseException.class, () -> parse("<cfscript>\nx = 1\ny = 2;\n</cfscript>"));
        assertEquals(3, e.getLine());
    }

    @Test
    void unmatchedEndTagAndMisplacedTagAnsweredWithLine() {
        ParseException e = assertThrows(UnmatchedEndTagException.class, () -> parse("<cfoutput>\n<cfif x></cfoutput></cfif>"));
        assertEquals(2, e.getLine());

        e = assertThrows(InvalidTagNestingException.class, () -> parse("<cfif x>\n<cfloop list=\"a\" index=\"i\">\n<cfelse>"));
        assertEquals(3, e.getLine());
        assertTrue(e.getMessage().contains("cfelse"));
    }
}

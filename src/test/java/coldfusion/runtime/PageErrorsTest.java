/*
 * Runs CFML snippets through one shared TagPage and checks how errors behave: what cfcatch
 * exposes, which catch type matches which error, and what cfthrow raises. Judging by the
 * assertions, `run` answers the page body, or "500 " plus the message when an error escapes every
 * catch. `write` puts a template into the served root so that a later include can find it.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.tagext.net.TagPage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Errors in served pages: what a cfcatch reads of the error it caught, which cfcatch type catches
 * which error, and the errors cfthrow raises, caught or not.
 */
class PageErrorsTest {

    /**
     * One server for the whole class, built in start and closed in stop. Templates that one test
     * writes stay in the root for the tests after it.
     */
    static TagPage pages;

    @BeforeAll
    static void start() throws Exception {
        pages = new TagPage();
    }

    @AfterAll
    static void stop() throws Exception {
        pages.close();
    }

    @Test
    void cfcatchMembersInTagsAndScript() throws Exception {
        // Variable names in messages come back upper-cased, so `nope` reads as NOPE. The script
        // catch with type any binds the error as `e`, which exposes the same message as the tag's
        // cfcatch.
        assertEquals("Division by zero.|Expression|Variable NOPE is undefined.", pages.run(
                "<cftry><cfset x = 1/0><cfcatch><cfoutput>#cfcatch.message#|#cfcatch.type#|</cfoutput></cfcatch></cftry>"
                + "<cfscript>try { y = nope; } catch (any e) { WriteOutput(e.message); }</cfscript>"));
    }

    @Test
    void catchByErrorKindOrJavaClassName() throws Exception {
        // The unfinished cfset cannot be compiled, so including this file raises a template error
        // and not an expression error.
        pages.write("Broken.cfm", "<cfset x = >");
        // Each cftry appends the label of the catch that matched. A database catch skips a divide
        // by zero, and "EXPRESSION" still matches, so type names ignore case. A missing include is
        // not an expression error. A missing required argument is an application error. A Java
        // class name used as the type catches that exception class.
        assertEquals("expression,expression,missinginclude,template,application,class,", pages.run(
                "<cftry><cfset x = 1/0><cfcatch type=\"database\">database,</cfcatch><cfcatch type=\"EXPRESSION\">expression,</cfcatch></cftry>"
                + "<cftry><cfset x = undefinedThing><cfcatch type=\"expression\">expression,</cfcatch></cftry>"
                + "<cftry><cfinclude template=\"none.cfm\"><cfcatch type=\"expression\">wrong,</cfcatch>"
                + "<cfcatch type=\"missinginclude\">missinginclude,</cfcatch></cftry>"
                + "<cftry><cfinclude template=\"Broken.cfm\"><cfcatch type=\"template\">template,</cfcatch></cftry>"
                + "<cfscript>function need(required a) { return a; }</cfscript>"
                + "<cftry><cfset need()><cfcatch type=\"expression\">wrong,</cfcatch><cfcatch type=\"application\">application,</cfcatch></cftry>"
                + "<cftry><cfset x = 1/0><cfcatch type=\"coldfusion.runtime.DivideByZeroException\">class,</cfcatch></cftry>"));
    }

    @Test
    void cfthrowCaughtByItsTypeAndAnyOrAnswered500() throws Exception {
        // A custom type such as shop.stock is not caught by type application. Its own catch reads
        // back all four attributes, and type any catches it too.
        assertEquals("Out of stock|shop.stock|sku 7|E7;any:Out of stock", pages.run(
                "<cftry><cfthrow message=\"Out of stock\" type=\"shop.stock\" detail=\"sku 7\" errorcode=\"E7\">"
                + "<cfcatch type=\"application\">wrong</cfcatch>"
                + "<cfcatch type=\"shop.stock\"><cfoutput>#cfcatch.message#|#cfcatch.type#|#cfcatch.detail#|#cfcatch.errorcode#;</cfoutput></cfcatch></cftry>"
                + "<cftry><cfthrow message=\"Out of stock\" type=\"shop.stock\"><cfcatch type=\"any\"><cfoutput>any:#cfcatch.message#</cfoutput></cfcatch></cftry>"));
        // With no cftry, the thrown message becomes the 500 answer.
        assertEquals("500 Out of stock", pages.run("<cfthrow message=\"Out of stock\" type=\"shop.stock\">"));
    }

    @Test
    void errorAfterAnIncludeAnswers500() throws Exception {
        // The include writes "figs", but the answer holds only the 500 line, so output buffered
        // before an uncaught error is dropped.
        pages.write("part_d.cfm", "<cfoutput>#basket#</cfoutput>");
        assertEquals("500 Variable NOTDEFINED is undefined.", pages.run(
                "<cfset basket=\"figs\"><cfinclude template=\"part_d.cfm\"><cfset z = notdefined + 1>"));
    }

    @Test
    void anErrorAfterTheResponseIsCommittedIsWrittenAsText() throws Exception {
        // 5000 passes of 10 characters write 50,000 characters before the throw, which the test
        // relies on to commit the response. The error then follows the body as HTML-escaped text:
        // "Total &lt; 5 &amp; more" is 23 characters, plus the two trailing x's makes 25.
        String body = pages.run("<cfloop from=\"1\" to=\"5000\" index=\"i\">xxxxxxxxxx</cfloop><cfthrow message=\"Total < 5 & more\">");
        assertEquals("xxTotal &lt; 5 &amp; more", body.substring(body.length() - 25));
    }

    @Test
    void aCatchInsideACatchLeavesTheOuterErrorAndEarlierVariables() throws Exception {
        // After the inner catch ends, the outer cfcatch still reads "outer". In the script the
        // catch variable `e` does not replace the page's earlier `e`, which still reads "kept".
        assertEquals("inner,outer;boom,kept", pages.run("<cftry><cfthrow message=\"outer\"><cfcatch>"
                + "<cftry><cfthrow message=\"inner\"><cfcatch><cfoutput>#cfcatch.message#,</cfoutput></cfcatch></cftry>"
                + "<cfoutput>#cfcatch.message#;</cfoutput></cfcatch></cftry>"
                + "<cfscript>e = \"kept\"; try { throw(\"boom\"); } catch (any e) { WriteOutput(e.message & \",\"); } WriteOutput(e);</cfscript>"));
    }

    @Test
    void everyErrorHasDetailAndErrorCodeAndAParseErrorItsType() throws Exception {
        // The cfif is never closed, so this template fails to parse.
        pages.write("Unclosed.cfm", "<cfif true>x");
        // Five pieces: an expression error "[]", a script divide-by-zero "[]", a cfthrow without
        // detail or errorcode "[][]", and two parse errors, each "[][]Template". So detail and
        // errorcode are always present as empty text, and a parse error reports its type as
        // Template.
        assertEquals("[][][][][][]Template[][]Template", pages.run(
                "<cfoutput><cftry><cfset r = undefinedQ + 1><cfcatch type=\"expression\">[#cfcatch.detail#]</cfcatch></cftry>"
                + "<cfscript>try { x = 3/0; } catch (any e) { WriteOutput(\"[\" & e.detail & \"]\"); }</cfscript>"
                + "<cftry><cfthrow message=\"m\" type=\"T\"><cfcatch>[#cfcatch.detail#][#cfcatch.errorcode#]</cfcatch></cftry>"
                + "<cftry><cfinclude template=\"Unclosed.cfm\"><cfcatch type=\"template\">[#cfcatch.detail#][#cfcatch.errorcode#]#cfcatch.type#</cfcatch></cftry></cfoutput>"
                + "<cfscript>try { include \"Unclosed.cfm\"; } catch (template e) { WriteOutput(\"[\" & e.detail & \"][\" & e.errorcode & \"]\" & e.type); }</cfscript>"));
    }
}

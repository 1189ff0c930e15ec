package coldfusion.compiler.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.compiler.ASTcfargument;
import coldfusion.compiler.ASTcfcase;
import coldfusion.compiler.ASTcffunction;
import coldfusion.compiler.ASTcfloop;
import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTcfswitch;
import coldfusion.compiler.ASTcftag;
import coldfusion.compiler.ASTcftry;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTpcdata;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.ASTvariableDefinition;
import coldfusion.compiler.CFMLParserBase;
import coldfusion.compiler.InvalidTagNestingException;
import coldfusion.compiler.Node;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.UnmatchedEndTagException;
import coldfusion.compiler.cfml40;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * CFML text parsed into the tree the translator and the assemblers read, and
 * the parser's answer to text it cannot read.
 */
class CFMLParserTest {

    private static List<Node> parse(String text) {
        ASTstart root = new cfml40(text).start();
        List<Node> statements = new ArrayList<Node>();
        for (Node n : root.children) {
            if (!(n instanceof ASTpcdata && ((ASTpcdata) n).buffer.toString().trim().isEmpty())) {
                statements.add(n);
            }
        }
        return statements;
    }

    private static Object value(Node literal) {
        return ((ASTliteral) literal).tokens.get(0);
    }

    @Test
    void pageOfTextTagsAndExpressions() {
        List<Node> page = parse("<cfset x = 1 + 2 * 3>\n"
                + "<cfoutput>Hi #x# ## #\"a#x#\"#</cfoutput>\n"
                + "<cfif x GT 5><b>big</b><cfelseif x IS \"a\">mid<cfelse>small</cfif>\n"
                + "<cfloop from=\"1\" to=\"#x#\" index=\"i\">#i#</cfloop>\n"
                + "<cfswitch expression=\"#x#\"><cfcase value=\"1,2\">one</cfcase> <cfdefaultcase>other</cfdefaultcase></cfswitch>");
        assertEquals(5, page.size());

        ASTcfscriptStatement set = (ASTcfscriptStatement) page.get(0);
        assertEquals(3, set.getStatementType());
        assertEquals("x", ((ASTsimpleVariableReference) set.getExpression("LVAL")).getVariableName());
        Node sum = set.getNode("RVAL");
        assertEquals(200, sum.id);
        assertEquals(204, sum.children[1].id);
        assertEquals(3.0, value(sum.children[1].children[1]));
        assertSame(sum, sum.children[1].jjtGetParent());

        ASTcftag output = (ASTcftag) page.get(1);
        assertEquals("cfoutput", output.getTagName());
        assertTrue(output.hasEndTag());
        assertEquals("Hi ", ((ASTpcdata) output.children[0]).buffer.toString());
        assertEquals(8, output.children[1].id);
        assertEquals(" # ", ((ASTpcdata) output.children[2]).buffer.toString());
        Node concat = output.children[3].children[0];
        assertEquals(202, concat.id);
        assertEquals("a", value(concat.children[0]));

        ASTcfscriptStatement cfif = (ASTcfscriptStatement) page.get(2);
        assertEquals(2, cfif.getStatementType());
        assertEquals(220, cfif.getExpression("PREDICATE").id);
        assertEquals("<b>big</b>", ((ASTpcdata) cfif.children[0]).buffer.toString());
        ASTcfscriptStatement elseif = (ASTcfscriptStatement) cfif.getStatement("ELSE");
        assertEquals(222, elseif.getExpression("PREDICATE").id);
        ASTcfscriptStatement cfelse = (ASTcfscriptStatement) elseif.getStatement("ELSE");
        assertEquals(20, cfelse.getStatementType());
        assertSame(elseif, cfelse.jjtGetParent());

        ASTcfloop loop = (ASTcfloop) page.get(3);
        assertEquals("1", value(loop.getAttrNode("FROM")));
        assertEquals("i", value(loop.getAttrNode("INDEX")));
        assertInstanceOf(ASTsimpleVariableReference.class, value(loop.getAttrNode("TO")));
        assertEquals("#i#", ((ASTpcdata) loop.children[0]).buffer.toString());

        ASTcfswitch cfswitch = (ASTcfswitch) page.get(4);
        assertEquals(2, cfswitch.children.length);
        ASTcfcase first = (ASTcfcase) cfswitch.children[0];
        assertEquals("1,2", first.getCasespec());
        assertTrue(((ASTcfcase) cfswitch.children[1]).isDefaultcase());
        assertSame(cfswitch, first.getSwitch());
    }

    @Test
    void functionsInTagsAndScriptAndClosures() {
        List<Node> page = parse("<cffunction name=\"add\" returntype=\"numeric\">\n"
                + "  <cfargument name=\"a\" required=\"true\"><cfargument name=\"b\" default=\"2\">\n"
                + "  <cfset var t = a + b><cfreturn t>\n"
                + "</cffunction>\n"
                + "<cfscript>\n"
                + "public numeric function twice(required numeric n) { var r = n * 2; return r; }\n"
                + "f = function(x) { return x * 2; };\n"
                + "writeOutput(obj.get(1) & s.a.b);\n"
                + "</cfscript>");
        ASTcffunction add = (ASTcffunction) page.get(0);
        assertEquals("ADD", add.getCodeGenName());
        assertEquals("numeric", value((Node) add.attrMap.get("ReturnType")));
        assertEquals(Arrays.asList("A", "B"), add.getParameterdefinition().params);
        assertSame(add.getParameterdefinition(), add.children[0]);
        ASTvariableDefinition t = (ASTvariableDefinition) add.localVars.get("T");
        assertSame(add, t.getFunctionDef());
        assertEquals(5, add.children[add.children.length - 2].id);

        Node[] script = page.get(1).children;
        ASTcffunction twice = (ASTcffunction) script[0];
        assertEquals("public", value((Node) twice.attrMap.get("Access")));
        ASTcfargument n = (ASTcfargument) twice.getParameterdefinition().children[0];
        assertEquals("N", n.paramName);
        assertEquals("true", value(n.getAttrNode("REQUIRED")));
        assertTrue(twice.localVars.containsKey("R"));

        ASTcffunction closure = (ASTcffunction) ((ASTcfscriptStatement) script[1]).getNode("RVAL");
        assertTrue(closure.isClosure());
        assertEquals(Arrays.asList("X"), closure.getParameterdefinition().params);

        ASTruntimeCall write = (ASTruntimeCall) ((ASTcfscriptStatement) script[2]).getExpression("EXPR");
        assertTrue(write.hasSimpleReference());
        Node[] args = write.arguments.children[0].children;
        ASTruntimeCall method = (ASTruntimeCall) args[0];
        assertEquals("get", method.getFunctionName());
        assertEquals("obj", ((ASTsimpleVariableReference) method.getStem()).getVariableName());
        assertEquals(Arrays.asList("A", "B"), Arrays.asList(((ASTstructureReference) args[1]).getStructureKeys()));
    }

    @Test
    void scriptComponentWithPropertiesAndMethods() {
        List<Node> page = parse("component accessors=\"true\" {\n"
                + "  property name=\"name\" type=\"string\";\n"
                + "  property numeric age;\n"
                + "  function getGreeting() { return \"Hi #this.name#\"; }\n"
                + "}");
        ASTcftag component = (ASTcftag) page.get(0);
        assertEquals("cfcomponent", component.getTagName());
        assertEquals("true", value(component.getAttrNode("accessors")));
        ASTcftag age = (ASTcftag) component.children[1];
        assertEquals("cfproperty", age.getTagName());
        assertEquals("numeric", value(age.getAttrNode("type")));
        assertEquals("age", value(age.getAttrNode("name")));
        assertInstanceOf(ASTcffunction.class, component.children[2]);
    }

    @Test
    void tryCatchFinallyInTagsAndScript() {
        List<Node> page = parse("<cftry><cfthrow message=\"m\">\n<cfcatch type=\"any\">caught</cfcatch>\n<cffinally>fin</cffinally></cftry>\n"
                + "<cfscript>try { x = 1; } catch (java.lang.Exception e) { rethrow; } finally { y = 2; }</cfscript>");
        ASTcftry tags = (ASTcftry) page.get(0);
        assertEquals("cfthrow", ((ASTcftag) tags.children[0]).getTagName());
        assertEquals(Arrays.asList("any"), Arrays.asList(tags.getCatchTypes()));
        assertSame(tags, ((Node) tags.catchBlocks.get(0)).jjtGetParent());
        assertEquals("fin", ((ASTpcdata) tags.finallyStmt.children[0]).buffer.toString());

        ASTcftry script = (ASTcftry) page.get(1).children[0];
        assertTrue(script.isCFScript());
        assertEquals(20, ((ASTcfscriptStatement) script.children[0]).getStatementType());
        assertEquals(Arrays.asList("java.lang.Exception"), Arrays.asList(script.getCatchTypes()));
        assertEquals(15, ((Node) script.catchBlocks.get(0)).children[0].id);
        assertSame(script, script.finallyStmt.jjtGetParent());
    }

    @Test
    void syntaxErrorsAnsweredWithMessageAndLine() {
        ParseException e = assertThrows(ParseException.class, () -> parse("<p>\n<cfset x = 1 +>\n"));
        assertEquals(2, e.getLine());
        assertEquals("Invalid CFML construct found on line 2 at column 15: unexpected >.", e.getMessage());

        e = assertThrows(CFMLParserBase.UnterminatedStringException.class, () -> parse("\n\n<cfset s = \"abc>"));
        assertEquals(3, e.getLine());

        e = assertThrows(ParseException.class, () -> parse("<cfscript>\nx = 1\ny = 2;\n</cfscript>"));
        assertEquals(3, e.getLine());
    }

    @Test
    void badTagNestingAnsweredWithMessageAndLine() {
        ParseException e = assertThrows(CFMLParserBase.InvalidEndTagNestingConfigurationException.class,
                () -> parse("<cfif x>\n<cfloop list=\"a\" index=\"i\">\n</cfif>\n</cfloop>"));
        assertEquals(3, e.getLine());
        assertEquals("The end tag </cfif> on line 3 at column 3 does not match the open tag cfloop (line 2).", e.getMessage());

        e = assertThrows(UnmatchedEndTagException.class, () -> parse("<cfoutput>\n<cfif x></cfoutput></cfif>"));
        assertEquals(2, e.getLine());

        e = assertThrows(InvalidTagNestingException.class, () -> parse("<cfif x>\n<cfloop list=\"a\" index=\"i\">\n<cfelse>"));
        assertEquals(3, e.getLine());
        assertTrue(e.getMessage().contains("cfelse"));
    }
}

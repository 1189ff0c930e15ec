/*
 * Builds a small syntax tree by hand, turns it into class bytes with PageAssembler and runs the
 * result on the page runtime to check what it writes. run assembles the tree and installs a
 * translator that hands back those bytes. It then loads the page through TemplateClassLoader and
 * wires a page context to a response whose writer collects the output. Finally it sets the given
 * variables and invokes runPage. add and var build nodes without a parser.
 */
package coldfusion.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.runtime.VariableScope;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.servlet.ServletResponse;

import org.junit.jupiter.api.Test;

/**
 * A tree built as the translator leaves it, assembled into classes, loaded
 * through a TemplateClassLoader and run on the page runtime: the loop over a
 * query, which no CFML text of the jobs can make yet (the pages of the jobs
 * run through the web application in parser.TranslatorTest).
 */
class AssemblerTest {

    /**
     * Returns all the text the page wrote; vars are name/value pairs, so an odd count fails on
     * vars[i + 1].
     */
    static String run(ASTstart root, Object... vars) throws Throwable {
        String path = "/assemblertest/page.cfm";
        NeoTranslationContext tc = new NeoTranslationContext("cfpage2ecfm", path);
        LinkedHashMap<String, byte[]> classes = new LinkedHashMap<String, byte[]>();
        new PageAssembler(tc, root, new ArrayList()).assemble(classes);
        // The translator ignores the path it is given and always returns this map, so the load
        // below gets the classes just assembled; the setting is global and stays in effect for
        // later loads.
        TemplateClassLoader.setTranslator(p -> classes);

        VariableScope variables = new VariableScope();
        CfJspPage page = TemplateClassLoader.newInstance(null, path, variables);
        NeoPageContext pc = new NeoPageContext(null, page, variables, null);
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        // The proxy answers getWriter with the writer over text and every other call with null.
        ServletResponse response = (ServletResponse) Proxy.newProxyInstance(AssemblerTest.class.getClassLoader(),
                new Class[] { ServletResponse.class }, (proxy, m, args) -> m.getName().equals("getWriter") ? writer : null);
        pc.initialize(null, null, response, null, false, 0, false);
        page.pageContext = pc;
        for (int i = 0; i < vars.length; i += 2) {
            // The test passes the name as "Q" while the tree reads "q", and the loop still finds
            // the query, as the expected output shows.
            pc.setAttribute((String) vars[i], vars[i + 1]);
        }
        // runPage is reached reflectively with setAccessible; an error thrown by the page arrives
        // wrapped in InvocationTargetException and is rethrown as its cause.
        Method runPage = CfJspPage.class.getDeclaredMethod("runPage");
        runPage.setAccessible(true);
        try {
            runPage.invoke(page);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            // Flushing in finally moves what the page wrote into text even when it threw.
            pc.getOut().flush();
        }
        return text.toString();
    }

    /**
     * Appends each child after the parent's existing children, points it back at the parent, and
     * returns the parent with an unchecked cast so calls can nest.
     */
    static <T extends Node> T add(Node parent, Node... children) {
        for (Node child : children) {
            parent.jjtAddChild(child, parent.jjtGetNumChildren());
            child.jjtSetParent(parent);
        }
        return (T) parent;
    }

    static ASTsimpleVariableReference var(String name) {
        Token t = Token.newToken(0);
        t.image = name;
        t.beginLine = 1;
        ASTsimpleVariableReference v = new ASTsimpleVariableReference(t);
        v.setType(Object.class);
        return v;
    }

    @Test
    void loopOverQueryRows() throws Throwable {
        // Two rows in a NAME column; the tree loops over q with iterator row and outputs row.NAME,
        // so the rows give "ann" then "bob".
        coldfusion.sql.QueryTable q = new coldfusion.sql.QueryTable(2, new String[] { "NAME" });
        q.setField(1, 1, "ann", false);
        q.setField(2, 1, "bob", false);
        ASTstructureReference name = new ASTstructureReference(new String[] { "NAME" });
        ASTsimpleVariableReference row = var("row");
        // row serves as the stem of row.NAME here, not as a value read by itself.
        row.isLeafReference = false;
        name.setStem(row);
        name.setType(Object.class);
        ASToperator text = add(new ASToperator(226), name);
        text.setType(String.class);
        ASTcfscriptStatement forin = new ASTcfscriptStatement(3);
        forin.setStatementType(10);
        forin.setNamedAttribute("COLLECTION", var("q"));
        forin.setNamedAttribute("ITERATOR", var("row"));
        add(forin, add(new StatementNode(8), text));
        assertEquals("annbob", run(add(new ASTstart(-1), forin), "Q", q));
    }
}

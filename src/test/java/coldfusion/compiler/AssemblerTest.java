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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletResponse;

import org.junit.jupiter.api.Test;

/**
 * Trees built as the translator leaves them, assembled into classes, loaded
 * through a TemplateClassLoader and run on the page runtime.
 */
class AssemblerTest {

    private static int pageCount;

    private static CfJspPage lastPage;

    // ------------------------------------------------------------ running a page

    static String run(ASTstart root, List functions, Object... vars) throws Throwable {
        String path = "/assemblertest/page" + (++pageCount) + ".cfm";
        NeoTranslationContext tc = new NeoTranslationContext("cfpage" + pageCount + "2ecfm", path);
        for (Object f : functions) {
            if (((ASTfunctionDefinition) f).isClosure())
                tc.getClosureTable().put(((ASTfunctionDefinition) f).getCodeGenName(), f);
        }
        LinkedHashMap<String, byte[]> classes = new LinkedHashMap<String, byte[]>();
        new PageAssembler(tc, root, functions).assemble(classes);
        TemplateClassLoader.setTranslator(p -> classes);

        VariableScope variables = new VariableScope();
        CfJspPage page = TemplateClassLoader.newInstance(null, path, variables);
        NeoPageContext pc = new NeoPageContext(null, page, variables, null);
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        ServletResponse response = (ServletResponse) Proxy.newProxyInstance(AssemblerTest.class.getClassLoader(),
                new Class[] { ServletResponse.class }, (proxy, m, args) -> m.getName().equals("getWriter") ? writer : null);
        pc.initialize(null, null, response, null, false, 0, false);
        page.pageContext = pc;
        lastPage = page;
        for (int i = 0; i < vars.length; i += 2) {
            pc.setAttribute((String) vars[i], vars[i + 1]);
        }
        page.registerUDFs();
        Method runPage = CfJspPage.class.getDeclaredMethod("runPage");
        runPage.setAccessible(true);
        try {
            runPage.invoke(page);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            pc.getOut().flush();
        }
        return text.toString();
    }

    static String run(ASTstart root, Object... vars) throws Throwable {
        return run(root, new ArrayList(), vars);
    }

    // ------------------------------------------------------------ building trees

    static Token tok(String image) {
        Token t = Token.newToken(0);
        t.image = image;
        t.beginLine = 1;
        return t;
    }

    static <T extends Node> T add(Node parent, Node... children) {
        for (Node child : children) {
            parent.jjtAddChild(child, parent.jjtGetNumChildren());
            child.jjtSetParent(parent);
        }
        return (T) parent;
    }

    static ASTstart page(Node... statements) {
        return add(new ASTstart(-1), statements);
    }

    static ExprNode lit(Object value) {
        return new ASTliteral(value);
    }

    static ExprNode cast(ExprNode e, Class to) {
        ASToperator op = add(new ASToperator(226), e);
        op.setType(to);
        return op;
    }

    static ASTsimpleVariableReference var(String name) {
        ASTsimpleVariableReference v = new ASTsimpleVariableReference(tok(name));
        v.setType(Object.class);
        return v;
    }

    static ExprNode op(int id, Class type, ExprNode... operands) {
        ASToperator op = add(new ASToperator(id), operands);
        op.setType(type);
        return op;
    }

    static ASTpcdata text(String s) {
        ASTpcdata p = new ASTpcdata(0);
        p.buffer = new StringBuffer(s);
        return p;
    }

    static StatementNode out(ExprNode e) {
        return add(new StatementNode(8), cast(e, String.class));
    }

    static ASTcfscriptStatement stmt(int type, Object... parts) {
        ASTcfscriptStatement s = new ASTcfscriptStatement(3);
        s.setStatementType(type);
        for (int i = 0; i < parts.length; i += 2) {
            s.setNamedAttribute((String) parts[i], (Node) parts[i + 1]);
        }
        return s;
    }

    static ASTcfscriptStatement set(ExprNode lval, ExprNode rval) {
        return stmt(3, "LVAL", lval, "RVAL", cast(rval, Object.class));
    }

    static ASTcfloop loop(Object[] attrs, Node... body) {
        ASTcfloop loop = add(new ASTcfloop(11), body);
        loop.tagName = "cfloop";
        for (int i = 0; i < attrs.length; i += 2) {
            loop.putAttrNode((String) attrs[i], (ExprNode) attrs[i + 1]);
        }
        return loop;
    }

    // ------------------------------------------------------------ jobs

    @Test
    void textExpressionsAndAssignment() throws Throwable {
        String s = run(page(text("Hello "), set(var("who"), lit("World")), out(var("who")),
                text(", "), out(op(200, double.class, cast(lit(1.5d), double.class), cast(var("n"), double.class))), text(", "),
                out(op(204, double.class, cast(lit(new coldfusion.runtime.CFInteger(3)), double.class), lit(2.0d)))), "N", "2");
        assertEquals("Hello World, 3.5, 6", s);
    }

    @Test
    void ifElse() throws Throwable {
        for (Object[] c : new Object[][] { { "2", "big" }, { "0", "small" } }) {
            ASTcfscriptStatement ifs = stmt(2, "PREDICATE", op(220, boolean.class, cast(var("n"), double.class), lit(1.0d)),
                    "ELSE", add(stmt(20), text("small")));
            add(ifs, text("big"));
            assertEquals(c[1], run(page(ifs), "N", c[0]));
        }
    }

    @Test
    void loops() throws Throwable {
        ASTcfloop range = loop(new Object[] { "FROM", lit(1.0d), "TO", lit(3.0d), "STEP", lit(1.0d), "INDEX", lit("i") },
                out(var("i")), text(","));
        ASTcfloop list = loop(new Object[] { "LIST", lit("a;b"), "DELIMITERS", lit(";"), "INDEX", lit("x") }, out(var("x")));
        ASTcfloop array = loop(new Object[] { "ARRAY", var("arr"), "ITEM", lit("y") }, out(var("y")));
        ASTcfloop struct = loop(new Object[] { "COLLECTION", var("st"), "ITEM", lit("k") }, out(var("k")));
        Map st = new LinkedHashMap();
        st.put("K1", "v");
        assertEquals("1,2,3,abpqK1", run(page(range, list, array, struct), "ARR", new ArrayList(Arrays.asList("p", "q")), "ST", st));

        coldfusion.sql.QueryTable q = new coldfusion.sql.QueryTable(2, new String[] { "NAME" });
        q.setField(1, 1, "ann", false);
        q.setField(2, 1, "bob", false);
        ASTstructureReference name = new ASTstructureReference(new String[] { "NAME" });
        ASTsimpleVariableReference row = var("row");
        row.isLeafReference = false;
        name.setStem(row);
        name.setType(Object.class);
        ASTcfscriptStatement forin = stmt(10, "COLLECTION", var("q"), "ITERATOR", var("row"));
        add(forin, out(name));
        assertEquals("annbob", run(page(forin), "Q", q));
    }

    static ASTcfcase caze(String tagName, ExprNode value, Node... body) {
        ASTcfcase c = add(new ASTcfcase(19), body);
        c.tagName = tagName;
        if (value != null)
            c.putAttrNode("VALUE", value);
        return c;
    }

    @Test
    void switchCase() throws Throwable {
        for (Object[] c : new Object[][] { { "1", "one" }, { "B", "ab" }, { "z", "other" } }) {
            ASTcfswitch sw = add(new ASTcfswitch(17), caze("cfcase", lit("1"), text("one")), caze("cfcase", lit("a,b"), text("ab")),
                    caze("cfdefaultcase", null, text("other")));
            sw.putAttrNode("EXPRESSION", var("x"));
            assertEquals(c[1], run(page(sw), "X", c[0]));
        }
        // a case value that is not a constant
        for (Object[] c : new Object[][] { { "7", "seven" }, { "8", "other" } }) {
            ASTcfswitch sw = add(new ASTcfswitch(17), caze("cfcase", var("y"), text("seven")), caze("cfdefaultcase", null, text("other")));
            sw.putAttrNode("EXPRESSION", var("x"));
            assertEquals(c[1], run(page(sw), "X", c[0], "Y", "7"));
        }
    }

    @Test
    void tryCatchFinally() throws Throwable {
        ASTcftry t = add(new ASTcftry(12), text("a"), out(var("undefinedVariable")), text("not reached"));
        ASTcfcatch c = add(new ASTcfcatch(-1), text("caught"));
        c.jjtSetParent(t);
        t.catchBlocks.add(c);
        t.finallyStmt = add(new ASTcffinally(-1), text(" finally"));
        t.finallyStmt.jjtSetParent(t);
        assertEquals("acaught finally", run(page(t)));

        // a return inside try runs the finally block first
        ASTcftry r = add(new ASTcftry(12), text("t"), ret(lit("r")), text("not reached"));
        r.finallyStmt = add(new ASTcffinally(-1), text("f"));
        r.finallyStmt.jjtSetParent(r);
        assertEquals("tf", run(page(r, text("not reached"))));
    }

    static ExprNode eq(String name, double value) {
        return op(222, boolean.class, cast(var(name), double.class), lit(value));
    }

    @Test
    void breakContinueReturn() throws Throwable {
        // a continue in a switch continues the loop
        ASTcfswitch sw = add(new ASTcfswitch(17), caze("cfcase", lit("2"), new StatementNode(10)));
        sw.putAttrNode("EXPRESSION", var("i"));
        ASTcfloop l = loop(new Object[] { "FROM", lit(1.0d), "TO", lit(9.0d), "STEP", lit(1.0d), "INDEX", lit("i") }, sw,
                add(stmt(2, "PREDICATE", eq("i", 4)), new ASTcfbreak(9)), out(var("i")));
        ASTreturnStatement ret = new ASTreturnStatement(5);
        ret.setNamedAttribute("RVAL", lit("x"));
        assertEquals("13", run(page(l, add(stmt(2, "PREDICATE", eq("i", 4)), ret), text("not reached"))));
    }

    public static class TestTag extends coldfusion.tagext.GenericTag {
        private String text;

        public void setText(String text) {
            this.text = text;
        }

        public int doStartTag() throws javax.servlet.jsp.JspException {
            try {
                pageContext.getOut().write("[" + text + ":");
            } catch (java.io.IOException e) {
                throw new javax.servlet.jsp.JspException(e);
            }
            return EVAL_BODY_INCLUDE;
        }

        public int doEndTag() throws javax.servlet.jsp.JspException {
            try {
                pageContext.getOut().write("]");
            } catch (java.io.IOException e) {
                throw new javax.servlet.jsp.JspException(e);
            }
            return EVAL_PAGE;
        }

        protected java.security.Permission getPermission() {
            return new coldfusion.tagext.GenericTagPermission("cf_test");
        }
    }

    @Test
    void tagThroughGenericTag() throws Throwable {
        ASTcftag tag = add(new ASTcftag(1), add(new TagBodyNode(101), text("body")));
        tag.tagClass = TestTag.class;
        tag.tagName = "cf_test";
        tag.tagVar = "tag0";
        tag.hasEndTag = true;
        tag.tagInfo = new javax.servlet.jsp.tagext.TagInfo("test", TestTag.class.getName(), "JSP", "", null, null,
                new javax.servlet.jsp.tagext.TagAttributeInfo[] { new javax.servlet.jsp.tagext.TagAttributeInfo("text", false, "java.lang.String", true) });
        tag.putAttrNode("text", cast(var("v"), String.class));
        assertEquals("<[hi:body]>", run(page(text("<"), tag, text(">")), "V", "hi"));
    }

    static ASTruntimeCall call(String name, ExprNode... args) {
        ASTruntimeCall call = new ASTruntimeCall(name, tok(name));
        ASTsimpleVariableReference stem = var(name);
        stem.isLeafReference = false;
        call.setStem(stem);
        call.setSimpleReference(true);
        call.setArguments(add(new ASTfuncparams(28), args));
        call.setType(Object.class);
        return call;
    }

    static ASTreturnStatement ret(ExprNode value) {
        ASTreturnStatement ret = new ASTreturnStatement(5);
        ret.setNamedAttribute("RVAL", cast(value, Object.class));
        return ret;
    }

    static ASTcffunction function(String name, String[] params, Node... body) {
        ASTcffunction f = new ASTcffunction(18);
        f.registerName(name);
        f.setStartToken(tok("function"));
        ASTparameterDefinition def = new ASTparameterDefinition(22);
        for (String p : params) {
            ASTexprlist attrs = new ASTexprlist(20);
            ASTtagAttribute attr = new ASTtagAttribute(21);
            attr.setName(tok("name"));
            attr.setConstantValue(tok(p));
            add(attrs, attr);
            ASTcfargument arg = new ASTcfargument(23);
            arg.setAttrList(attrs);
            add(def, arg);
            arg.registerArgument(def);
        }
        f.setParameterdefinition(def);
        add(f, def);
        return add(f, body);
    }

    @Test
    void functionsAndClosures() throws Throwable {
        ASTcffunction add = function("add", new String[] { "a", "b" },
                ret(op(200, double.class, cast(var("a"), double.class), cast(var("b"), double.class))));
        ASTcffunction twice = function("twice", new String[] { "x" }, ret(op(204, double.class, cast(var("x"), double.class), lit(2.0d))));
        twice.setClosure(true);
        String s = run(page(out(call("add", cast(lit(1.0d), Object.class), cast(var("two"), Object.class))), text(","),
                stmt(3, "LVAL", var("f"), "RVAL", twice), out(call("f", cast(lit(3.0d), Object.class)))), Arrays.asList(add, twice), "TWO", "2");
        assertEquals("3,6", s);

        coldfusion.runtime.UDFMethod udf = (coldfusion.runtime.UDFMethod) lastPage.pageContext.findAttribute("add");
        assertEquals("add", udf.getName());
        Map metadata = (Map) udf.getMetadata();
        assertEquals(2, ((Object[]) metadata.get("Parameters")).length);
        assertEquals(coldfusion.runtime.Closure.class, lastPage.pageContext.findAttribute("f").getClass().getSuperclass());
    }

    @Test
    void largePageIsSplit() throws Throwable {
        Node[] statements = new Node[6000];
        for (int i = 0; i < statements.length; i++)
            statements[i] = out(var("x"));
        String s = run(page(statements), "X", "x");
        assertEquals(6000, s.length());
        assertEquals("xxxxx", s.substring(0, 5));
        lastPage.getClass().getDeclaredMethod("__factor1", javax.servlet.jsp.tagext.Tag.class, javax.servlet.jsp.JspWriter.class);
    }
}

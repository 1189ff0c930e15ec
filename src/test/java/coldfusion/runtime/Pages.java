package coldfusion.runtime;

import coldfusion.tagext.GenericTag;
import coldfusion.util.Key;

import java.security.Permission;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

/**
 * Hand-written pages, components and functions shaped like the compiler's
 * output (calls into CfJspPage as the assemblers emit them). PageRuntimeTest's
 * translator hands their class files to TemplateClassLoader by template name.
 */
public class Pages {

    public static AttributeCollection meta(Object... kv) {
        return new AttributeCollection(kv);
    }

    /** Named arguments. */
    public static Struct args(Object... kv) {
        Struct s = new Struct();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            s.put(kv[i], kv[i + 1]);
        }
        return s;
    }

    /** scopes.cfm: plain, dotted and bracketed names in VARIABLES, REQUEST, APPLICATION and SERVER. */
    public static class Scopes extends CFPage {
        static final Object metadata = meta("name", "scopes");
        public Object getMetadata() { return metadata; }

        protected Object runPage() throws Throwable {
            JspWriter out = pageContext.getOut();
            Variable X = bindPageVariable("X", pageContext.getVariableScope(), null);
            X.set("one");                                                  // x = "one"
            _set("Y", 2.0);                                                // y = 2
            _structSetAt("VARIABLES", new Object[]{"Z"}, "zed");           // variables.z = "zed"
            _structSetAt("REQUEST", new Object[]{"R"}, "req");             // request.r = "req"
            _structSetAt("APPLICATION", new Object[]{"A"}, "app");         // application.a = "app"
            _structSetAt("SERVER", new Object[]{"S"}, "srv");              // server.s = "srv"
            _arraySetAt("P", new Object[]{"first", "second"}, "deep");     // p["first"]["second"] = "deep"
            out.write(Cast._String(_autoscalarize(X)) + "," + Cast._String(_autoscalarize("Y")) + ","
                    + Cast._String(_resolveAndAutoscalarize("Variables", new String[]{"z"})) + ","
                    + Cast._String(_resolveAndAutoscalarize("request", new String[]{"r"})) + ","
                    + Cast._String(_resolveAndAutoscalarize("APPLICATION", new String[]{"A"})) + ","
                    + Cast._String(_resolveAndAutoscalarize("server", new String[]{"s"})) + ","
                    + Cast._String(_resolveAndAutoscalarize("p", new String[]{"FIRST", "second"})) + ","
                    + Cast._String(_arrayGetAt("P", new Object[]{"First", "SECOND"})));
            return null;
        }
    }

    /** arrays.cfm: arrays and structs created by assignment, nested, indexed and measured. */
    public static class Arrays extends CFPage {
        static final Object metadata = meta("name", "arrays");
        public Object getMetadata() { return metadata; }

        protected Object runPage() throws Throwable {
            JspWriter out = pageContext.getOut();
            _arraySetAt("A", new Object[]{1}, "a");                        // a[1] = "a"
            _arraySetAt("A", new Object[]{3}, "c");                        // a[3] = "c"
            _arraySetAt("A", new Object[]{2}, "b");
            _arraySetAt("M", new Object[]{2, 2}, "x");                     // m[2][2] = "x" (2-dimensional)
            _structSetAt("S", new Object[]{"K", "INNER"}, 5.0);           // s.k.inner = 5
            _arraySetAt("S", new Object[]{"list"}, _get("A"));             // s["list"] = a (a copy)
            _arraySetAt("A", new Object[]{4}, "d");
            out.write(ArrayLen(_get("A")) + "," + Cast._String(_arrayGetAt("A", new Object[]{2})) + ","
                    + Cast._String(_arrayGetAt("A", new Object[]{-1})) + ","
                    + ArrayLen(_arrayGetAt("M", new Object[]{1})) + ","
                    + Cast._String(_arrayGetAt("M", new Object[]{2, 2})) + ","
                    + Cast._String(_resolveAndAutoscalarize("S", new String[]{"K", "INNER"})) + ","
                    + ArrayLen(_resolve("S", new String[]{"LIST"})) + ","
                    + _invoke(_get("A"), "size", new Object[0]));
            return null;
        }
    }

    /** output.cfm: text, values and the whitespace between tags. */
    public static class Output extends CFPage {
        static final Object metadata = meta("name", "output");
        public Object getMetadata() { return metadata; }

        protected Object runPage() throws Throwable {
            JspWriter out = pageContext.getOut();
            out.write("<p>");
            _whitespace(out, "\n\n    ");
            out.write(Cast._String(_div(7, 2)));
            _whitespace(out, "  ");
            out.write("</p>");
            return null;
        }
    }

    /** funcs.cfm: function add(required numeric a, b = 10) { var total = a + arguments.b; ...; return local.total; }. */
    public static class Funcs extends CFPage {
        static final Object metadata = meta("name", "funcs");
        public Object getMetadata() { return metadata; }

        public void registerUDFs() {
            registerUDF("ADD", new Funcs_add());
        }

        protected Object runPage() throws Throwable {
            JspWriter out = pageContext.getOut();
            out.write(Cast._String(_invokeUDF(_get("ADD"), "add", this, new Object[]{1, 2})) + ",");
            out.write(Cast._String(_invokeUDF(_get("ADD"), "add", this, new Object[]{5})) + ",");
            out.write(Cast._String(_invokeUDF(_get("ADD"), "add", this, Pages.args("B", 1, "a", 30))));
            return null;
        }
    }

    public static class Funcs_add extends UDFMethod {
        static final Object metadata = meta("name", "add", "access", "public");
        public Object getMetadata() { return metadata; }
        protected String[] getParamList() { return new String[]{"A", "B"}; }

        public Object runFunction(LocalScope __localScope, Object instance, CFPage parentPage, ArgumentCollection __arguments) throws Throwable {
            Variable ARGUMENTS = __localScope.bindInternal(Key.ARGUMENTS, __arguments);
            Variable THIS = __localScope.bindInternal(Key.THIS, instance);
            Variable TOTAL = __localScope.bindInternal("TOTAL");
            Variable A = _validateRequiredArg("A", "numeric", __arguments.getVariable(0), coldfusion.tagext.validation.CFTypeValidatorFactory.NUMERIC);
            if (__arguments.get(1) == null) {
                __arguments.put("B", 10.0);
            }
            TOTAL.set(Cast._double(parentPage._autoscalarize(A))                        // total = a + arguments.b
                    + Cast._double(parentPage._resolveAndAutoscalarize("ARGUMENTS", new String[]{"B"})));
            parentPage._set("FIRSTARG", parentPage._arrayGetAt("ARGUMENTS", new Object[]{1}));  // variables.firstArg = arguments[1]
            parentPage._set("LASTTOTAL", parentPage._get("TOTAL"));   // variables.lastTotal = total (local)
            return parentPage._resolveAndAutoscalarize("LOCAL", new String[]{"TOTAL"});
        }
    }

    /** component.cfc, the (empty) base of all components. */
    public static class BaseComponent extends CFComponent {
        static final AttributeCollection metadata = meta("name", "component");
        public Object getMetadata() { return metadata; }
        protected Object runPage() { return null; }
    }

    /** interface.cfc, the (empty) base of all interfaces. */
    public static class BaseInterface extends CFInterface {
        static final AttributeCollection metadata = meta("name", "interface");
        public Object getMetadata() { return metadata; }
        protected Object runPage() { return null; }
    }

    /** Greeter.cfc: interface { function greet(); }. */
    public static class Greeter extends CFInterface {
        static final AttributeCollection metadata = meta();
        public Object getMetadata() { return metadata; }
        protected Object runPage() { return null; }
        public void registerUDFs() { registerUDF("GREET", new Greeter_greet()); }
    }

    public static class Greeter_greet extends UDFMethod {
        static final Object metadata = meta("name", "greet");
        public Object getMetadata() { return metadata; }
        public Object runFunction(LocalScope l, Object i, CFPage p, ArgumentCollection a) { return null; }
    }

    /**
     * Person.cfc: component accessors=true implements=Greeter { property string name; property numeric age;
     * property name="level" validate="integer" validateParams="{min=1, max=10}";
     * this.kind = "person"; variables.created = true; function greet() { return "Hi " &amp; variables.name; } }.
     */
    public static class Person extends CFComponent {
        static final AttributeCollection metadata = meta("accessors", "true", "properties", new Object[]{
                meta("name", "name", "type", "string"), meta("name", "age", "type", "numeric"),
                meta("name", "level", "validate", "integer", "validateParams", "{min=1, max=10}")});
        public Object getMetadata() { return metadata; }
        protected String getImplements() { return "Greeter"; }
        public void registerUDFs() { registerUDF("GREET", new Person_greet()); }

        protected Object runPage() throws Throwable {
            _structSetAt("THIS", new Object[]{"KIND"}, "person");
            _structSetAt("VARIABLES", new Object[]{"CREATED"}, Boolean.TRUE);
            return null;
        }
    }

    public static class Person_greet extends UDFMethod {
        static final Object metadata = meta("name", "greet", "access", "public");
        public Object getMetadata() { return metadata; }

        public Object runFunction(LocalScope __localScope, Object instance, CFPage parentPage, ArgumentCollection __arguments) throws Throwable {
            __localScope.bindInternal(Key.THIS, instance);
            return "Hi " + Cast._String(parentPage._resolveAndAutoscalarize("VARIABLES", new String[]{"NAME"}));
        }
    }

    /** Employee.cfc: component extends=Person { function greet() { return super.greet() &amp; " at work"; } }. */
    public static class Employee extends CFComponent {
        static final AttributeCollection metadata = meta();
        public Object getMetadata() { return metadata; }
        protected String getExtends() { return "Person"; }
        public void registerUDFs() { registerUDF("GREET", new Employee_greet()); }
        protected Object runPage() { return null; }
    }

    public static class Employee_greet extends UDFMethod {
        static final Object metadata = meta("name", "greet", "access", "public");
        public Object getMetadata() { return metadata; }

        public Object runFunction(LocalScope __localScope, Object instance, CFPage parentPage, ArgumentCollection __arguments) throws Throwable {
            return Cast._String(parentPage._invoke(parentPage._get("SUPER"), "greet", new Object[0])) + " at work";
        }
    }

    /** Mute.cfc: component implements=Greeter { } (greet missing). */
    public static class Mute extends CFComponent {
        static final AttributeCollection metadata = meta();
        public Object getMetadata() { return metadata; }
        protected String getImplements() { return "Greeter"; }
        protected Object runPage() { return null; }
    }

    /** comps.cfm: p = new Person(); p.setName("Bob"); p.setAge(42); then reads back. */
    public static class Comps extends CFPage {
        static final Object metadata = meta("name", "comps");
        public Object getMetadata() { return metadata; }

        protected Object runPage() throws Throwable {
            JspWriter out = pageContext.getOut();
            _set("P", _createObject("Person", new Object[0]));
            Object same = _invoke(_get("P"), "setName", new Object[]{"Bob"});
            _invoke(_get("P"), "setAge", new Object[]{42});
            _set("E", CreateObject("component", "Employee"));
            _invoke(_get("E"), "setName", Pages.args("name", "Eve"));
            out.write((same == _get("P")) + "," + Cast._String(_invoke(_get("P"), "getName", new Object[0])) + ","
                    + Cast._String(_invoke(_get("P"), "getAge", new Object[0])) + ","
                    + Cast._String(_invoke(_get("P"), "greet", new Object[0])) + ","
                    + Cast._String(_resolveAndAutoscalarize("P", new String[]{"KIND"})) + ","
                    + Cast._String(_invoke(_get("E"), "greet", new Object[0])) + ","
                    + Cast._String(_invoke(_get("E"), "getName", new Object[0])));
            return null;
        }
    }

    /** params.cfm: cfparam, and &lt;cf_shout text="hi"&gt; through a GenericTag handler. */
    public static class Params extends CFPage {
        static final Object metadata = meta("name", "params");
        public Object getMetadata() { return metadata; }

        protected Object runPage() throws Throwable {
            JspWriter out = pageContext.getOut();
            Variable COLOR = bindPageVariable("COLOR", pageContext.getVariableScope(), null);
            checkSimpleParameter(COLOR, "red");                           // <cfparam name="color" default="red">
            _set("SIZE", "big");
            checkSimpleParameter(bindPageVariable("SIZE", pageContext.getVariableScope(), null), "small");
            _checkParam("request.level", "3", this);                      // <cfparam name="request.level" default="3">
            Shout tag = (Shout) _initTag(Shout.class, -1, parent);
            tag.setText("hi");
            _emptyTag(tag);
            out.write("," + Cast._String(_autoscalarize(COLOR)) + "," + Cast._String(_autoscalarize("SIZE")) + ","
                    + Cast._String(_resolveAndAutoscalarize("REQUEST", new String[]{"LEVEL"})));
            return null;
        }
    }

    /** A tag handler: writes its text upper-cased. */
    public static class Shout extends GenericTag {
        private String text;

        public void setText(String text) { this.text = text; }

        protected Permission getPermission() { return null; }

        public int doStartTag() throws JspException {
            try {
                pageContext.getOut().write(text.toUpperCase());
            } catch (java.io.IOException e) {
                throw new JspException(e);
            }
            return Tag.SKIP_BODY;
        }
    }
}

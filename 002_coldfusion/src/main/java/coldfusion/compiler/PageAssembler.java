package coldfusion.compiler;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFComponent;
import coldfusion.runtime.CFInterface;
import coldfusion.runtime.CfJspPage;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns a translated page into its class: a CFPage whose runPage() runs the
 * page's statements and whose registerUDFs() registers the page's functions,
 * each of which becomes a class of its own (FunctionAssembler). The
 * statements of a page too large for one method are factored out into
 * methods of their own.
 */
public class PageAssembler extends StmtAssembler {

    static final Method runPage = getDeclaredMethod(CFPageClass, "runPage", new Class[0]);

    static final Method registerUDFs = getInstanceMethod(CFPageClass, "registerUDFs", new Class[0]);

    static final Method registerUDF = getDeclaredMethod(CFPageClass, "registerUDF", new Class[] { StringClass, UDFMethodClass });

    static final Method registerUDFinScope = getDeclaredMethod(CfJspPageClass, "registerUDFinScope", new Class[] { StringClass,
            UDFMethodClass, coldfusion.runtime.LocalScope.class });

    static final Method registerStaticUDFs = getInstanceMethod(CfJspPageClass, "registerStaticUDFs", new Class[0]);

    static final Method runStaticBlock = getInstanceMethod(CfComponentClass, "runStaticBlock", new Class[0]);

    static final Method startStaticBlock = getDeclaredMethod(CfComponentClass, "startStaticBlock", new Class[0]);

    static final Method getStaticScope = getInstanceMethod(CfComponentClass, "getStaticScope", new Class[0]);

    /** At most this many nodes go into one method of a large page. */
    static final int FACTOR_SIZE = 1000;

    private final ASTstart root;

    private final List functions;

    private int factorCount;

    /** root: the page's statements; functions: the ASTfunctionDefinitions taken out of it. */
    public PageAssembler(NeoTranslationContext tc, ASTstart root, List functions) {
        this.tc = tc;
        this.root = root;
        this.functions = functions;
    }

    /** Puts the class of the page, then that of each of its functions, into classes (class name to bytes). */
    public void assemble(Map classes) throws IOException {
        String pagePath = coldfusion.tools.Compiler.removeAndGetBuildPathIfAdminPage(tc.getPagePath());
        Map metadata = tc.getComponentMetadata();
        Class superClass = metadata == null ? CFPageClass : root.parser != null && root.parser.isInterface() ? CFInterface.class : CFComponent.class;
        startClass(tc.getClassName(), superClass, new Class[0], pagePath);
        // every page answers its metadata; a plain page's is its name
        componentMethods(metadata != null ? metadata : java.util.Collections.singletonMap("NAME", pageName(pagePath)));

        factor(root);
        if (tc.staticSupport())
            createField(StaticScopeClass, getStaticScopeVarName(), 10);

        implementMethod(runPage, new String[0]);
        begin();
        declareImports();
        block(root.children);
        aconst(null);
        areturn();

        if (tc.staticSupport()) {
            // the static statements and functions, once per component class
            implementMethod(runStaticBlock, new String[0]);
            load(pageVar = findLocal("this"));
            invoke(startStaticBlock);
            Object once = ifne(null);
            mreturn(voidClass);
            setTarget(once, label());
            begin();
            load(pageVar);
            invokeVoid(registerStaticUDFs);
            tc.setProcessingStatic(true);
            block(root.children);
            tc.setProcessingStatic(false);
            mreturn(voidClass);

            implementMethod(registerStaticUDFs, new String[0]);
            for (Iterator it = functions.iterator(); it.hasNext();) {
                ASTfunctionDefinition function = (ASTfunctionDefinition) it.next();
                if (function.isClosure() || !function.isStatic())
                    continue;
                load(findLocal("this"));
                aconst(function.getNameToken().image);
                newFunction(function);
                load(findLocal("this"));
                invoke(getStaticScope);
                invokeVoid(registerUDFinScope);
            }
            mreturn(voidClass);
        }

        implementMethod(registerUDFs, new String[0]);
        for (Iterator it = functions.iterator(); it.hasNext();) {
            ASTfunctionDefinition function = (ASTfunctionDefinition) it.next();
            if (function.isClosure() || function.isStatic())
                continue;
            Object udf = createLocal(UDFMethodClass);
            newFunction(function);
            store(udf);
            if (tc.staticSupport()) {
                // a component's functions reach its static scope
                load(findLocal("this"));
                load(udf);
                load(findLocal("this"));
                invoke(getStaticScope);
                invokeVoid(linkStaticScope);
            }
            load(findLocal("this"));
            aconst(function.getNameToken().image);
            load(udf);
            invokeVoid(registerUDF);
        }
        mreturn(voidClass);

        classes.put(tc.getClassName(), getBytes());
        for (Iterator it = functions.iterator(); it.hasNext();) {
            new FunctionAssembler(tc, (ASTfunctionDefinition) it.next()).assemble(classes);
        }
    }

    /** The locals that statements use, in the method begun; a component's static scope in its field. */
    private void begin() {
        pageVar = findLocal("this");
        outVar = createLocal(JspWriterClass, "out");
        valueVar = createLocal(ObjectClass, "value");
        parentVar = createLocal(TagClass, "parent");

        load(pageVar);
        getfield(pageContext);
        invoke(getOut);
        store(outVar);
        load(pageVar);
        getfield(pageParent);
        store(parentVar);
        if (tc.staticSupport()) {
            load(pageVar);
            invoke(getStaticScope);
            putstatic(findField(getStaticScopeVarName()));
        }
    }

    private void newFunction(ASTfunctionDefinition function) {
        String functionClass = tc.getClassName() + "$func" + function.getCodeGenName();
        newinstance(functionClass);
        invokespecial(functionClass, "<init>");
    }

    /** The name of a page: its file name without the extension. */
    private static String pageName(String path) {
        String name = new java.io.File(path).getName();
        return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /**
     * In a component, a statement is assembled in runPage or in the static block as it is static or not; inside
     * it, every statement is.
     */
    Object assembleStatement(Node node) {
        if (!tc.staticSupport() || tc.allowAllProcessing() || node.isStatic() != tc.isProcessingStatic())
            return super.assembleStatement(node);
        tc.setallowAllProcessing(true);
        try {
            return super.assembleStatement(node);
        } finally {
            tc.setallowAllProcessing(false);
        }
    }

    /** A static variable of the component, or Name::variable of another: its Variable on the stack. */
    private Object staticVariable(ASTsimpleVariableReference var) {
        Object label = load(pageVar);
        if (var.isStaticAccessor()) {
            aconst(var.getAccessorReference());
            aconst(var.getCodegenVariableName());
            aconst(null);
            invoke(_resolveStaticAccessorVariable);
        } else {
            getstatic(findField(getStaticScopeVarName()));
            aconst(var.getCodegenVariableName());
            if (var.isLval()) {
                aconst(Integer.valueOf(var.getAccessModifier()));
                invoke(_declareStaticVariable);
            } else {
                aconst(null);
                invoke(_resolveStaticVariable);
            }
        }
        return label;
    }

    Object get(ASTsimpleVariableReference var) {
        if (!var.isStatic() && !var.isStaticAccessor())
            return super.get(var);
        Object label = load(pageVar);
        staticVariable(var);
        int incrDecrOp = isIncrDecrOperand(var);
        if (!var.isLeafReference) {
            invoke(getVar);
        } else if (incrDecrOp != -1) {
            iconst(incrDecrOp);
            invoke(getScalarVarIncrDecr);
        } else {
            invoke(getScalarVar);
        }
        return label;
    }

    Method simpleref(ASTsimpleVariableReference var, Method stringMethod, Method varMethod) {
        if (!var.isStatic() && !var.isStaticAccessor())
            return super.simpleref(var, stringMethod, varMethod);
        staticVariable(var);
        return varMethod;
    }

    Object assignVar(ASTsimpleVariableReference var, ExprNode rval) {
        if (!var.isStatic() && !var.isStaticAccessor())
            return super.assignVar(var, rval);
        Object label = staticVariable(var);
        invokeVoid(generateSetVarCode(rval));
        return label;
    }

    /**
     * The methods of a component (or interface) page: getMetadata() answers
     * one AttributeCollection per class, made in the static initializer from
     * the component's constant attributes and its properties' attributes;
     * getExtends()/getImplements()/getOutput() answer the EXTENDS/IMPLEMENTS/OUTPUT attributes.
     */
    private void componentMethods(Map metadata) {
        List values = new ArrayList();
        for (Iterator it = metadata.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            values.add(e.getKey());
            if (e.getValue() instanceof Object[]) {
                Object[] properties = (Object[]) e.getValue();
                Object[] collections = new Object[properties.length];
                for (int i = 0; i < properties.length; i++)
                    collections[i] = new AttributeCollection(new Object[0], (Map) properties[i]);
                values.add(collections);
            } else {
                values.add(e.getValue());
            }
        }
        Object field = createField(AttributeCollectionClass, "__metadata", 26);
        String previous = setMethod("<clinit>");
        newinstance(AttributeCollectionClass);
        newarray(ObjectClass, values.toArray());
        invokespecial(newAttributeCollection);
        putstatic(field);
        setMethod(previous);

        implementMethod(getDeclaredMethod(coldfusion.runtime.Metadata.class, "getMetadata", new Class[0]), new String[0]);
        getstatic(field);
        areturn();
        String[] names = { "getExtends", "EXTENDS", "getImplements", "IMPLEMENTS", "getOutput", "OUTPUT" };
        for (int i = 0; i < names.length; i += 2) {
            implementMethod(getDeclaredMethod(CfJspPage.class, names[i], new Class[0]), new String[0]);
            aconst(metadata.get(names[i + 1]));
            areturn();
        }
    }

    /**
     * Groups the statements of a large page into FactoredNodeAggregations of at most FACTOR_SIZE nodes; a static
     * statement of a component stays on its own, for the static block.
     */
    private void factor(StatementNode node) {
        if (node.children == null || node.countNodes() <= FACTOR_SIZE)
            return;
        List groups = new ArrayList();
        List group = new ArrayList();
        int size = 0;
        for (int i = 0; i < node.children.length; i++) {
            int n = node.children[i].countNodes();
            if (node.children[i].isStatic()) {
                if (!group.isEmpty())
                    groups.add(aggregate(node, group));
                groups.add(node.children[i]);
                group = new ArrayList();
                size = 0;
                continue;
            }
            if (size + n > FACTOR_SIZE && !group.isEmpty()) {
                groups.add(aggregate(node, group));
                group = new ArrayList();
                size = 0;
            }
            group.add(node.children[i]);
            size += n;
        }
        if (!group.isEmpty())
            groups.add(aggregate(node, group));
        node.children = (Node[]) groups.toArray(new Node[groups.size()]);
    }

    private FactoredNodeAggregation aggregate(StatementNode parent, List statements) {
        FactoredNodeAggregation factor = new FactoredNodeAggregation("__factor" + (factorCount++), "parent");
        factor.jjtSetParent(parent);
        for (int i = 0; i < statements.size(); i++) {
            Node statement = (Node) statements.get(i);
            statement.jjtSetParent(factor);
            factor.jjtAddChild(statement, i);
        }
        return factor;
    }
}

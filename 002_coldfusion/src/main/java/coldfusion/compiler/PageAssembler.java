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
        if (metadata != null)
            componentMethods(metadata);

        factor(root);

        implementMethod(runPage, new String[0]);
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

        declareImports();
        block(root.children);
        aconst(null);
        areturn();

        implementMethod(registerUDFs, new String[0]);
        for (Iterator it = functions.iterator(); it.hasNext();) {
            ASTfunctionDefinition function = (ASTfunctionDefinition) it.next();
            if (function.isClosure())
                continue;
            String functionClass = tc.getClassName() + "$func" + function.getCodeGenName();
            load(findLocal("this"));
            aconst(function.getNameToken().image);
            newinstance(functionClass);
            invokespecial(functionClass, "<init>");
            invokeVoid(registerUDF);
        }
        mreturn(voidClass);

        classes.put(tc.getClassName(), getBytes());
        for (Iterator it = functions.iterator(); it.hasNext();) {
            new FunctionAssembler(tc, (ASTfunctionDefinition) it.next()).assemble(classes);
        }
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

    /** Groups the statements of a large page into FactoredNodeAggregations of at most FACTOR_SIZE nodes. */
    private void factor(StatementNode node) {
        if (node.children == null || node.countNodes() <= FACTOR_SIZE)
            return;
        List groups = new ArrayList();
        List group = new ArrayList();
        int size = 0;
        for (int i = 0; i < node.children.length; i++) {
            int n = node.children[i].countNodes();
            if (size + n > FACTOR_SIZE && !group.isEmpty()) {
                groups.add(aggregate(node, group));
                group = new ArrayList();
                size = 0;
            }
            group.add(node.children[i]);
            size += n;
        }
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

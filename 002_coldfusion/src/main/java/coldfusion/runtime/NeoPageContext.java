package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.util.Key;

import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The page context of a running CFML page: its writer, its VARIABLES scope,
 * the function local scopes in call, and the request-wide scopes (REQUEST,
 * APPLICATION, SERVER) that pages of one request share. Looks names up
 * through the scopes and sets them.
 */
public class NeoPageContext extends PageContext {

    /** The SERVER scope where no runtime service is registered (which builds the server's). */
    private static final Map serverScope = Collections.synchronizedMap(new Struct());

    public CfJspPage page;

    private ServletContext servletContext;
    private Servlet servlet;
    private ServletRequest request;
    private ServletResponse response;
    private JspWriter out;
    private final Stack<JspWriter> writers = new Stack<JspWriter>();
    private VariableScope variableScope;
    private FusionContext fusionContext;
    private Map cfScopes;
    private final Stack<LocalScope> localScopes = new Stack<LocalScope>();
    private final Stack<VariableScope> superScopes = new Stack<VariableScope>();
    private final Stack<Boolean> wsSettings = new Stack<Boolean>();
    private final Stack<QueryTable> queryLoops = new Stack<QueryTable>();
    private final Hashtable tagHandlers = new Hashtable();
    private final Map attributes = new HashMap();
    private int currentLineNo;
    private String pageEncoding;

    public NeoPageContext(ServletContext servletContext, CfJspPage page, VariableScope variableScope, FusionContext fusionContext) {
        this.servletContext = servletContext;
        this.page = page;
        this.variableScope = variableScope != null ? variableScope : new VariableScope();
        this.fusionContext = fusionContext;
    }

    /**
     * The start of a request: its servlet objects, a writer onto the response, new request-wide scopes,
     * URL and FORM from the request's parameters, and the runtime service's SERVER scope.
     */
    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
            boolean needsSession, int bufferSize, boolean autoFlush) throws IOException {
        this.servlet = servlet;
        this.request = request;
        this.response = response;
        this.out = new NeoJspWriter(response.getWriter());
        Map scopes = new HashMap();
        scopes.put("REQUEST", new Struct());
        RuntimeService runtime = ServiceFactory.getRuntimeService();
        scopes.put("SERVER", runtime != null ? runtime.getServerScope() : serverScope);
        scopes.put("APPLICATION", ApplicationScopeTracker.getApplicationScope(fusionContext == null ? null : fusionContext.getApplicationName()));
        Map url = new Struct();
        Map form = new Struct();
        if (request != null) {
            putParameters(request, url, form);
        }
        scopes.put("URL", url);
        scopes.put("FORM", form);
        this.cfScopes = scopes;
    }

    /**
     * The request's parameters: those of the query string into url, the others (a posted form)
     * into form; the values of a name given more than once are joined by commas.
     */
    private static void putParameters(ServletRequest request, Map url, Map form) {
        Map<String, Integer> inQuery = new HashMap<String, Integer>();
        String query = request instanceof HttpServletRequest ? ((HttpServletRequest) request).getQueryString() : null;
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.length() > 0) {
                    inQuery.merge(URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8), 1, Integer::sum);
                }
            }
        }
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            String[] values = e.getValue();
            int n = Math.min(inQuery.getOrDefault(e.getKey(), 0), values.length);
            if (n > 0) {
                url.put(e.getKey(), String.join(",", Arrays.copyOfRange(values, 0, n)));
            }
            if (n < values.length) {
                form.put(e.getKey(), String.join(",", Arrays.copyOfRange(values, n, values.length)));
            }
        }
    }

    /**
     * Like a JSP page called by the caller: same request, response and writer. A template included
     * (sharing the caller's VARIABLES) in a function's call runs with that call's local scope.
     */
    public void initializeWith(PageContext caller) {
        this.servlet = (Servlet) caller.getPage();
        this.request = caller.getRequest();
        this.response = caller.getResponse();
        this.out = caller.getOut();
        this.servletContext = caller.getServletContext();
        LocalScope local = caller instanceof NeoPageContext ? ((NeoPageContext) caller).getActiveFunctionLocalScope() : null;
        if (local != null && ((NeoPageContext) caller).variableScope == variableScope) {
            localScopes.push(local);
        }
    }

    /** Reuses this context for another page of the caller's request. */
    public void initializeWith(CfJspPage page, PageContext caller, VariableScope variableScope) {
        this.page = page;
        if (variableScope != null) {
            this.variableScope = variableScope;
        }
        initializeWith(caller);
    }

    public void setImplicitCFScopes(Object scopes) {
        this.cfScopes = (Map) scopes;
    }

    public Object getCFScopes() {
        return cfScopes;
    }

    public FusionContext getFusionContext() {
        return fusionContext;
    }

    public VariableScope getVariableScope() {
        return variableScope;
    }

    public void setVariableScope(VariableScope variableScope) {
        this.variableScope = variableScope;
    }

    // ---- scopes

    /** The scope a name stands for (VARIABLES, LOCAL, ARGUMENTS, THIS, SUPER, REQUEST, ...), or null. */
    private Map scopeNamed(String name) {
        String n = name.toUpperCase();
        if (n.equals("VARIABLES")) {
            return variableScope;
        }
        LocalScope local = getActiveFunctionLocalScope();
        if (n.equals("LOCAL")) {
            return local;
        }
        if (n.equals("ARGUMENTS") || n.equals("THIS")) {
            if (local != null && local.get(n) instanceof Map) {
                return (Map) local.get(n);
            }
            Object v = variableScope.get(n);
            return v instanceof Map ? (Map) v : null;
        }
        if (n.equals("SUPER")) {
            VariableScope s = superScopes.isEmpty() ? null : superScopes.peek();
            return s == null ? null : (Map) s.get(Key.SUPER);
        }
        return cfScopes == null ? null : (Map) cfScopes.get(n);
    }

    /**
     * Looks a name up: a scope name gives the scope; otherwise the active function's
     * local scope, its ARGUMENTS (for a closure's call, then those of the call that made
     * the closure), then VARIABLES. With keys, the first key is then
     * looked up in what the name gave.
     */
    public boolean searchScopes(ScopeSearchResult ssr) {
        return search(ssr, false);
    }

    private boolean search(ScopeSearchResult ssr, boolean notLocScope) {
        Object value = null;
        Variable cell = null;
        int scope = 0;
        Map named = scopeNamed(ssr.name);
        if (named != null) {
            value = named;
        } else {
            // a closure's call looks on in the scopes of the call that made the closure
            for (LocalScope local = notLocScope ? null : getActiveFunctionLocalScope(); local != null && cell == null; local = local.enclosing) {
                cell = local.findCell(ssr.name);
                if (cell == null || !cell.isDefined()) {
                    cell = null;
                    Object args = local.get(Key.ARGUMENTS);
                    if (args instanceof ArgumentCollection && ((ArgumentCollection) args).containsKey(ssr.name)) {
                        cell = ((ArgumentCollection) args).getVariable(ssr.name);
                    }
                }
            }
            // in a query loop, the loop's query answers before VARIABLES
            Object column = cell == null && !queryLoops.isEmpty() ? member(queryLoops.peek(), ssr.name) : null;
            if (column != null) {
                value = column;
            } else {
                if (cell == null) {
                    cell = variableScope.findCell(ssr.name);
                    scope = 1;
                }
                if (cell == null || !cell.isDefined()) {
                    return false;
                }
                value = cell.value;
            }
        }
        if (ssr.keys != null && ssr.keys.length > 0) {
            value = member(value, ssr.keys[0]);
            cell = null;
            scope = 0;
            if (value == null) {
                return false;
            }
        }
        ssr.setResult(value, scope, cell);
        return true;
    }

    /**
     * The member of a struct by key, or of a query: its RECORDCOUNT, COLUMNLIST, CURRENTROW
     * (the row of the loop over it, else 1) or a column, or of another object (a caught
     * exception): its bean property; null when it has none.
     */
    private static Object member(Object container, Object key) {
        if (container instanceof Map) {
            return ((Map) container).get(key);
        }
        if (!(container instanceof QueryTable)) {
            return container == null ? null : new StructBean(container).get(key);
        }
        QueryTable q = (QueryTable) container;
        String name = Cast._String(key);
        if (name.equalsIgnoreCase("RECORDCOUNT")) {
            return Integer.valueOf(q.getRecordCount());
        }
        if (name.equalsIgnoreCase("CURRENTROW")) {
            return Integer.valueOf(Math.max(q.getCurrentRow(), 1));
        }
        if (name.equalsIgnoreCase("COLUMNLIST")) {
            return String.join(",", q.getColumnList());
        }
        int column = q.findColumn(name);
        return column == 0 ? null : q.getColumn(column);
    }

    /** The value of a name, dotted names followed through structs and queries; null when undefined. */
    public Object findAttribute(String name, boolean notLocScope) {
        String[] parts = name.split("\\.", -1);
        ScopeSearchResult ssr = new ScopeSearchResult(parts[0].trim());
        if (!search(ssr, notLocScope)) {
            return null;
        }
        Object value = ssr.get();
        for (int i = 1; i < parts.length; i++) {
            value = member(value, parts[i].trim());
            if (value == null) {
                return null;
            }
        }
        return value;
    }

    public Object findAttributeStrict(String name, boolean notLocScope) {
        return findAttribute(name, notLocScope);
    }

    public Object findAttribute(String name) {
        return findAttribute(name, false);
    }

    public void setAttribute(String name, Object value) {
        setAttribute(name, value, true);
    }

    /**
     * Sets a simple name: into the active function's local scope when declared
     * there (or its ARGUMENTS when an argument), for a closure's call then into those of
     * the call that made the closure, else into VARIABLES.
     * useLocalScope false skips the function's scopes.
     */
    public void setAttribute(String name, Object value, boolean useLocalScope) {
        cellFor(name, useLocalScope).set(value);
    }

    public void setAttribute_Final(String name, Object value) {
        Variable v = cellFor(name, true);
        v.set(value);
        v.markFinal();
    }

    private Variable cellFor(String name, boolean useLocalScope) {
        if (!CFVariableLexer.isValidVariableName(name)) {
            throw new coldfusion.tagext.validation.CFTypeValidatorFactory.InvalidVariableNameException(name);
        }
        // a closure's call assigns a name in the scopes of the call that made the closure when found there
        for (LocalScope local = useLocalScope ? getActiveFunctionLocalScope() : null; local != null; local = local.enclosing) {
            if (local.isDeclaredKey(name)) {
                return local.bindInternal(name);
            }
            Object args = local.get(Key.ARGUMENTS);
            if (args instanceof ArgumentCollection && ((ArgumentCollection) args).containsKey(name)) {
                return ((ArgumentCollection) args).getVariable(name);
            }
        }
        return variableScope.bindInternal(name);
    }

    /** The struct a simple name holds; a new struct is made the name's value when it holds none. */
    public Map SymTab_getMapFromSimpleValidName(String name) {
        Map scope = scopeNamed(name);
        if (scope != null) {
            return scope;
        }
        Object value = findAttribute(name, false);
        if (value == null) {
            value = new Struct();
            setAttribute(name, value);
        }
        return Cast._Map(value);
    }

    public Map SymTab_getMapFromSimpleValidName(Variable var) {
        if (var.inScope) {
            if (!var.isDefined()) {
                var.set(new Struct());
            }
            return Cast._Map(var.value);
        }
        return SymTab_getMapFromSimpleValidName(var.name);
    }

    public Map SymTab_setValidSimpleNameIfNonexistent(Variable var, Object value) {
        if (!var.isDefined()) {
            var.set(value);
        }
        return Cast._Map(var.value);
    }

    /** names[0] looked up through the scopes, then each further name as a key; null when any is missing. */
    public Object SymTab_resolveSplitName(String[] names) {
        ScopeSearchResult ssr = new ScopeSearchResult(names[0]);
        if (!searchScopes(ssr)) {
            return null;
        }
        Object value = ssr.get();
        for (int i = 1; i < names.length; i++) {
            value = member(value, names[i]);
            if (value == null) {
                return null;
            }
        }
        return value;
    }

    /** Sets map[k1][k2]...[kn] = value, creating the structs on the way (keys upper-cased unless preserveCase). */
    public void SymTab_setSplitNameInMap(Map map, Object[] indices, Object value, boolean preserveCase) {
        Map current = map;
        for (int i = 0; i < indices.length - 1; i++) {
            Object k = name(indices[i], preserveCase);
            Object next = current.get(k);
            if (!(next instanceof Map)) {
                next = new Struct();
                current.put(k, next);
            }
            current = (Map) next;
        }
        current.put(name(indices[indices.length - 1], preserveCase), CfJspPage._arrayAssign(value));
    }

    private static Object name(Object k, boolean preserveCase) {
        String s = Cast._String(k);
        return preserveCase ? s : s.toUpperCase();
    }

    /** A scope's own entry is made final; a deeper one is set as any other. */
    public void SymTab_setSplitNameInMap_Final(Map map, Object[] indices, Object value) {
        boolean preserveCase = FusionContext.getPreserveCaseForSerialize();
        if (map instanceof Scope && indices.length == 1) {
            ((Scope) map).put_Final((String) name(indices[0], preserveCase), CfJspPage._arrayAssign(value));
        } else {
            SymTab_setSplitNameInMap(map, indices, value, preserveCase);
        }
    }

    public void SymTab_setValidatedSplitNameInString(String stemName, Object[] indices, Object value, boolean validated, boolean preserveCase) {
        SymTab_setSplitNameInMap(SymTab_getMapFromSimpleValidName(stemName), indices, value, preserveCase);
    }

    public void SymTab_setValidatedSplitNameInString_Final(String stemName, Object[] indices, Object value) {
        SymTab_setSplitNameInMap_Final(SymTab_getMapFromSimpleValidName(stemName), indices, value);
    }

    // ---- function calls, components

    public LocalScope getActiveFunctionLocalScope() {
        return localScopes.isEmpty() ? null : localScopes.peek();
    }

    /** The local scope of the cfthread running this code; none on the request thread. */
    public LocalScope getThreadLocalScope() {
        return null;
    }

    public void pushNewFunctionLocalScope() {
        localScopes.push(new LocalScope());
    }

    public void popFunctionLocalScope() {
        localScopes.pop();
    }

    public void pushSuperScope(VariableScope superScope) {
        superScopes.push(superScope);
    }

    public void popSuperScope() {
        superScopes.pop();
    }

    /** The table when a query loop (cfoutput or cfloop query) runs over it; else null. */
    public QueryTable checkForQueryTable(QueryTable table) {
        return queryLoops.contains(table) ? table : null;
    }

    /** A query loop starts over the query: its columns answer names in the loop's body. */
    public void pushQueryLoop(QueryTable query) {
        queryLoops.push(query);
    }

    public void popQueryLoop() {
        queryLoops.pop();
    }

    public Object getTagHandlerInstance(Class tagClass, int slot) throws IOException {
        Integer key = Integer.valueOf(slot);
        Object tag = tagHandlers.get(key);
        if (tag == null || tag.getClass() != tagClass) {
            try {
                tag = tagClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
            tagHandlers.put(key, tag);
        }
        return tag;
    }

    // ---- output

    public JspWriter getOut() {
        return out;
    }

    public BodyContent pushBody() {
        writers.push(out);
        NeoJspWriter body = new NeoJspWriter(out);
        out = body;
        return body;
    }

    public JspWriter popBody() {
        out = writers.pop();
        return out;
    }

    public void pushWSManagementSetting(Boolean setting) {
        wsSettings.push(setting);
    }

    public void popWSManagementSetting() {
        wsSettings.pop();
    }

    /**
     * Writes whitespace from the page. With whitespace management on (the runtime
     * setting, or the one pushed for a component), a run of whitespace becomes one
     * newline when it holds one, else one space.
     */
    public void emitWhitespace(Writer out, String s) throws IOException {
        Boolean manage = wsSettings.isEmpty() ? null : wsSettings.peek();
        if (manage == null) {
            RuntimeService runtime = ServiceFactory.getRuntimeService();
            manage = runtime == null ? null : runtime.getWhitespace();
        }
        if (manage != null && manage.booleanValue()) {
            if (s.length() > 0) {
                out.write(s.indexOf('\n') >= 0 ? "\n" : " ");
            }
        } else {
            out.write(s);
        }
    }

    public void setPageEncoding(String encoding) {
        this.pageEncoding = encoding;
    }

    public int getCurrentLineNo() {
        return currentLineNo;
    }

    public void setCurrentLineNo(int lineNo) {
        this.currentLineNo = lineNo;
    }

    public void release(boolean reset) {
        if (reset) {
            localScopes.clear();
            superScopes.clear();
            wsSettings.clear();
            queryLoops.clear();
            tagHandlers.clear();
        }
    }

    // ---- javax.servlet.jsp.PageContext

    public void release() {
        release(true);
    }

    public HttpSession getSession() {
        return request instanceof HttpServletRequest ? ((HttpServletRequest) request).getSession(false) : null;
    }

    public Object getPage() {
        return servlet;
    }

    public ServletRequest getRequest() {
        return request;
    }

    public ServletResponse getResponse() {
        return response;
    }

    public Exception getException() {
        return null;
    }

    public ServletConfig getServletConfig() {
        return servlet == null ? null : servlet.getServletConfig();
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void forward(String relativeUrlPath) throws ServletException, IOException {
        request.getRequestDispatcher(relativeUrlPath).forward(request, response);
    }

    public void include(String relativeUrlPath) throws ServletException, IOException {
        include(relativeUrlPath, true);
    }

    public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException {
        if (flush) {
            out.flush();
        }
        request.getRequestDispatcher(relativeUrlPath).include(request, response);
    }

    public void handlePageException(Exception e) throws ServletException, IOException {
        throw new ServletException(e);
    }

    public void handlePageException(Throwable t) throws ServletException, IOException {
        throw new ServletException(t);
    }

    public void setAttribute(String name, Object value, int scope) {
        attributes.put(name, value);
    }

    /** A CFML name's value (JSP page attributes are CFML variables here). */
    public Object getAttribute(String name) {
        Object v = attributes.get(name);
        return v != null ? v : findAttribute(name, false);
    }

    public Object getAttribute(String name, int scope) {
        return getAttribute(name);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
        variableScope.remove(name);
    }

    public void removeAttribute(String name, int scope) {
        removeAttribute(name);
    }

    public int getAttributesScope(String name) {
        return getAttribute(name) != null ? PAGE_SCOPE : 0;
    }

    public Enumeration getAttributeNamesInScope(int scope) {
        return Collections.enumeration(variableScope.keySet());
    }

    public ExpressionEvaluator getExpressionEvaluator() {
        return null;
    }

    public VariableResolver getVariableResolver() {
        return null;
    }

    public ELContext getELContext() {
        return null;
    }
}

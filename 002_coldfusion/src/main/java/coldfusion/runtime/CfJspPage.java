/*
 * Runtime base for compiled CFML pages. A generated subclass supplies runPage, and the helpers
 * here do its work: variable reads and writes, dotted and indexed access into structs, arrays,
 * strings and queries, destructuring, comparisons, tag setup, function and member-function calls,
 * static-member access checks and cfparam. initialize binds the page to a NeoPageContext and the
 * caller's scopes; invoke swaps this page's path and context into the FusionContext around runPage
 * and restores them; release clears the variables scope, the context and any tags left on the
 * udfTags stack. Most instance helpers reach variables through pageContext, so initialize must run
 * first. Read helpers take optional increment and decrement codes and write the changed number
 * back through a matching set helper, and many results depend on whether the request preserves
 * null values.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;
import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.compiler.ExprClassLoader;
import coldfusion.debug.core.DebuggerExceptionWrapper;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.license.LicenseManager;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.stack.CFStack;
import coldfusion.monitor.util.CommonUtil;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.osgi.services.ExcelService;
import coldfusion.osgi.services.ImageService;
import coldfusion.runtime.java.MethodHandleData;
import coldfusion.runtime.java.MethodHandleFactory;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryColumn;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.sql.Table;
import coldfusion.sql.imq.Row;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.lang.CustomTag;
import coldfusion.tagext.lang.ImportedTag;
import coldfusion.tagext.lang.ModuleTag;
import coldfusion.tagext.validation.CFMLTagLibrary;
import coldfusion.tagext.validation.CFMLTagValidator;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.CaseKey;
import coldfusion.util.CaseSensitiveMap;
import coldfusion.util.DateUtils;
import coldfusion.util.FastHashtable;
import coldfusion.util.Key;
import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;
import coldfusion.xml.XmlNodeArray;
import coldfusion.xml.XmlNodeList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

/**
 * CfJspPage is the base class for compiled Coldfusion (.cfm) JSP files.
 */


public abstract class CfJspPage extends FusionFilter implements Metadata, Cloneable {
    
    /**
     * Set by initialize and cleared by release. Almost every instance helper below reads and
     * writes variables through it, so those helpers need initialize to have run first.
     */
    public NeoPageContext pageContext;
    /**
     * Enclosing tag passed to initialize. _isTopPage walks its getParent chain looking for a
     * ModuleTag.
     */
    public Tag parent;
    public String _tagStack;
    /**
     * Variables scope handed to NeoPageContext in initialize and used as the target of
     * registerUDF. bindPageVariables stores it; release clears it and drops the reference.
     */
    private VariableScope varScope;
    /**
     * Import path recorded by bindImportPath. It is passed along when components are looked up for
     * static access and for GetComponentMetadata.
     */
    public String importList;
    /**
     * Created on the first setResolvedComponentPath call. getResolvedComponentPath returns null
     * while it is still null.
     */
    private Map<String, Object[]> resolvedComponents;

    /**
     * Read once at class load from the coldfusion.resolvevarasBIF system property, default true.
     * When true, a failed lookup in _autoscalarize(String, int) falls back to a built-in page
     * method with the same lowercased name.
     */
    private static boolean autoscalarize_BIF;

    public boolean hasPseudoConstructor = true;

    /**
     * The page _getImplicitMethod asks next when this page's own implicit-method map has no entry,
     * which gives a chained lookup.
     */
    CfJspPage parentPage;

    static{
        String res_bif_str = System.getProperty("coldfusion.resolvevarasBIF", "true");
        autoscalarize_BIF = Boolean.parseBoolean(res_bif_str);
    }

    /**
     * Read from the coldfusion.compare.strict system property, default false. When true, the
     * _compare overloads skip numeric coercion and compare case-insensitive strings only.
     */
    public static final boolean STRICT_COMPARISION_CHECK = Boolean.valueOf(System.getProperty("coldfusion.compare.strict", "false"));
    
    /**
     * Method names that invokeMethodHandle checks in order to pack the receiver and all arguments
     * into one Object array for the (CFPage,Object[]) signature.
     */
    static final String PUSH = "push";
    static final String UNSHIFT = "unshift";
    
    /**
     * Matches a run of one or two single quotes, and each match is replaced by two quotes. So an
     * already doubled pair stays as it is: it's becomes it''s, it''s stays it''s, and three quotes
     * become four (a pair, then a single).
     */
    private static final Pattern STRING_ESCAPE_QUOTES_PATTERN;
    /**
     * Read from coldfusion.lang.mfunctions.enabled, default true. When false, the positional
     * _invoke skips the method-handle member-function search and the spreadsheet and image
     * lookups.
     */
    private static final boolean IS_MEMBER_FUNCTIONS_ENABLED = Boolean.valueOf(System.getProperty("coldfusion.lang.mfunctions.enabled", "true"));
    /**
     * Tags created in _initTag without a pool slot. They are pushed there and popped by
     * releaseTags, so tags left open by an interrupted UDF still get released. The stack is
     * created lazily and reset to null in _clone.
     */
    private Stack udfTags;
   

    static {
        STRING_ESCAPE_QUOTES_PATTERN = StringFunc.getPattern("'{1,2}", true);
    }

    public CfJspPage() {
        super(null);
    }

    /**
     * Binds this page to a page context for one run. The first call builds a NeoPageContext around
     * this page, varScope and the current FusionContext, then initialises it from the caller; a
     * later call reinitialises the existing context instead. The caller's CF scopes are then
     * shared into it and parent is recorded.
     */
    public NeoPageContext initialize(PageContext callerPageContext, Tag parent) {
        if (pageContext == null) {
            // Create a new NeoPageContext.
            pageContext = new NeoPageContext(callerPageContext.getServletContext(), this, varScope, FusionContext.getCurrent());
            // initialize like traditional JSP.
            pageContext.initializeWith(callerPageContext);
        } else {
            // Initialize pooled NeoPageContext to work with this page.
            pageContext.initializeWith(this, callerPageContext, varScope);
        }
        // inherit the CF scopes from the caller
        NeoPageContext caller = (NeoPageContext) callerPageContext;
        // The caller must be a NeoPageContext or the cast above fails. Sharing its scope set lets
        // this page read and write the same implicit scopes as the page that called it.
        pageContext.setImplicitCFScopes(caller.getCFScopes());
        this.parent = parent;
        return pageContext;
    }

    /**
     * Full release with reset set to true.
     */
    public void release() {
        release(true);
    }

    /**
     * Tears down in a fixed order: the variables scope first, then the page context, then any
     * leftover tags. The pageContext field is nulled even when the context itself is kept alive
     * for spawned threads, so this page cannot reach it afterwards.
     */
    public void release (boolean reset) {
        if (varScope != null) {
            varScope.clear();
            varScope = null;
        }

        if (pageContext != null) {
            FusionContext current = FusionContext.getCurrent();
            // The context is released only when a FusionContext is present and reports no spawned
            // threads. Threads still running may be using it, so in that case it is left alone.
            if (current != null && current.getSpawnedThreadCount() == 0) {
                // If there are Threads spawned and running then we should not release the pageContext
                pageContext.release(reset);                
            }
            pageContext = null;
        }

        // Runs even when pageContext was already null.
        releaseTags(reset);
    }

    /**
     * Pops every tag left on udfTags. GenericTag instances get the reset flag through releaseTag;
     * other tags get the plain JSP release. The stack object itself stays allocated, empty.
     */
    public void releaseTags(boolean reset) {
        if (udfTags != null) {
            // release any tags started but never completed
            // due to a UDF being terminated mid-execution after an exception handler
            while (!udfTags.isEmpty()) {
                Tag tag = (Tag) udfTags.pop();
                if (tag instanceof GenericTag) {
                    ((GenericTag) tag).releaseTag(reset);
                } else {
                    tag.release();
                }
            }
        }
    }

    /**
     * Runs the generated page body inside the caller's FusionContext. The current page path and
     * page context are swapped for this page's, runPage's result is stored as context.returnValue,
     * and the previous values are restored in finally. Nested includes therefore unwind to the
     * right page even when the body throws.
     */
    public void invoke(FusionContext context) throws Throwable {

        String oldPagePath = context.getPagePath();
        NeoPageContext oldPageContext = context.pageContext;
        context.setPagePath(getPagePath());
        context.pageContext = pageContext;

        try {
            // A CFInterface page has no body to run, so returnValue is left as it was.
            if(!(this instanceof CFInterface)){
                RequestMonitorData rmd = null;
                // A profiler stack frame is pushed only when code profiling is on and the
                // request's monitor data has a stack. Its line number comes from the calling
                // page's context, so oldPageContext must be non-null in that case.
                if (Configuration.INSTANCE.isCodeProfilerOn()) {
                    rmd = RequestMonitorData.getCurrent();
                }
                CFStack cfStack = null;
                if (rmd != null) {
                    cfStack = rmd.getCFStack();
                }
                if (null != cfStack) {
                    cfStack.pushStackFrame(getPagePath(), null, oldPageContext.getCurrentLineNo(), true);
                }
                context.returnValue = runPage();
                // The frame is popped only after a normal return, and only when the stack is not
                // empty.
                if (null != cfStack && !cfStack.isEmpty()) {
                    cfStack.popStackFrame();
                }
            }
        } catch (Throwable t) {
            // The debugger wrapper helper sees the throwable first and may throw its own wrapped
            // form. If it returns, the original throwable is rethrown unchanged.
            DebuggerExceptionWrapper.throwDebuggerWrapperException(t);
            throw t;
        } finally {
            context.setPagePath(oldPagePath);
            context.pageContext = oldPageContext;
        }
    }
    
    /**
     * Body of the compiled page, supplied by each concrete subclass. Its return value becomes the
     * FusionContext returnValue in invoke.
     */
    protected abstract Object runPage() throws Throwable;

    /**
     * The _get(String ...) overloads fill in defaults (no increment, local scope searched, not
     * null-tolerant) and all end in the four-argument form.
     */
    public final Object _get(String key) {
        return _get(key, -1);
    }

    public final Object _get(String key, boolean isSafe) {
        return _get(key, -1, false, isSafe);
    }

    public final Object _get(String key, int incrDecrOp) {
        return _get(key, incrDecrOp, false);
    }

    public final Object _get(String key, int incrDecrOp, boolean notLocScope) {
        return _get(key, incrDecrOp, notLocScope, false);
    }

    // incrDecrOp codes: 231 pre-decrement, 232 post-decrement, 233 pre-increment, 234 post-increment, -1 none
    public final Object _get(String key, int incrDecrOp, boolean notLocScope, boolean isSafe) {
        // Looks a name up through the page context scopes, optionally applies a numeric pre or
        // post increment or decrement, and writes the changed number back with _set(String,
        // double). Pre forms return the new double and post forms return the original object; for
        // example x="5" with 234 stores 6.0 and returns "5". An unknown code returns the value
        // unchanged.
        Object o;
        boolean preserveNull = false;
        // Because of the short-circuit, preserveNull is evaluated only when isSafe is false. An
        // isSafe read, or a request that does not preserve nulls, uses findAttribute; only a
        // non-safe read in null-preserving mode uses findAttributeStrict.
        if(isSafe || !(preserveNull = FusionContext.isPreserveNullValues())){
            o = pageContext.findAttribute(key, notLocScope);
        }else{
            o = pageContext.findAttributeStrict(key, notLocScope);
        }
        // A missing value becomes null for isSafe reads and in null-preserving mode, and
        // UndefinedVariableException otherwise. The increment code is not applied to a missing
        // value.
        if(o == null){
            if(isSafe){
                return null;
            }
            if(preserveNull){
                return null;
            }
            throw new UndefinedVariableException(key);            
        }
        if(incrDecrOp != -1) {
            double changedValue;
            switch (incrDecrOp) {
                case 231:
                    changedValue = Cast._double(o) - 1;
                    _set(key, changedValue);
                    return changedValue;
                case 232:
                    changedValue = Cast._double(o) - 1;
                    _set(key, changedValue);
                    return o;
                case 233:
                    changedValue = Cast._double(o) + 1;
                    _set(key, changedValue);
                    return changedValue;
                case 234:
                    changedValue = Cast._double(o) + 1;
                    _set(key, changedValue);
                    return o;
            }
        }
        return o;
    }


    /**
     * The Variable overloads default to no increment and to a lookup that throws when the variable
     * is missing.
     */
    public final Object _get(Variable var) {
        return _get(var, -1);
    }

    public final Object _get(Variable var, boolean isSafe) {
        return _get(var, -1, isSafe);
    }

    public final Object _get(Variable var, int incrDecrOp) {
        return _get(var, incrDecrOp, false);
    }

    /**
     * Reads through a compiled Variable binding. A bound, in-scope, defined variable is read
     * straight from var.value. Otherwise a ScopeSearchResult is run, against the component static
     * scope for static variables or the page context scopes for all others. With an increment
     * code, the change is written through a Variable: this one or the one the search found.
     */
    public final Object _get(Variable var, int incrDecrOp, boolean isSafe) {
        try {
            ScopeSearchResult ssr = null;

            boolean variableIsDefined = false;
            Object result;
            // If the variable is in scope, read from .value directly
            if (var.inScope && (variableIsDefined = var.isDefined())) {
                result = var.value;
            } else {
                ssr = new ScopeSearchResult(var.name);
                // Static variables are looked up only in the component's static scope. When
                // absent, the result is null in null-preserving mode and
                // UndefinedStaticVariableException otherwise.
                if (var.isStatic()) {
                    getComponentStaticScope().search(ssr);
                    if (!ssr.found()) {
                        if(FusionContext.isPreserveNullValues()){
                            return null;
                        }
                        throw new UndefinedStaticVariableException(var.name);
                    }
                    result = ssr.get();
                } else {
                    if (!pageContext.searchScopes(ssr))
                        throw new UndefinedVariableException(var.name);
                    result = ssr.get();
                    if (ssr.getScope() == 1)
                        var.value = result;
                }
            }
            if (incrDecrOp == -1) {
                return result;
            }
            // When the value came from a search, the increment must go to the Variable the search
            // located. A search that found nothing or returned no Variable raises
            // UndefinedVariableException for the name. Pre forms return temp.value after the set;
            // post forms return the value read before the change.
            Variable temp = var;
            if (!variableIsDefined) {
                if(!(ssr != null && ssr.found()) || !(ssr.getVariable() != null))
                    throw new UndefinedVariableException(temp.name);
                temp = ssr.getVariable();
            }

            switch(incrDecrOp)
            {
                case 231:
                    temp.set(Cast._double(result) - 1.0);
                    return temp.value;

                case 233:
                    temp.set(Cast._double(result) + 1.0);
                    return temp.value;

                case 232:
                    temp.set(Cast._double(result) - 1.0);
                    return result;

                case 234:
                    temp.set(Cast._double(result) + 1.0);
                    return result;

                default:
                    return result;
            }
        }
        catch(UndefinedVariableException ex){
            // With isSafe, an UndefinedVariableException raised anywhere in the try block becomes
            // null, including one raised during the increment step.
            if(isSafe){
                return null;
            }
            throw ex;
        }
    }

    /**
     * Only a CFComponent page owns a static scope; any other page gets null.
     */
    private StaticScope getComponentStaticScope(){
        if (this instanceof CFComponent) {
            return ((CFComponent)this).getStaticScope();
        }
        return null;
    }

    /**
     * Uses the same fast path as _get(Variable): a defined in-scope binding answers true without a
     * search. Otherwise a scope search decides, without reading the value or throwing.
     */
    public final boolean _isDefined(Variable variable) {
        if (variable.inScope && variable.isDefined()) {
            return true;
        } else {
            ScopeSearchResult ssr = new ScopeSearchResult(variable.name);
            return pageContext.searchScopes(ssr);
        }
    }

    private final void checkIfInvalidNullVariable(String name){
        // Only in null-preserving mode is a name flagged by CommonUtil.checkNullKey refused as a
        // variable name; in the other mode any name passes this check.
        if(CommonUtil.checkNullKey(name) && FusionContext.isPreserveNullValues()){
            throw new NullNotAllowedAsVariableNameException();
        }
    }
    

    public final void _set(String key, Object value) {
        // Validates the name, then stores the value through _arrayAssign, so an array value is
        // copied unless the request passes arrays by reference.
        checkIfInvalidNullVariable(key);
        pageContext.setAttribute(key, _arrayAssign(value));
    }

    /**
     * Same as _set but marks the variable final.
     * @param key Name of the variable
     * @param value Value of the variable
     */
    public final void _set_Final(String key, Object value) {
        checkIfInvalidNullVariable(key);
        pageContext.setAttribute_Final(key, _arrayAssign(value));
    }

    public final void _setNonLocalScope(String key, Object value) {
        checkIfInvalidNullVariable(key);
        pageContext.setAttribute(key, _arrayAssign(value), false);
    }

    /**
     * A primitive number is boxed and stored directly; there is no array-copy step.
     */
    public final void _set(String key, double value) {
        checkIfInvalidNullVariable(key);
        pageContext.setAttribute(key, Double.valueOf(value));
    }

    /**
     * Handles one entry of struct destructuring by copying container[containerKey] to a variable.
     * Nothing is assigned when the container is null or the value is null. The exception is
     * null-preserving mode, where a key that is present with a null value assigns null.
     */
    public final void _setDref_Struct(String key, Map container, Object containerKey, boolean isFinal) {
        Object value;
        if (container == null || ((value = container.get(containerKey)) == null && !(FusionContext.isPreserveNullValues() && container.containsKey(containerKey)))) {
            return;
        }
        __setDref(key, containerKey, value, isFinal);
    }

    /**
     * Destructuring with a default. A null container yields the default. Without null
     * preservation, a null value takes the default, and a null default assigns nothing. With null
     * preservation the default is used only when the key is absent, and a key present with null
     * assigns null. In that mode the container must be non-null whenever the value is null,
     * because containsKey is called on it.
     */
    public final void _setDref_Struct(String key, Map container, Object containerKey, boolean isFinal, Object defaultValue) {
        Object value = container != null ? container.get(containerKey) : defaultValue;
        if (value == null) {            
            if(!FusionContext.isPreserveNullValues()){
                if (defaultValue == null) {
                    return;
                }
                value = defaultValue;
            }else{
                if (!container.containsKey(containerKey)) {
                    __setDref(key, containerKey, defaultValue, isFinal);
                    return;
                }
            }
        }
        __setDref(key, containerKey, value, isFinal);
    }

    private void __setDref(String key, final Object containerKey, final Object value, boolean isFinal) {
        // A null key means the pattern names the variable after the container key itself, so {a} =
        // s sets a from s.a. An explicit name must be non-empty, must not start with a digit or a
        // dot, and must pass the lexer's name check. So 1x or .a raises
        // InvalidVariableNameException.
        if (key == null) {
            key = Cast._String(containerKey);
        } else if (key.length() == 0 || Character.isDigit(key.charAt(0)) || key.charAt(0) == '.'
                || !CFVariableLexer.isValidVariableName(key)) {
            throw new CFTypeValidatorFactory.InvalidVariableNameException(key);
        }
        if (isFinal) {
            _set_Final(key, value);
        } else {
            _set(key, value);
        }
    }

    /**
     * Uses the same presence rule as _setDref_Struct, but the target is a nested path (stem plus
     * indices) set through the struct-assignment helpers.
     */
    public final void _structSetAtDRef(Object stem, Object[] indices, Map container, Object containerKey, boolean isFinal) throws IllegalAccessException {
        Object value;
        if (container == null || ((value = container.get(containerKey)) == null && !(FusionContext.isPreserveNullValues() && container.containsKey(containerKey)))) {
            return;
        }
        __setDref(stem, indices, containerKey, value, isFinal);
    }

    /**
     * Default handling mirrors the variable form of _setDref_Struct, with the nested path as the
     * target.
     */
    public final void _structSetAtDRef_Default(Object stem, Object[] indices, Map container, Object containerKey,
                                              boolean isFinal, Object defaultValue) throws IllegalAccessException {
        Object value = container != null ? container.get(containerKey) : defaultValue;
        if (value == null) {
            if(!FusionContext.isPreserveNullValues()){
                if (defaultValue == null) {
                    return;
                }
                value = defaultValue;
            }else{
                if (!container.containsKey(containerKey)) {
                    __setDref(stem, indices, containerKey, defaultValue, isFinal);
                    return;
                }
            }
        }
        __setDref(stem, indices, containerKey, value, isFinal);
    }

    private void __setDref(Object stem, Object[] indices, final Object containerKey, final Object value, boolean isFinal) throws IllegalAccessException {
        // Without explicit indices, the target path is the container key alone.
        if(indices == null){
            indices = new Object[]{containerKey};
        }
        if (isFinal) {
            _structSetAt_Final(stem, indices, value);
        } else {
            _structSetAt(stem, indices, value);
        }
    }

    /**
     * A missing key yields an empty map or list, so a nested destructuring pattern over it binds
     * nothing instead of failing on null. These empty collections come from java.util.Collections
     * and are immutable.
     */
    public final static Object _dref_map_get(Map container, Object containerKey, boolean forStruct) {
        Object value = container.get(containerKey);
        return value != null ? value : (forStruct) ? Collections.emptyMap() : Collections.emptyList();
    }

    /**
     * A missing key yields the default, converted with Cast._Map or Cast._List to match the kind
     * of nested pattern.
     */
    public final static Object _dref_map_get(Map container, Object containerKey, boolean forStruct, Object defaultValue) {
        final Object value = container.get(containerKey);
        return value != null ? value : (forStruct) ? Cast._Map(defaultValue) : Cast._List(defaultValue);
    }



    /**
     * Rest element of struct destructuring. The whole container is duplicated and each key already
     * consumed is removed, so the source map is left untouched. Example: {a:1,b:2,c:3} with
     * keysToRemove [a] gives {b:2,c:3}. An IllegalAccessException from duplication is rethrown
     * wrapped in a RuntimeException.
     */
    public final static Object _dref_map_rest(Map container, List<Object> keysToRemove) {
        try {
            Map clone = Cast._Map(ObjectDuplicator.duplicate(container));
            for (Object key : keysToRemove) {
                clone.remove(key);
            }
            return clone;
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Array destructuring into an indexed target. Each call consumes exactly one element from the
     * shared iterator, so the calls must run in pattern order. An exhausted iterator assigns
     * nothing, and a null element is skipped unless null values are preserved.
     */
    public final void _setDref_Array(String varName, Object[] indices, CFObjectIterable container, boolean isFinal) {
        if (container == null || !container.hasNext()) {
            return;
        }
        final Object value = container.next();
        if (value == null && !FusionContext.isPreserveNullValues()) {
            return;
        }
        if (isFinal) {
            _arraySetAtFinal(varName, indices, value);
        } else {
            _arraySetAt(varName, indices, value);
        }
    }

    /**
     * With a default: an exhausted or null container supplies the default. Outside null-preserving
     * mode a null value falls back to the default, and when that is also null nothing is assigned.
     * In null-preserving mode a null element is assigned as null.
     */
    public final void _setDref_Array(String varName, Object[] indices, CFObjectIterable container, boolean isFinal, Object defaultValue) {
        final Object value;
        if (container != null && container.hasNext()) {
            value = container.next();
        } else {
            value = defaultValue;
        }
        if (value == null && !FusionContext.isPreserveNullValues()) {
            if (defaultValue == null) {
                return;
            }
            if (isFinal) {
                _arraySetAtFinal(varName, indices, defaultValue);
            } else {
                _arraySetAt(varName, indices, defaultValue);
            }
            return;
        }
        if (isFinal) {
            _arraySetAtFinal(varName, indices, value);
        } else {
            _arraySetAt(varName, indices, value);
        }
    }

    /**
     * Simple-variable form of array destructuring. The next element goes to key through _set, so
     * array values are copied according to _arrayAssign.
     */
    public final void _setDref_Array(String key, CFObjectIterable container) {
        if (container == null || !container.hasNext()) {
            return;
        }
        final Object value = container.next();
        if (value == null && !FusionContext.isPreserveNullValues()) {
            return;
        }
        _set(key, value);
    }

    /**
     * Same as above, with the default used when the iterator is exhausted or when the element is
     * null outside null-preserving mode.
     */
    public final void _setDref_Array(String key, CFObjectIterable container, Object defaultValue) {
        final Object value;
        if (container != null && container.hasNext()) {
            value = container.next();
        } else {
            value = defaultValue;
        }
        if (value == null && !FusionContext.isPreserveNullValues()) {
            if (defaultValue == null) {
                return;
            }
            _set(key, defaultValue);
            return;
        }
        _set(key, value);
    }

    /**
     * Final-variable form with the same element and null rules, stored with _set_Final.
     */
    public final void _setDref_Array_Final(String key, CFObjectIterable container) {
        if (container == null || !container.hasNext()) {
            return;
        }
        final Object value = container.next();
        if (value == null && !FusionContext.isPreserveNullValues()) {
            return;
        }
        _set_Final(key, value);
    }

    /**
     * Final-variable form with a default, using the same fallback order as the non-final default
     * form.
     */
    public final void _setDref_Array_Final(String key, CFObjectIterable container, Object defaultValue) {
        final Object value;
        if (container != null && container.hasNext()) {
            value = container.next();
        } else {
            value = defaultValue;
        }
        if (value == null && !FusionContext.isPreserveNullValues()) {
            if (defaultValue == null) {
                return;
            }
            _set_Final(key, defaultValue);
            return;
        }
        _set_Final(key, value);
    }
     /**
      * Nested-path target fed from an iterator. The next element is assigned whatever it is, null
      * included; an exhausted iterator assigns nothing.
      */
     public final void _structSetAtDRef(Object stem, Object[] indices, CFObjectIterable container) throws IllegalAccessException {
        if (container == null || !container.hasNext()) {
            return;
        }
        _structSetAt(stem, indices, container.next());
    }



    /**
     * Nested-path target with a default. An exhausted iterator, or a null element outside
     * null-preserving mode, takes the default; a null default then assigns nothing.
     */
    public final void _structSetAtDRef_Default(Object stem, Object[] indices, CFObjectIterable container,
                                              Object defaultValue) throws IllegalAccessException {
        final Object value;
        if (container != null && container.hasNext()) {
            value = container.next();
        } else {
            value = defaultValue;
        }
        if (value == null && !FusionContext.isPreserveNullValues()) {
            if (defaultValue == null) {
                return;
            }
            _structSetAt(stem, indices, defaultValue);
            return;
        }
        _structSetAt(stem, indices, value);
    }

    /**
     * Final nested-path target that receives the next iterator element.
     */
    public final void _structSetAt_FinalDRef(Object stem, Object[] indices, CFObjectIterable container) throws IllegalAccessException {
        if (container == null || !container.hasNext()) {
            return;
        }
        _structSetAt_Final(stem, indices, container.next());
    }



    /**
     * Final nested-path target using the same default rules as _structSetAtDRef_Default.
     */
    public final void _structSetAt_FinalDRef_Default(Object stem, Object[] indices, CFObjectIterable container,
                                              Object defaultValue) throws IllegalAccessException {
        final Object value;
        if (container != null && container.hasNext()) {
            value = container.next();
        } else {
            value = defaultValue;
        }
        if (value == null && !FusionContext.isPreserveNullValues()) {
            if (defaultValue == null) {
                return;
            }
            _structSetAt_Final(stem, indices, defaultValue);
            return;
        }
        _structSetAt_Final(stem, indices, value);
    }

    

    /**
     * Decides whether two runtime classes are compared as numbers in _strictCompare. It is true
     * when both are OleDate or both are OleDateTime, or when one class maps to the other in the
     * table below. Example: OleDate against OleDateTime gives false, because both map to Time and
     * neither maps to the other.
     */
    private static boolean isEquivalentType(Class type1, Class type2) {
        // The table is rebuilt on every call and maps both CF date types to java.sql.Time.
        Map<Class, Class> cfToSqlType = new HashMap<Class, Class>();
        cfToSqlType.put(OleDateTime.class, Time.class);
        cfToSqlType.put(OleDate.class, Time.class);

        if (type1.equals(type2)) {
            if (type1.equals(OleDate.class) || type1 == OleDateTime.class) return true;
        }

        if (type2.equals(cfToSqlType.get(type1)) || type1.equals(cfToSqlType.get(type2)))
            return true;

        return false;
    }



    /**
     * Strict comparison returning a signed double (negative, zero or positive). Two nulls are
     * equal, and in null-preserving mode null sorts below any value. CFBoolean values become
     * booleans and query columns become their first cell. Numbers, or equivalent date types,
     * compare as numbers when both convert, so 3 against 5 gives -2. OleDateTime against Timestamp
     * compares as dates.
     */
    public static double _strictCompare(Object a, Object b) {
        if (a == null) {
            if (b == null) {
                return 0;
            } else if (FusionContext.isPreserveNullValues()) {
                return -1;
            }
        } else if (b == null && FusionContext.isPreserveNullValues()) {
            return 1;
        }
        if (a instanceof CFBoolean) a = Cast._boolean(a);
        if (b instanceof CFBoolean) b = Cast._boolean(b);

        if (a instanceof QueryColumn) a = ((QueryColumn) a).get(0);
        if (b instanceof QueryColumn) b = ((QueryColumn) b).get(0);

        if (isEquivalentType(a.getClass(), b.getClass()) || (a instanceof Number && b instanceof Number)) {
            Double d1, d2;
            d2 = Cast._double(b, true, false);
            if (d2 != null) {
                d1 = Cast._double(a, true, false);
                if (d1 != null) {
                    return d1 - d2;
                }
            }
        }

        if (a instanceof OleDateTime && b instanceof Timestamp || b instanceof OleDateTime && a instanceof Timestamp) {
            return DateUtils.compareDate((Date)a, (Date)b);
        }


        // Differing classes that reach this point are reported as 1, so this path does not find
        // them equal. Objects of the same class compare as case-insensitive strings.
        if(a.getClass() != b.getClass()){
            return 1;
        }
        return _compareStrict(a, b);
    }

    /**
     * Loose comparison. After the same null rules as _strictCompare, and unless
     * STRICT_COMPARISION_CHECK is set, both sides are tried as doubles and their difference is
     * returned. Two strings are tried numerically only when each looks like a boolean, number or
     * date, so "10" against "9" is positive while "abc" against "10" compares text. Anything not
     * convertible ends in a case-insensitive string comparison, so "Apple" against "apple" gives
     * 0.
     */
    public static double _compare(Object a, Object b) {
        if(a == null){
            if(b == null){
                return 0;
            }else if(FusionContext.isPreserveNullValues()) {
                return -1;
            }
        }else if(b == null && FusionContext.isPreserveNullValues()){
            return 1;
        }
        if (!STRICT_COMPARISION_CHECK) {
            Double d1, d2;
            boolean castToDouble = true;
            if (a instanceof String && b instanceof String) {
                String astr = (String) a;
                String bstr = (String) b;
                castToDouble = Utils.isBooleanOrNumericOrDateCandidate(astr) && 
                               Utils.isBooleanOrNumericOrDateCandidate(bstr);    
            }

            if (castToDouble) {
                // b is converted first, and a only when b succeeds. A null result from either
                // conversion drops through to the string comparison.
                d2 = Cast._double(b, true, false);
                if (d2 != null) {
                    d1 = Cast._double(a, true, false);
                    if (d1 != null) {
                        return d1 - d2;
                    }
                }
            }
        }
        return _compareStrict(a, b);
    }
    
    /**
     * Text fallback: both sides go through Cast._String, then compareToIgnoreCase, whose int
     * result is widened to double.
     */
    private static double _compareStrict(Object a, Object b) {
        String s1 = Cast._String(a),
               s2 = Cast._String(b);
        return s1.compareToIgnoreCase(s2);
    }

    /**
     * Comparison against a primitive number. A string is trimmed before the candidate test, so "
     * 12 " still compares numerically. Non-numeric text is compared as text against the number's
     * string form.
     */
    public static double _compare(Object a, double d2) {
        Double d1;
        if (!STRICT_COMPARISION_CHECK) {
            boolean castToDouble = true;
            if (a instanceof String) {
                String str = (String) a;
                castToDouble = Utils.isBooleanOrNumericOrDateCandidate(str.trim());
            }
            if (castToDouble) {
                d1 = Cast._double(a, true, false);
                if (d1 != null) {
                    return d1 - d2;
                }
            }
        }
        return _compareStrict(a, d2);
    }
        
    
        /**
         * In null-preserving mode, a null left side sorts below the number.
         */
        private static double _compareStrict(Object a, double d2) {
        if(a == null && FusionContext.isPreserveNullValues()){
            return -1;
        }
        String s1 = Cast._String(a),
               s2 = Cast._String(d2);
        return s1.compareToIgnoreCase(s2);
    }

    /**
     * Reversed-argument form: the operands are swapped and the result negated, so _compare(5, x)
     * is the negation of _compare(x, 5).
     */
    public static double _compare(double d1, Object b) {
        return - _compare(b, d1);
    }

    /**
     * Once the null rules are passed, comparison with a string operand is textual, even for
     * numeric values. A value whose text is "10" therefore sorts before "9". The null rules match
     * _compare(Object, Object).
     */
    public static double _compare(Object a, String s2) {
        if(a == null){
            if(s2 == null){
                return 0;
            }else if(FusionContext.isPreserveNullValues()) {
                return -1;
            }
        }else if(s2 == null && FusionContext.isPreserveNullValues()){
            return 1;
        }
        
        String s1 = Cast._String(a);
        return s1.compareToIgnoreCase(s2);
    }
    
    /**
     * Negated reversed form, as for the double variant.
     */
    public static double _compare(String s1, Object b) {
        return - _compare(b, s1);
    }

    /**
     * Case-insensitive substring test that slides a region match across a. An empty b matches at
     * position 0, so it is found in any string, an empty a included. A b longer than a is not
     * found.
     */
    public static boolean _contains(String a, String b) {
        int blen = b.length();
        int alen = a.length();
        if (blen <= alen) {
            for (int i = 0; i <= alen - blen; i++) {
                if (a.regionMatches(true, i, b, 0, blen))
                    return true;
            }
        }
        return false;
    }

    public final Object _arrayGetAt(Variable vArray, Object[] indices) throws IllegalAccessException {
        return _arrayGetAt(vArray, indices, -1);
    }

    public final Object _arrayGetAt(Variable vArray, boolean hasSafeStemHook,  Object[] indices, Object[] safeHookIndices) throws IllegalAccessException {
        return _arrayGetAt(vArray, hasSafeStemHook, indices, safeHookIndices, -1);
    }

     public final Object _arrayGetAt(String vArray, boolean hasSafeStemHook, Object[] indices, Object[] safeHookIndices) throws IllegalAccessException {
        return _arrayGetAt(vArray, hasSafeStemHook, indices, safeHookIndices, -1);
    }



    /**
     * Indexed read through a Variable with per-index null-tolerance markers. The stem is read with
     * isSafe set to hasSafeStemHook, and the index chain is walked by the form that takes
     * safeHookIndices. Any increment is written back with _arraySetAt on the same Variable and
     * indices; pre forms return the new Double, post forms the value read.
     */
    public final Object _arrayGetAt(Variable vArray, boolean hasSafeStemHook, Object[] indices, Object[] safeHookIndices, int incrDecrOp) throws IllegalAccessException {
       Object foundValue = _arrayGetAt(_get(vArray, hasSafeStemHook), hasSafeStemHook, indices, safeHookIndices);

        if(incrDecrOp != -1)
        {
           switch(incrDecrOp)
            {
            case 231:
                    Double tempFoundValue = new Double(Cast._double(foundValue) - 1.0);
                    _arraySetAt(vArray, indices, tempFoundValue);
                    return tempFoundValue;

            case 233:
                    tempFoundValue =  new Double(Cast._double(foundValue) + 1.0);
                    _arraySetAt(vArray, indices, tempFoundValue);
                    return tempFoundValue;

            case 232:
                    _arraySetAt(vArray, indices, new Double(Cast._double(foundValue) - 1.0));
                    return foundValue;

            case 234:
                    _arraySetAt(vArray, indices, new Double(Cast._double(foundValue) + 1.0));
                    return foundValue;

            default:
                    return foundValue;
            }
        }
        return foundValue;

    }

    /**
     * Same as the Variable form, but the stem is resolved by name.
     */
    public final Object _arrayGetAt(String vArray,  boolean hasSafeStemHook, Object[] indices, Object[] safeHookIndices, int incrDecrOp) throws IllegalAccessException {
        Object foundValue = _arrayGetAt(_get(vArray, hasSafeStemHook), hasSafeStemHook, indices, safeHookIndices);

         if(incrDecrOp != -1)
         {
            switch(incrDecrOp)
             {
             case 231:
                     Double tempFoundValue = new Double(Cast._double(foundValue) - 1.0);
                     _arraySetAt(vArray, indices, tempFoundValue);
                     return tempFoundValue;

             case 233:
                     tempFoundValue =  new Double(Cast._double(foundValue) + 1.0);
                     _arraySetAt(vArray, indices, tempFoundValue);
                     return tempFoundValue;

             case 232:
                     _arraySetAt(vArray, indices, new Double(Cast._double(foundValue) - 1.0));
                     return foundValue;

             case 234:
                     _arraySetAt(vArray, indices, new Double(Cast._double(foundValue) + 1.0));
                     return foundValue;
             default:
                 return foundValue;

             }
         }

         return foundValue;
     }




    /**
     * Multi-index read through a Variable with no null-tolerance markers. Increments are written
     * back at the same index path.
     */
    public final Object _arrayGetAt(Variable vArray, Object[] indices, int incrDecrOp) throws IllegalAccessException {
       Object foundValue = _arrayGetAt(_get(vArray), indices);

        if(incrDecrOp != -1)
        {
           switch(incrDecrOp)
            {
            case 231:
                    Double tempFoundValue = new Double(Cast._double(foundValue) - 1.0);
                    _arraySetAt(vArray, indices, tempFoundValue);
                    return tempFoundValue;

            case 233:
                    tempFoundValue =  new Double(Cast._double(foundValue) + 1.0);
                    _arraySetAt(vArray, indices, tempFoundValue);
                    return tempFoundValue;

            case 232:
                    _arraySetAt(vArray, indices, new Double(Cast._double(foundValue) - 1.0));
                    return foundValue;

            case 234:
                    _arraySetAt(vArray, indices, new Double(Cast._double(foundValue) + 1.0));
                    return foundValue;

            default:
                    return foundValue;
            }
        }
        return foundValue;
    }

    public final Object _arrayGetAt(String cRef, Object[] pos) throws IllegalAccessException {
        return _arrayGetAt(cRef, pos, -1);
    }


    /**
     * Multi-index read of a named variable. Write-back goes through _arraySetAt(String ...), which
     * creates the variable when it is missing.
     */
    public final Object _arrayGetAt(String cRef, Object[] pos, int incrDecrOp) throws IllegalAccessException {
        Object foundValue = _arrayGetAt(_get(cRef), pos);

        if(incrDecrOp != -1)
        {
           switch(incrDecrOp)
            {
            case 231:
                    Double tempFoundValue = new Double(Cast._double(foundValue) - 1.0);
                    _arraySetAt(cRef, pos, tempFoundValue);
                    return tempFoundValue;

            case 233:
                    tempFoundValue =  new Double(Cast._double(foundValue) + 1.0);
                    _arraySetAt(cRef, pos, tempFoundValue);
                    return tempFoundValue;

            case 232:
                    _arraySetAt(cRef, pos, new Double(Cast._double(foundValue) - 1.0));
                    return foundValue;

            case 234:
                    _arraySetAt(cRef, pos, new Double(Cast._double(foundValue) + 1.0));
                    return foundValue;

            default:
                    return foundValue;
            }
        }
        return foundValue;
    }

    public final Object _arrayGetAt(Object container, Object[] indices) throws IllegalAccessException {
        return _arrayGetAt(container, indices, -1);
    }

    /**
     * Walks the indices with isLHS set, so struct keys missing along the way are created for the
     * assignment that follows.
     */
    public final Object _LHSarrayGetAt(Object container, Object[] indices, boolean isLHS) throws IllegalAccessException {
         return _arrayGetAt(container, indices, isLHS);
    }

    public final Object _arrayGetAt(Object container, boolean hasSafeStemHook, Object[] indices, Object[] safeHookIndices) throws IllegalAccessException {
        return _arrayGetAt(container, hasSafeStemHook, indices, safeHookIndices, -1);
    }

    /**
     * Walks the indices one at a time through the static single-index reader. An
     * ArrayBoundException is tagged with the 1-based dimension that failed, so for a[2][5] failing
     * on 5 the dimension is 2. Increments are written back on the original container at the full
     * index path.
     */
    public final Object _arrayGetAt(Object container, Object[] indices, int incrDecrOp) throws IllegalAccessException {
        Object result = container;
        int i = 0;
        while (i < indices.length) {
            try {
                result = _arrayGetAt(result, indices[i]);
                i++;
            } catch (ArrayBoundException abex) {
                abex.setFailedDimension(i + 1);
                throw abex;
            }
        }
        if(incrDecrOp != -1)
        {
           switch(incrDecrOp)
            {
            case 231:
                    Double tempresult = new Double(Cast._double(result) - 1.0);
                    _arraySetAt(container, indices, tempresult);
                    return tempresult;

            case 233:
                    tempresult =  new Double(Cast._double(result) + 1.0);
                    _arraySetAt(container, indices, tempresult);
                    return tempresult;

            case 232:
                    _arraySetAt(container, indices, new Double(Cast._double(result) - 1.0));
                    return result;

            case 234:
                    _arraySetAt(container, indices, new Double(Cast._double(result) + 1.0));
                    return result;

            default:
                    return result;
            }
        }
        return result;
    }

    /**
     * Null-tolerant chain walk. A null container returns null when hasSafeStemHook is set.
     * safeHookIndices holds the string "true" at each position that tolerates a missing value. At
     * such a position a null result ends the walk with null, and an UndefinedElementException or
     * other exception yields null in null-preserving mode and the string "undefined" otherwise.
     * ArrayBoundException is caught first, so it is rethrown with its dimension even at a tolerant
     * position.
     */
    public final Object _arrayGetAt(Object container, boolean hasSafeStemHook, Object[] indices, Object[] safeHookIndices, int incrDecrOp) throws IllegalAccessException {
        Object result = container;
        if(result == null){
            if(hasSafeStemHook){
                return null;
            }
        }
        for (int i = 0; i < indices.length; i++) {
            try {
                result = _arrayGetAt(result, indices[i]);
                if(result == null) {
                    if(safeHookIndices[i].equals("true")){
                        return null;
                    }

                }
            } catch (ArrayBoundException abex) {
                abex.setFailedDimension(i + 1);
                throw abex;
            }
            catch(UndefinedElementException uEx){
                if(safeHookIndices[i].equals("true")){
                    if(FusionContext.getCurrent().isPreserveNullValues()) {
                        return null;
                    }
                    return "undefined";
                }
                throw uEx;
            }
              catch(Exception ex){
                if(safeHookIndices[i].equals("true")){
                    if(FusionContext.getCurrent().isPreserveNullValues()) {
                        return null;
                    }
                    return "undefined";
                }
                throw ex;
            }
        }
        if(incrDecrOp != -1)
        {
           switch(incrDecrOp)
            {
            case 231:
                    Double tempresult = new Double(Cast._double(result) - 1.0);
                    _arraySetAt(container, indices, tempresult);
                    return tempresult;

            case 233:
                    tempresult =  new Double(Cast._double(result) + 1.0);
                    _arraySetAt(container, indices, tempresult);
                    return tempresult;

            case 232:
                    _arraySetAt(container, indices, new Double(Cast._double(result) - 1.0));
                    return result;

            case 234:
                    _arraySetAt(container, indices, new Double(Cast._double(result) + 1.0));
                    return result;

            default:
                    return result;
            }
        }
        return result;
    }

    public final Object _arrayGetAt(String cRef, Object pos) throws IllegalAccessException {
        return _arrayGetAt(cRef, pos, -1);
    }

    /**
     * Single-position read of a named variable. The write-back wraps pos in a one-element index
     * array.
     */
    public final Object _arrayGetAt(String cRef, Object pos, int incrDecrOp) throws IllegalAccessException {
        Object foundValue = _arrayGetAt(_get(cRef), pos);

        if(incrDecrOp != -1)
        {
          switch(incrDecrOp)
            {
            case 231:
                    Double tempFoundValue = new Double(Cast._double(foundValue) - 1.0);
                    _arraySetAt(cRef, new Object[] {pos}, tempFoundValue);
                    return tempFoundValue;

            case 233:
                    tempFoundValue =  new Double(Cast._double(foundValue) + 1.0);
                    _arraySetAt(cRef, new Object[] {pos}, tempFoundValue);
                    return tempFoundValue;

            case 232:
                    _arraySetAt(cRef, new Object[] {pos}, new Double(Cast._double(foundValue) - 1.0));
                    return foundValue;

            case 234:
                    _arraySetAt(cRef, new Object[] {pos}, new Double(Cast._double(foundValue) + 1.0));
                    return foundValue;
            default:
                    return foundValue;
            }
        }
        return foundValue;
    }

    public final Object _arrayGetAt(Variable vArray, Object pos) throws IllegalAccessException {
        return _arrayGetAt(vArray, pos, -1);
    }

    /**
     * Single-position read through a Variable. An out-of-bounds failure is labelled with the
     * variable name and dimension 1 before being rethrown, which selects the named message in
     * ArrayBoundException.getMessage.
     */
    public final Object _arrayGetAt(Variable vArray, Object pos, int incrDecrOp) throws IllegalAccessException {
        Object foundValue;
        try {
            foundValue = _arrayGetAt(_get(vArray), pos);
        } catch (ArrayBoundException abex) {
            abex.setVariableName(vArray.name);
            abex.setFailedDimension(1);
            throw abex;
        }

        if(incrDecrOp != -1)
        {
          switch(incrDecrOp)
            {
            case 231:
                    Double tempFoundValue = new Double(Cast._double(foundValue) - 1.0);
                    _arraySetAt(vArray, new Object[] {pos}, tempFoundValue);
                    return tempFoundValue;

            case 233:
                    tempFoundValue =  new Double(Cast._double(foundValue) + 1.0);
                    _arraySetAt(vArray, new Object[] {pos}, tempFoundValue);
                    return tempFoundValue;

            case 232:
                    _arraySetAt(vArray, new Object[] {pos}, new Double(Cast._double(foundValue) - 1.0));
                    return foundValue;

            case 234:
                    _arraySetAt(vArray, new Object[] {pos}, new Double(Cast._double(foundValue) + 1.0));
                    return foundValue;
            default:
                    return foundValue;
            }
        }
        return foundValue;
    }



    /**
     * Turns a negative 1-based index into its position counted from the end. With 5 elements, -1
     * gives 5 and -5 gives 1, while -6 raises InvalidArrayIndexException. Positive values and zero
     * are returned unchanged; the caller range-checks them.
     */
    private int getAbsoluteIndex(int listSize, int index){
        Integer absoluteIndex = index;
        if(index<0){
            if(Math.abs(index)>listSize){
                throw new InvalidArrayIndexException(index, listSize);
            }
            absoluteIndex = listSize+index+1;
        }
        return absoluteIndex;
    }

    /**
     * Slice for arrays, lists, Java arrays and strings, with 1-based inclusive bounds; an omitted
     * bound or step arrives as the empty string. When the source is an Array or FastArray, the
     * result copies its dimension and element type name; otherwise the result is a 1-D Array. A
     * string is sliced as a list of characters and joined back into a string.
     */
    private final Object _ArraySlice(Object arrayObj, Object startPos, Object endPos, Object step) throws IllegalAccessException{
        Object o = new Array(1); // Array is derived from FastArray
        boolean isStringObj = false;
        
        if(arrayObj instanceof Array){
            o = new Array(((Array) arrayObj).getDimension());
            String typeName = ((Array) arrayObj).typeName;
            ((FastArray)o).typeName = typeName;
        }
        else if(arrayObj instanceof FastArray){
            o = new FastArray(((FastArray) arrayObj).getDimension());
            String typeName = ((FastArray) arrayObj).typeName;
            ((FastArray)o).typeName = typeName;
        }
        
        if(arrayObj.getClass().isArray()){
            arrayObj = Cast._List(arrayObj);
        }
        
        // An omitted step is 1. With a positive step the default bounds run from 1 to size; with a
        // negative step, from size down to 1. Example over [10,20,30,40,50]: start 2, end 4 gives
        // [20,30,40]; step 2 with omitted bounds gives [10,30,50]; step -1 with omitted bounds
        // gives the list reversed.
        int stepCount = step != "" ? Cast._int(step) : 1;
        int size = 0;
        if(arrayObj instanceof String) {
            size = arrayObj.toString().length();
        }
        else{
            size = ((List)arrayObj).size();
        }

        int startIndex, endIndex;
        if(stepCount>0){
            startIndex = startPos != "" ? Cast._int(startPos) : 1;
            endIndex = endPos != "" ? Cast._int(endPos) : size;
        }
        else{
            startIndex = startPos != "" ? Cast._int(startPos) : size;
            endIndex = endPos != "" ? Cast._int(endPos) : 1;
        }
        
        if(arrayObj instanceof String){
            isStringObj = true;
            char[] charArray = ((String) arrayObj).toCharArray();
            ArrayList<Character> charList = new ArrayList<Character>();
            for(int i=0; i<charArray.length; i++) {
                charList.add(charArray[i]);
            }
            arrayObj = charList;
        }
        
        if(arrayObj instanceof List){
            int listLength = ((List)arrayObj).size();
            // Negative bounds are resolved against the length first, then both bounds must fall in
            // 1..length. For example, start -2 on five elements becomes 4.
            startIndex = getAbsoluteIndex(listLength, startIndex);
            endIndex = getAbsoluteIndex(listLength, endIndex);

            if((startIndex<1) || (startIndex>listLength)){
                throw new InvalidArrayIndexException(startIndex, listLength);
            }
            if((endIndex<1) || (endIndex>listLength)){
                throw new InvalidArrayIndexException(endIndex, listLength);
            }

            // o was created empty just above, so this check only gates the fill.
            if(((FastArray)o).isEmpty()) {
                try{
                    // A zero step is rejected as an invalid argument to Slice.
                    if(stepCount==0){
                        throw new InvalidFunctionArgValueException("step", "Slice",  Integer.toString(stepCount), "non zero Values");
                    }
                    else if(stepCount>=0){
                        for(int i=startIndex; i<=endIndex; i+=stepCount) {
                            ((FastArray)o).add(((List)arrayObj).get(Cast._int(i)-1));
                        }
                    }
                    else{
                        // With a negative step the start must not be below the end, otherwise the
                        // slice is empty (an empty string for string sources). Start 1, end 3,
                        // step -1 therefore gives an empty result.
                        if(startIndex<endIndex) return isStringObj ? "" : o;
                        stepCount = Math.abs(stepCount);
                        for(int i=startIndex; i>=endIndex; i-=stepCount) {
                            ((FastArray)o).add(((List)arrayObj).get(Cast._int(i)-1));
                        }
                    }
                }
                catch(IndexOutOfBoundsException aobe){
                    // An index past the end of a multi-dimensional FastArray creates an empty
                    // sub-array of one lower dimension at startPos and adds it to the result. Any
                    // other source raises ArrayBoundException for startPos.
                    if(arrayObj instanceof FastArray){
                        if(ArrayUtil.dimensionOf(arrayObj) > 1){
                            Array automaticElement = new Array(ArrayUtil.dimensionOf(arrayObj) - 1);
                            _arrayset(arrayObj, startPos, automaticElement, true);
                            ((FastArray)o).add(automaticElement);

                        }else{
                            throw new ArrayBoundException(Cast._int(startPos));
                        }
                    }else{
                        throw new ArrayBoundException(Cast._int(startPos));
                    }
                }

            }
        }
        else{
            // A map-like source is indexed by the start position as a string key, adding that one
            // value. A source that cannot be cast to a map raises ArrayNotIndexableException.
            try{
                ((FastArray)o).add(Cast._Map(arrayObj).get(Cast._String(startIndex)));                             
                if(((FastArray)o).isEmpty() && !Cast._Map(arrayObj).containsKey(startIndex) && FusionContext.isPreserveNullValues()) {
                    throw new UndefinedElementException(arrayObj,  Cast._String(startIndex));                   
                }
            }
            catch(ClassCastException ex){
                throw new ArrayNotIndexableException(arrayObj, startIndex);
            }
        }

        if(isStringObj){
            StringBuilder sb = new StringBuilder();
            for(Iterator iterator = ((FastArray)o).iterator(); iterator.hasNext(); ) {
                Object obj = iterator.next();
                sb.append(obj);
            }
            return sb.toString();
        }
        return o;
    }



    /**
     * The named form resolves the variable through __autoscalarize, so an undefined name reaches
     * the slice as null rather than raising UndefinedVariableException.
     */
    public final Object _arrayGetSlice(String array, Object startPos, Object endPos, Object step) throws IllegalAccessException {
        return _ArraySlice(__autoscalarize(array), startPos, endPos, step);
    }

    public final Object _arrayGetSlice(Variable array, Object startPos, Object endPos, Object step) throws IllegalAccessException {
        return _ArraySlice(_get(array), startPos, endPos, step);
    }


    /**
     * Reads one index from any indexable value; Java arrays are viewed as lists. A string returns
     * the single character at a 1-based index, counted from the end when negative: "abc" at -1
     * gives "c", while 0 or 4 raises InvalidArrayIndexException. Lists, argument collections,
     * query tables (by column name), XML node lists and maps each have their own branch, and a map
     * read with isLHS creates missing keys.
     */
    private static Object ArrayGetAt(Object a, Object pos, boolean isLHS){
        Object o = null;
        boolean keyExists = false;
        if(a.getClass().isArray()){
            a = Cast._List(a);
        }
        if (a instanceof String) {
            int index = Cast._int(pos);
            if (index<0) {
                index = ((String)a).length() + index + 1;
            }
            if (index<=0 || index > ((String)a).length()) {
                throw new InvalidArrayIndexException(index, ((String)a).length());
            }
            return String.valueOf(((String)a).charAt(index - 1));
        } else if (a instanceof List) {
            // A negative integer position on a list counts from the end, so with size 4, -1
            // becomes 4.
            Integer endPos = Utils.parseInteger(pos);
            if(endPos != null && (endPos < 0)){
                pos=((List) a).size() + endPos + 1;
            }
            // A query column indexed by a non-integer value reads the current row's cell, with row
            // 0 counted as 1. When that cell is a Struct, the key is looked up in it; an empty
            // query returns the empty string. An integer position skips this and indexes the
            // column as a list.
            if(a instanceof QueryColumn){
                boolean prevImpl = false;
                try{
                    Cast._int(pos, false);
                }catch(Exception ex){
                    prevImpl = true;
                }
                if(prevImpl) {
                    QueryColumn col = (QueryColumn) a;
                    Table parentTable = col.getParentTable();
                    if (parentTable instanceof QueryTable) {
                        QueryTable qTable = (QueryTable) parentTable;                        
                        if(qTable.getRecordCount()==0){
                            return "";
                        }
                        int currRow = ((QueryTable) parentTable).getCurrentRow();
                        if (currRow == 0){
                            currRow = 1;
                        }
                        Object colValue = col.get(currRow - 1);
                        if (colValue instanceof Struct) {
                            try {
                                o = ((Struct) colValue).get(pos);
                            }
                            catch (UndefinedElementException e) {
                                o = null;
                            }
                        }
                    }
                }
            }
            // Plain 1-based list read. An index past the end of a multi-dimensional FastArray
            // creates and stores a lower-dimension sub-array there; one-dimensional arrays and
            // other lists raise ArrayBoundException.
            if(o == null){
                try {
                    o = ((List) a).get(Cast._int(pos) - 1);
                }
                catch(IndexOutOfBoundsException aobe){
                    if(a instanceof FastArray){
                        if(ArrayUtil.dimensionOf(a) > 1){
                            Array automaticElement = new Array(ArrayUtil.dimensionOf(a) - 1);                                
                            _arrayset(a, pos, automaticElement, true);
                            o = automaticElement;

                        }else{
                            throw new ArrayBoundException(Cast._int(pos));
                        }
                    }else{
                        throw new ArrayBoundException(Cast._int(pos));
                    }
                }                
            }
        } else if (a instanceof ArgumentCollection) {
            return ((ArgumentCollection) a).arrayGetAt(pos);
        } else if (a instanceof QueryTable) {
            // A query is indexed by column name. A name that does not resolve to a column in
            // 1..column count raises IllegalArgumentException, and a matching name returns the
            // column itself.
            QueryTable q = (QueryTable) a;
            int c = q.findColumn(Cast._String(pos));
            if (c < 1 || c > q.getColumnCount()) {
                throw new IllegalArgumentException(a +
                        " is not indexable by " + pos);
            }
            o = q.getColumn(c);
        } else if(a instanceof XmlNodeList){
            o = ((XmlNodeList) a).ArrayGet(pos);
        } else {
            try {
                // Maps are read with the position as a string key. For an assignment target
                // (isLHS), a missing key gets a new Struct stored under it. When the position is
                // an Object array, the whole key path is instead created through
                // DotResolver.LhsResolve and its result returned.
                o = Cast._Map(a).get(Cast._String(pos));
                if (isLHS && o == null) {
                    o = new Struct();
                    if (pos instanceof Object[]) {
                        List<Object> indices = Arrays.asList((Object[]) pos);
                        String[] keys = new String[indices.size()];
                        for (int i = 0; i < keys.length; i++) {
                            keys[i] = Cast._String(indices.get(i));
                        }
                        return DotResolver.LhsResolve(Cast._Map(a), keys, 0, false);
                    } else {
                        Cast._Map(a).put(Cast._String(pos), o);
                    }
                }
                // A null read is accepted only when the key exists with a stored null; otherwise
                // UndefinedElementException names the key in upper case.
                if (o == null) {
                    if(Cast._Map(a) instanceof Struct){
                        keyExists = ((Struct)Cast._Map(a)).keyExists(pos);
                    }else{
                        keyExists = Cast._Map(a).containsKey(pos);                        
                    }
                    if (!keyExists) {                        
                        throw new UndefinedElementException(a, Cast._String(pos).toUpperCase());
                    }
                }
            } catch (ClassCastException ex) {
                throw new ArrayNotIndexableException(a, pos);
            }
        }
        // Final gate for every branch: a null result without a known key fails unless null values
        // are preserved.
        if (o == null && !keyExists && !FusionContext.isPreserveNullValues()) {
            throw new UndefinedElementException(a, Cast._String(pos).toUpperCase());
        }
        return o;
    }

    /**
     * Null-tolerant name read: an undefined variable becomes null, and every other
     * RuntimeException still propagates.
     */
    public final Object __autoscalarize(String varName) {
        return __autoscalarize(varName, -1);
    }

    public final Object __autoscalarize(String varName, int incrDecrOp) {
        try {
            return _autoscalarize(varName, incrDecrOp);
        } catch (RuntimeException ex) {
            if(ex instanceof UndefinedVariableException){
                return null;
            }
            throw ex;
        }
    }

    public static Object __arrayGetAt(Object a, Object pos) throws IllegalAccessException {
        return __arrayGetAt(a, pos, -1);
    }

    /**
     * Null-tolerant single-index read: missing elements and out-of-range indices become null,
     * while other failures propagate. Each __arrayGetAt overload below maps the same three
     * exception types to null.
     */
    public static Object __arrayGetAt(Object a, Object pos, int incrDecrOp) throws IllegalAccessException {
        try {
            return _arrayGetAt(a, pos, incrDecrOp);
        } catch (RuntimeException ex) {
            if(ex instanceof UndefinedElementException || ex instanceof ArrayIndexOutOfBoundsException || ex instanceof ArrayBoundException){
                return null;
            }
            throw ex;
        }
    }

    public final Object __arrayGetAt(Object container, Object[] indices) throws IllegalAccessException {
        return __arrayGetAt(container, indices, -1);
    }

    public final Object __arrayGetAt(Object container, Object[] indices, int incrDecrOp) throws IllegalAccessException {
        try{
           return  _arrayGetAt(container, indices, incrDecrOp);
        }catch(RuntimeException ex){
            if(ex instanceof UndefinedElementException 
                    || ex instanceof ArrayIndexOutOfBoundsException 
                    || ex instanceof ArrayBoundException){
                return null; 
            }
            throw ex;
        }
    }

    public final Object __arrayGetAt(String cRef, Object pos) throws IllegalAccessException {
        return __arrayGetAt(cRef, pos, -1);
    }

    public final Object __arrayGetAt(String cRef, Object pos, int incrDecrOp) throws IllegalAccessException {
        try{
           return _arrayGetAt(cRef, pos, incrDecrOp);
        }catch(RuntimeException ex){
            if(ex instanceof UndefinedElementException|| ex instanceof ArrayIndexOutOfBoundsException || ex instanceof ArrayBoundException){
                return null; 
            }
            throw ex;
        }
    }

    public final Object __arrayGetAt(String cRef, Object[] pos) throws IllegalAccessException {
        return __arrayGetAt(cRef, pos, -1);
    }

      public final Object __arrayGetAt(String cRef, Object[] pos, int incrDecrOp) throws IllegalAccessException {
        try{
           return _arrayGetAt(cRef, pos, incrDecrOp);
        }catch(RuntimeException ex){
            if(ex instanceof UndefinedElementException|| ex instanceof ArrayIndexOutOfBoundsException || ex instanceof ArrayBoundException){
                return null;
            }
            throw ex;
        }
    }

    public final Object __arrayGetAt(Variable vArray, Object pos) throws IllegalAccessException {
        return __arrayGetAt(vArray, pos, -1);
    }

    public final Object __arrayGetAt(Variable vArray, Object pos, int incrDecrOp) throws IllegalAccessException {
        try{
           return _arrayGetAt(vArray, pos, incrDecrOp);
        }catch(RuntimeException ex){
            if(ex instanceof UndefinedElementException|| ex instanceof ArrayIndexOutOfBoundsException || ex instanceof ArrayBoundException){
                return null;
            }
            throw ex;
        }
    }

    public final Object __arrayGetAt(Variable vArray, Object[] indices) throws IllegalAccessException {
        return __arrayGetAt(vArray, indices, -1);
    }

    public final Object __arrayGetAt(Variable vArray, Object[] indices, int incrDecrOp) throws IllegalAccessException {
        try{
           return _arrayGetAt(vArray, indices, incrDecrOp);
        }catch(RuntimeException ex){
            if(ex instanceof UndefinedElementException || ex instanceof ArrayIndexOutOfBoundsException || ex instanceof ArrayBoundException)
            {
                return null;
            }
            throw ex;
        }
    }

    public final Object __resolveAndAutoscalarize(Map container, String[] keys) throws IllegalAccessException {
        return __resolveAndAutoscalarize(container, keys, -1);
    }

    /**
     * Null-tolerant dotted read from a map: a null container or an UndefinedElementException gives
     * null. UndefinedVariableException is not caught here.
     */
    public final Object __resolveAndAutoscalarize(Map container, String[] keys, int incrDecrOp)  throws IllegalAccessException{
        try {
            if( container == null) {
                return null;
            }
            return _resolveAndAutoscalarize(container, keys, incrDecrOp);
        } catch (UndefinedElementException e) {
            return null;
        }
    }

    /**
     * Name form: a null name or a missing element gives null, and the null-tolerance flags are
     * passed on to the throwing form.
     */
    public final Object __resolveAndAutoscalarize(String var, String[] keys, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException {
        try {
            if( var == null) {
                return null;
            }
            return _resolveAndAutoscalarize(var, keys, isSafePreHook, isSafePostHook, isStemSafe);
        } catch (UndefinedElementException e) {
            return null;
        }
    }

    public final Object __resolveAndAutoscalarize(String var, String[] keys) throws IllegalAccessException {
        return __resolveAndAutoscalarize(var, keys, -1);
    }

    public final Object __resolveAndAutoscalarize(String var, String[] keys, int incrDecrOp) throws IllegalAccessException {
        try {
            if( var == null) {
                return null;
            }
            return _resolveAndAutoscalarize(var, keys, incrDecrOp);
        } catch (UndefinedElementException e) {
            return null;
        }
    }

    public final Object __resolveAndAutoscalarize(Variable var, String[] keys) throws IllegalAccessException {
        return __resolveAndAutoscalarize(var, keys, -1);
    }

    public final Object __resolveAndAutoscalarize(Variable var, String[] keys, int incrDecrOp) throws IllegalAccessException {
        try {
            if( var == null) {
                return null;
            }
            return _resolveAndAutoscalarize(var, keys, incrDecrOp);
        } catch (UndefinedElementException e) {
            return null;
        }
    }



    public static Object _LHSarrayGetAt(Object a, Object pos, boolean isLHS) throws IllegalAccessException {
         return _arrayGetAt(a, pos, isLHS);
    }

    public static Object _arrayGetAt(Object a, Object pos) throws IllegalAccessException {
        return _arrayGetAt(a, pos, false);
    }

    public static Object _arrayGetAt(Object a, Object pos, int incrDecrOp) throws IllegalAccessException {
        return _arrayGetAt(a, pos, incrDecrOp, false);
    }

    /**
     * Static single-index read with an optional increment. The new Double is written back with
     * _arraySetAt at the one-element path [pos]; pre forms return the new value and post forms the
     * old one.
     */
    public static Object _arrayGetAt(Object a, Object pos, int incrDecrOp, boolean isLHS) throws IllegalAccessException {
        Object foundValue = ArrayGetAt(a, pos, isLHS);

        if(incrDecrOp != -1)
        {
           switch(incrDecrOp)
            {
            case 231:
                    Double tempFoundValue = new Double(Cast._double(foundValue) - 1.0);
                    _arraySetAt(a, new Object[] {pos}, tempFoundValue);
                    return tempFoundValue;

            case 233:
                    tempFoundValue =  new Double(Cast._double(foundValue) + 1.0);
                    _arraySetAt(a, new Object[] {pos}, tempFoundValue);
                    return tempFoundValue;

            case 232:
                    _arraySetAt(a, new Object[] {pos}, new Double(Cast._double(foundValue) - 1.0));
                    return foundValue;

            case 234:
                    _arraySetAt(a, new Object[] {pos}, new Double(Cast._double(foundValue) + 1.0));
                    return foundValue;
            default:
                    return foundValue;
            }
        }
        return foundValue;
    }

    /**
     * Chain walk that passes isLHS to every step, so intermediate struct keys are created while
     * the path is read. Out-of-bounds failures are tagged with the 1-based dimension.
     */
    public final Object _arrayGetAt(Object container, Object[] indices, boolean isLHS) throws IllegalAccessException {
        Object result = container;
        int i = 0;
        while (i < indices.length) {
            try {
                result = ArrayGetAt(result, indices[i], isLHS);
                i++;
            } catch (ArrayBoundException abex) {
                abex.setFailedDimension(i + 1);
                throw abex;
            }            
        }
        return result;
    }

    public static Object _arrayGetAt(Object container, Object pos, boolean isLHS) throws IllegalAccessException {
            return  ArrayGetAt(container, pos, isLHS);
    }

    /**
     * Keeps the key's case as given.
     */
    public static void _arrayset(Object a, Object pos, final Object val, boolean initializer) {
        _arrayset(a, pos, val, initializer, true);
    }

    /**
     * Assigns one element on any indexable container. Lists are 1-based and grow with null padding
     * as needed. Vectors grow with setSize, and plain Object arrays are written in place without
     * growth. Query tables refuse writes, and query columns, XML node lists and XML node arrays
     * use their own setters. Anything else is treated as a map, and a CFIterable value is spread
     * into it entry by entry.
     */
    public static void _arrayset(Object a, Object pos, final Object val, boolean initializer, boolean preserveCase) throws ClassCastException {
        if (a instanceof ArrayList) {
            // A FastArray with a declared element type validates the value first. The
            // dimensionality rule is then checked before any growth.
            if ((a instanceof FastArray) && ((FastArray)a).typeName != null && !((FastArray)a).typeName.isEmpty()){                
                ((FastArray)a).validateElementType(val);
            }
            ArrayUtil.checkArrayAssignmentDimensionality(a, val);
            int iPos = Cast._int(pos) - 1;
            final Object _arrayAssign = _arrayAssign(val, initializer);
            final ArrayList v = (ArrayList)a;
            // Growing a multi-dimensional array fills each new gap slot before the target with an
            // empty sub-array of one lower dimension. Example: a 2-D array of size 1 set at
            // position 4 gets sub-arrays at positions 2 and 3 and the value at 4.
            if (v.size() <= iPos) {
                int oldMax = v.size();
                v.ensureCapacity(iPos + 1);
                while ( v.size() <= iPos ){
                        v.add(null);
                }
                if(v instanceof FastArray){
                    if(ArrayUtil.dimensionOf(v) > 1){
                        int dimFiller = ArrayUtil.dimensionOf(v) - 1;
                        for(int i =oldMax ; i< iPos; i++){
                            v.set(i, new Array(dimFiller));
                        }
                    }
                }
            }
            v.set(iPos, _arrayAssign);
        } else if (a instanceof Vector) {
            int iPos = Cast._int(pos) - 1;
            Vector v = (Vector)a;
            if( v.size() <= iPos ){
                v.setSize( iPos + 1 );
            }
            v.set(iPos, _arrayAssign(val, initializer));
        } else if (a instanceof Object[]) {
            ((Object[])a)[Cast._int(pos) - 1] = _arrayAssign(val, initializer);
        }else if (a instanceof QueryTable)
            throw new ReadOnlyQueryException(a.getClass().toString());
        else if (a instanceof QueryColumn) {
            // Query columns receive the raw value at pos-1, without the _arrayAssign copy.
            QueryColumn qc = (QueryColumn)a;
            qc.set(Cast._int(pos) - 1, val);
        } else if(a instanceof XmlNodeList){
            ((XmlNodeList) a).ArraySet(pos, val, initializer);
        } else if(a instanceof XmlNodeArray){
            int iPos = Cast._int(pos) - 1;
            ((XmlNodeArray) a).set(iPos, val);
        }  
        else {
            final Map s = Cast._Map(a);
            if(val instanceof CFIterable){
                final Map keyVal = Cast._Map(((CFIterable) val).getObject());
                Iterator itr = keyVal.keySet().iterator();
                while(itr.hasNext()){
                    Object entry = itr.next();
                    s.put(Cast._String(entry), _arrayAssign(keyVal.get(entry), initializer));
                }
            }else{
                // When preserveCase is false, a string key is normalised: a CaseInsensitiveMap
                // gets a CaseKey, a CaseSensitiveMap keeps the text, and any other map gets it
                // upper-cased, so "name" is stored as "NAME".
                if(!preserveCase && pos instanceof String){
                    if(s instanceof CaseInsensitiveMap){
                        CaseKey key = CaseKey.getInstance((String)pos);
                        s.put(key,_arrayAssign(val, initializer));
                        return;
                    }
                    else if(s instanceof CaseSensitiveMap){
                        pos = pos.toString();
                    }else{
                        pos = ((String)pos).toUpperCase();
                    }
                }
                s.put(Cast._String(pos), _arrayAssign(val, initializer));
            }
        }
    }
    
    /**
     * Pads the list with nulls to iPos + buffer entries, then fills the multi-dimensional gap
     * before iPos with empty sub-arrays. Example: size 2, iPos 5, buffer 3 leaves size 8. Nothing
     * happens when iPos is already inside the list.
     */
    private static void ensureListCapacity(ArrayList v, int iPos, int buffer){
        if( v.size() <= iPos) {
            int oldMax = v.size();
            v.ensureCapacity(iPos + buffer); // speculative
            while ( v.size() < (iPos + buffer) ){
                    v.add(null);
            }
            if(v instanceof FastArray){
                if(ArrayUtil.dimensionOf(v) > 1){
                    int dimFiller = ArrayUtil.dimensionOf(v) - 1;
                    for(int i =oldMax ; i<iPos; i++){
                        v.set(i, new Array(dimFiller));
                    }
                }
            }
        }
    }

    /**
     * A final assignment is applied only to a Scope, whose put_Final stores the value under the
     * string form of pos. Other containers receive nothing.
     */
    public static void _arrayset_Final(Object a, Object pos, Object val, boolean initializer) throws ClassCastException {
        if (a instanceof Scope) {
            ((Scope) a).put_Final(Cast._String(pos), _arrayAssign(val, initializer));
        }
    }

    public static Object _arrayAssign(Object x) {
       return _arrayAssign(x, false);
    }


    /**
     * Gives arrays value semantics on assignment: a FastArray is copied with ArrayUtil.copy unless
     * the request passes arrays by reference. Initializer assignments skip the copy because the
     * element was just created. Other values are returned as they are.
     */
    public static Object _arrayAssign(Object x, boolean initializer) {
        if(!initializer && x instanceof FastArray){
            if(FusionContext.getCurrent().isPassArrayByReference()){
                return x;
            }
            return ArrayUtil.copy((FastArray) x);
        }
        return x;
    }

    /**
     * Maps a switch value to its branch number, or -1 when no case matches. The value is first
     * looked up as is. On a miss, a string that looks boolean, numeric or date-like is converted
     * to a double, then to a date; any other value is converted to a double; if both fail, its
     * string form is used. So "5" can find a key stored as the Double 5.0.
     */
    public static int __caseValue(FastHashtable hSwitch, Object x) {
        Object key = null;
        Object lTarget = hSwitch.get(x);
        if (lTarget == null)
        {
           if(x instanceof String) {
			    String str = x.toString();
              if (Utils.isBooleanOrNumericOrDateCandidate(str)) {
                  key = Cast._double(str,false,true, false);
                  if(key == null){
		                	key = Cast._Date(str, false);
		     	   }
              }

           }
           else{
              key = Cast._double(x, true, false);
           }

           if(key == null){
              key = Cast._String(x);
           }
           
           lTarget = hSwitch.get(key);
        }

        
        return lTarget != null ? ((Integer) lTarget).intValue() : -1;
    }



    // Checks whether a value can be treated as a boolean (numbers and yes/no/true/false strings).
    static boolean internalIsBoolean(Object x) {
        // Numbers and booleans count as boolean. A string counts when it is yes, no, true or false
        // in any case, or when it starts with a digit, a dot or a sign and parses to a finite
        // double. Examples: "Yes" is true, "y" is false, "12" is true, and the empty string is
        // false.
        if (x instanceof Number || x instanceof Boolean
                || x instanceof CFBoolean) {
            return true;
        }

        if (x instanceof String) {

            String s = (String) x;

            if (s.length() == 0) {
                return false;
            }

            switch (s.charAt(0)) {
            case 'n':
            case 'N':
                return s.equalsIgnoreCase("no");

            case 'y':
            case 'Y':
                return s.equalsIgnoreCase("yes");

            case 't':
            case 'T':
                return s.equalsIgnoreCase("true");

            case 'f':
            case 'F':
                return s.equalsIgnoreCase("false");

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '.':
            case '-':
            case '+':
                Double d = CFDouble.parseDouble(s, false);
                return d != null && !d.isInfinite();
            }
        }

        return false;
    }

    public static class ComplexObjectException extends ExpressionException {
    }
    
    /**
     * Decides whether a value can be read as a date; dates and numeric values are accepted. A
     * string is trimmed and rejected when it is empty, when it is exactly no, true or false, or
     * when its first character is not among the letters and digits listed below. So yes, a leading
     * sign or a leading dot fails. Otherwise the date-time parser decides.
     */
    static boolean internalIsNumericDate(Object date) {
        if (date instanceof Date) {
            return true;
        }        
        if (internalIsNumeric(date)) {
            return true;
        }
        if (!(date instanceof String)) {
            return false;
        }
        String s = (String)date;
        s = s.trim();
        if (s.length() == 0) {
            return false;
        }
        switch (s.charAt(0)) {
            case 'n':
            case 'N':
                if (s.equalsIgnoreCase("no")) {
                    return false;
                }
                break;
            case 't':
            case 'T':
                if (s.equalsIgnoreCase("true")) {
                    return false;
                }
                break;
            case 'f':
            case 'F':
                if (s.equalsIgnoreCase("false")) {
                    return false;
                }
                break;
            case '{':
                break;
            case 'S':
            case 's':
                break;
            case 'O':
            case 'o':
                break;
            case 'D':
            case 'd':
                break;
            case 'M':
            case 'm':
                break;
            case 'A':
            case 'a':
                break;
            case 'J':
            case 'j':
                break;
            case 'w':
            case 'W':
                break;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                break;
            
            case '.':
            case '-':
            case '+':
            default:
                return false;
        }
        return (null != CFDateTimeParser.parseDateTime(s));
    }
    
    /**
     * Numbers count as numeric. A trimmed string counts when it is a single digit, or when it
     * starts with a digit, dot or sign and parses to a finite, non-NaN double; the digit cases
     * fall through to the parse for longer strings. Examples: " 7 " is true, while "NaN" is false
     * because it starts with a letter.
     */
    public static boolean internalIsNumeric(Object o) {
        if (o instanceof Number) {
            return true;
        }
        if (o instanceof String) {
           String s = (String) o;
           s = s.trim();
           if (s.length() == 0) {
               return false;
           }
           switch (s.charAt(0)) {
               case '0':
               case '1':
               case '2':
               case '3':
               case '4':
               case '5':
               case '6':
               case '7':
               case '8':
               case '9':
                   if (s.length() == 1) {
                       return true;
                   }
               case '.':
               case '-':
               case '+':
                    Double d = CFDouble.parseDouble(s, false);
                    return d != null && !Double.isInfinite(d) && !Double.isNaN(d);
           }
       }
        return false;
    }

    /**
     * True for simple values, lists and Java arrays, none of which can be used as maps. The last
     * test calls getClass, so x must be non-null.
     */
    public static boolean isNotMap(Object x){
        return (x instanceof Number)|| (x instanceof Boolean)|| (x instanceof Date)
                || (x instanceof String)|| (x instanceof List)|| (x).getClass().isArray();
    }
   
    /**
     * Encodes the string with the named charset. An unknown charset name raises EncodingException
     * carrying that name.
     */
    public static byte[] _Binary(String s, String encoding)
    {
        try
        {
            return s.getBytes(encoding);
        }
        catch(UnsupportedEncodingException e)
        {
            // The charset is not supported, hence an EncodingException is thrown.
            throw new EncodingException(encoding);
        }
    }

    /**
     * Carries the class of the value that could not be converted to binary.
     */
    public static class BinaryConversionException extends ExpressionException
    {
        public final Class sourceType;
        BinaryConversionException(Class sourceType)
        {
            this.sourceType = sourceType;
        }
    }

    /**
     * Reduces a query column to a single cell. The current row comes from the query table the page
     * context knows for this column's table; failing that, from the parent QueryTable when its
     * current row is positive; failing that, row 1. Example: current row 3 reads cell index 2.
     * Values that are not columns pass through.
     */
    public final Object _autoscalarize(Object o) {
        if (o instanceof QueryColumn) {
            int pos = 0;
            QueryColumn qc = (QueryColumn)o;
            QueryTable table = pageContext.checkForQueryTable
                                            ((QueryTable)qc.getParentTable());
            if (table != null)
                pos = table.getCurrentRow() - 1;
            else {
                Table t = qc.getParentTable();
                if (t != null && (t instanceof QueryTable)) { 
                    int cRow = ((QueryTable)t).getCurrentRow();
                    if(cRow > 0) { 
                        pos = cRow - 1;
                    }
                }
            }
            return qc.get(pos);
        } else {
            return o;
        }
    }

    /**
     * Reads the variable and reduces it. On any failure, a built-in page method with the
     * lowercased name is returned instead; when no such method exists, the original exception is
     * rethrown.
     */
    public final Object _autoscalarize(Variable v) {
        Object result = null;
        try {
            result = _autoscalarize(_get(v));
        } catch(Exception e) {
            result = CFPageMethod.getInstance(v.getKey().toString().toLowerCase());
            if (result == null) {
                throw e;
            }
        }
        return result;
    }

    /**
     * Increment form, with no built-in fallback.
     */
    public final Object _autoscalarize(Variable v, int incrdecrOp) {
        return _autoscalarize(_get(v, incrdecrOp));
    }

    public final Object _autoscalarize(String varName) {
        return _autoscalarize(varName, -1);
    }

    /**
     * Not final, so subclasses can override this name-based read.
     */
    public Object _autoscalarizeWS(String varName){
         return _autoscalarize(varName, -1);
    }

    public final Object _autoscalarizeWithoutLocalScope(String varName) {
        return _autoscalarizeWithoutLocalScope(varName, -1);
    }

    /**
     * Same fallback as the Variable form, but only when autoscalarize_BIF is on. With it off, the
     * lookup failure propagates.
     */
    public final Object _autoscalarize(String varName, int incrDecrOp) {
        Object result = null;
        try {
            result = _autoscalarize(_get(varName, incrDecrOp));
        } catch(RuntimeException e) {
            if(autoscalarize_BIF)
                    result = CFPageMethod.getInstance(varName.toLowerCase());
            if (result == null) {
                throw e;
            }
        }
        return result;
    }

    /**
     * Name read that passes notLocScope=true to _get.
     */
    public final Object _autoscalarizeWithoutLocalScope(String varName, int incrDecrOp) {
        return _autoscalarize(_get(varName, incrDecrOp, true));
    }

    /**
     * Resolves a dotted assignment target, creating intermediate structs. Key case follows the
     * preserve-case-for-serialize setting.
     */
    public final Object _LhsResolve(Map container, String[] keys) {
        return DotResolver.LhsResolve(container, keys, 0, FusionContext.getPreserveCaseForSerialize());
    }

    public final Object _LhsResolve(Variable var, String[] keys) {
        return _LhsResolve(StructStemGet(var), keys);
    }


    /**
     * Name form: the symbol table supplies the stem map for a simple valid name.
     */
    public final Object _LhsResolve(String varName, String[] keys) {
        return _LhsResolve(pageContext.SymTab_getMapFromSimpleValidName(varName), keys);
    }

    public final Object _resolve(Map stem, String[] keys) throws IllegalAccessException {
        return _resolve(stem, keys, -1, false, false);
    }

    public final Object _resolve(Map stem, String[] keys, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException{
        return _resolve(stem, keys, -1, isSafePreHook, isSafePostHook);
    }

    /**
     * isStemSafe has no effect on a map stem and is not passed on.
     */
    public final Object _resolve(Map stem, String[] keys, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException{
        return _resolve(stem, keys, -1, isSafePreHook, isSafePostHook);
    }


    public final Object _resolve(Map stem, String[] keys, int incrDecrOp) throws IllegalAccessException {
        return _resolve(stem, keys, incrDecrOp, false, false);
    }

    /**
     * Dotted read starting from a map. A null stem with isSafePostHook and at most one key returns
     * null. A single key is read directly and is upper-cased in the caller's array unless case is
     * preserved or the stem is a CaseSensitiveStruct. A missing or null entry gives null under
     * isSafePreHook and UndefinedElementException otherwise. Longer paths go through DotResolver,
     * and increments are written back through _structSetAt at the same keys.
     */
    public final Object _resolve(Map stem, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException {
        Object result;
        if(null == stem && (isSafePostHook) && keys.length <= 1){
            return null;
        }
        if (keys.length == 1) {
            if(isCaseInsensitiveComparison(FusionContext.getPreserveCaseForSerialize(), stem)){
                keys[0] = keys[0].toUpperCase();
            }
            result = stem.get(keys[0]);
            if(result == null) {
                if(isSafePreHook){
                    return null;
                }
                throw new UndefinedElementException(stem, keys[0]);
            }
        } else {
           result = DotResolver.resolveSplitNameInMap(stem, keys, isSafePreHook); // get
        }
        // A null result from DotResolver ends the read before any increment is tried.
        if (result == null) {
            return null;
        }

        if(incrDecrOp != -1)
       {
          switch(incrDecrOp)
           {
           case 231:
                   Double tempresult = new Double(Cast._double(result) - 1.0);
                   _structSetAt(stem, keys, tempresult);
                   return tempresult;

           case 233:
                   tempresult =  new Double(Cast._double(result) + 1.0);
                   _structSetAt(stem, keys, tempresult);
                   return tempresult;

           case 232:
                   _structSetAt(stem, keys, new Double(Cast._double(result) - 1.0));
                   return result;

           case 234:
                    _structSetAt(stem, keys, new Double(Cast._double(result) + 1.0));
                    return result;

           default:
                    return result;
           }
       }
        return result;

    }    

    public final Object _resolve(Variable var, String[] keys)
                                                throws IllegalAccessException {
        return _resolve(var, keys, -1, false, false);
    }

    public final Object _resolve(Variable var, String[] keys, boolean preserveCase) throws IllegalAccessException{
        return _resolve(var, keys, -1, false, false, false, preserveCase);
    }

    public final Object _resolve(Variable var, String[] keys, boolean isSafePreHook, boolean isSafePostHook)throws IllegalAccessException{
        return _resolve(var, keys, isSafePreHook, isSafePostHook, false);
    }

    public final Object _resolve(Variable var, String[] keys, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe)throws IllegalAccessException{
        return _resolve(var, keys, -1, isSafePreHook, isSafePostHook, isStemSafe);
    }

    public final Object _resolve(Variable var, String[] keys, int incrDecrOp) throws IllegalAccessException {
        return _resolve(var, keys, incrDecrOp, false, false);
    }

    public final Object _resolve(Variable var, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException {
       return _resolve(var, keys, incrDecrOp, isSafePreHook, isSafePostHook, false);
    }

    public final Object _resolve(Variable var, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException {
        return _resolve(var, keys, incrDecrOp, isSafePreHook, isSafePostHook, isStemSafe, FusionContext.getPreserveCaseForSerialize());
    }

    /**
     * Keys are upper-cased for lookup unless case preservation is on or the container is a
     * CaseSensitiveStruct.
     */
    public static boolean isCaseInsensitiveComparison(boolean preserveCase, Object container){
       return (!preserveCase && !(container instanceof CaseSensitiveStruct));  
    }

    /**
     * Dotted read through a Variable. A defined in-scope binding is resolved inside its value,
     * which must cast to a map, and only the first key is upper-cased when needed. Otherwise the
     * path is resolved by the variable's name. An UndefinedElementException gets the variable name
     * as its base, and increments are written back through _structSetAt on the Variable.
     */
    public final Object _resolve(Variable var, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe, boolean preserveCase)
                                            throws IllegalAccessException {
        if(null == var && (isSafePostHook) && keys.length <= 1){
            return null;
        }
        Object foundValue;
        try {
            if (var.inScope && var.isDefined()) {
                if (isCaseInsensitiveComparison(preserveCase, var.value) && keys[0] != null) {
                    keys[0] = keys[0].toUpperCase();
                }
                foundValue =  DotResolver.resolveSplitNameInMap(Cast._Map(var.value), keys, isSafePreHook); // get
            }
            else{
               foundValue = resolveCanonicalName(var.getKey().toString(), keys, isSafePreHook, isSafePostHook, isStemSafe);
            }
        } catch(UndefinedElementException uex) {
            uex.setBaseName(var.getKey().toString());
            throw uex;
        }

        if (foundValue == null) {
            return null;
        }

        if(incrDecrOp != -1)
          {
          switch(incrDecrOp)
           {
           case 231:
                   Double tempFoundValue = new Double(Cast._double(foundValue) - 1.0);
                   _structSetAt(var, keys, tempFoundValue);
                   return tempFoundValue;

           case 233:
                   tempFoundValue =  new Double(Cast._double(foundValue) + 1.0);
                   _structSetAt(var, keys, tempFoundValue);
                   return tempFoundValue;

           case 232:
                   _structSetAt(var, keys, new Double(Cast._double(foundValue) - 1.0));
                   return foundValue;

           case 234:
                    _structSetAt(var, keys, new Double(Cast._double(foundValue) + 1.0));
                    return foundValue;

           default:
                    return foundValue;
           }
        }
        return foundValue;
    }

    public final Object _resolve(String varName, String[] keys) throws IllegalAccessException{
        return _resolve(varName, keys, -1, false, false);
    }

    public final Object _resolve(String varName, String[] keys, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException{
        return _resolve(varName, keys, isSafePreHook, isSafePostHook, false);
    }

    public final Object _resolve(String varName, String[] keys, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException{
        return _resolve(varName, keys, -1, isSafePreHook, isSafePostHook, isStemSafe);
    }

    public final Object _resolve(String varName, String[] keys, int incrDecrOp) throws IllegalAccessException {
        return _resolve(varName, keys, incrDecrOp, false, false);
    }

    public final Object _resolve(String varName, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException {
        return _resolve(varName, keys, incrDecrOp, isSafePreHook, isSafePostHook, false);
    }
    /**
     * Name form of the dotted read. Increment write-back goes through _structSetAt(String ...),
     * which validates the name.
     */
    public final Object _resolve(String varName, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException {
        if(null == varName && (isSafePostHook) && keys.length <= 1){
            return null;
        }
        Object foundValue = resolveCanonicalName(varName, keys, isSafePreHook, isSafePostHook, isStemSafe);
        if (foundValue == null) {
            return null;
        }

        if(incrDecrOp != -1)
        {
          switch(incrDecrOp)
           {
           case 231:
                   Double tempFoundValue = Cast._double(foundValue) - 1.0;
                   _structSetAt(varName, keys, tempFoundValue);
                   return tempFoundValue;

           case 233:
                   tempFoundValue =  Cast._double(foundValue) + 1.0;
                   _structSetAt(varName, keys, tempFoundValue);
                   return tempFoundValue;

           case 232:
                   _structSetAt(varName, keys, Double.valueOf(Cast._double(foundValue) - 1.0));
                   return foundValue;

           case 234:
                    _structSetAt(varName, keys, Double.valueOf(Cast._double(foundValue) + 1.0));
                    return foundValue;
           
           default:
                    return foundValue;
           }
        }
        return foundValue;
    }
    
    public final Object resolveCanonicalName(String varName, String[] keys) {
        return resolveCanonicalName(varName, keys, false, false);
    }

    public final Object resolveCanonicalName(String varName, String[] keys, boolean isSafePreHook, boolean isSafePostHook){
        return resolveCanonicalName(varName, keys, isSafePreHook, isSafePostHook, false);
    }

    /**
     * Resolves name.key1.key2... against the scopes. With one key, the key is upper-cased unless
     * case is preserved and searched as a scope entry. A miss gives null under isSafePreHook;
     * under isStemSafe it gives null when the stem itself is absent; otherwise it raises
     * UndefinedElementException. With several keys, the symbol table resolves the full split name;
     * if that fails, the stem is read as a map and the keys are resolved inside it.
     */
    public final Object resolveCanonicalName(String varName, String[] keys, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe){
        if(null == varName && (isSafePostHook) && keys.length <= 1){
            return null;
        }

        Object obj;
        if (keys.length == 1) {
            if(!FusionContext.getPreserveCaseForSerialize()) {
                keys[0] = keys[0].toUpperCase();
            }
            ScopeSearchResult ssr = new ScopeSearchResult(varName, keys);
            if (pageContext.searchScopes(ssr))
                return ssr.get();
            if(isSafePreHook){
                return null;
            }                    
            if(isStemSafe){
                Map stem = Cast._Map(_get(varName, true));
                if(stem == null) {
                    return null;
                }
                throw new UndefinedElementException(keys, keys[0]);
            }
            throw new UndefinedElementException(keys, keys[0]);
        }
        // The base name is prepended so the symbol table sees one split path: a with [b, c]
        // becomes [a, b, c].
        String[] keysPlusBase = new String[keys.length+1];
        System.arraycopy(keys, 0, keysPlusBase, 1, keys.length);
        keysPlusBase[0] = varName;
        obj = pageContext.SymTab_resolveSplitName(keysPlusBase);

        if(obj == null){
            try {
                Map stem;
                // Under isStemSafe, a missing stem raises UndefinedVariableException, which is not
                // among the exceptions caught below.
                if(isStemSafe){
                   stem = Cast._Map(_get(varName, true));
                   if(stem == null){
                       throw new UndefinedVariableException(keys[0]);
                   }
                }else{
                   stem = Cast._Map(_get(varName));
                }
            if(isCaseInsensitiveComparison(FusionContext.getPreserveCaseForSerialize(), stem)){
                for(int i=0; i<keys.length; i++){
                    keys[i] = keys[i].toUpperCase();
                }
            }
            // DotResolver.containsKey decides whether the path is tried inside the stem. A
            // resolution failure there returns null.
            if(DotResolver.containsKey(stem, keys) == 2){
                try {    
                return DotResolver.resolveSplitNameInMap(stem, keys);
                }catch(UndefinedElementException uex){
                }
                return null;
            }
            } catch(UndefinedElementException e) { }
            catch(ScopeCastException e) { }            
        }

        if(obj == null){
            // Under isSafePreHook, when the path without its last key exists, the missing last key
            // gives null. Example: keys [b, c] on base a build [a, b]; if a.b resolves, a.b.c
            // yields null instead of an error.
            if(isSafePreHook){
                String[] keysPlusBaseMinusLastKey = new String[keys.length];
                System.arraycopy(keys, 0, keysPlusBaseMinusLastKey, 1, keys.length -1);
                keysPlusBaseMinusLastKey[0] = varName;

                Object objMinusLastKey = pageContext.SymTab_resolveSplitName(keysPlusBaseMinusLastKey);
                if(objMinusLastKey != null){
                    return null;
                }
            }
            // Anything still unresolved raises UndefinedElementException naming the key path.
            throw new UndefinedElementException(keys, keys);
        }        
        return obj;
    }

    public final Object _resolveAndAutoscalarize(Map container, String[] keys) throws IllegalAccessException {
        return _resolveAndAutoscalarize(container, keys, -1, false, false);
    }

    public final Object _resolveAndAutoscalarize(Map container, String[] keys, boolean isSafePreHook, boolean isSafePostHook)  throws IllegalAccessException{
        return  _resolveAndAutoscalarize(container, keys, -1, isSafePreHook, isSafePostHook);
    }
    public final Object _resolveAndAutoscalarize(Map container, String[] keys, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe)  throws IllegalAccessException{
        return  _resolveAndAutoscalarize(container, keys, -1, isSafePreHook, isSafePostHook);
    }

    public final Object _resolveAndAutoscalarize(Map container, String[] keys, int incrDecrOp)  throws IllegalAccessException{
        return _resolveAndAutoscalarize(container, keys, incrDecrOp, false, false);
    }

    /**
     * Dotted read followed by reduction of a query column to its current-row cell.
     */
    public final Object _resolveAndAutoscalarize(Map container, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook)  throws IllegalAccessException{
        if(null == container && (isSafePostHook) && keys.length <= 1){
            return null;
        }
        try {
            return _autoscalarize(_resolve(container, keys, incrDecrOp, isSafePreHook, isSafePostHook));
        } catch(UndefinedElementException uex) {
            throw uex;
        }
    }


     public final Object _resolveAndAutoscalarize(Map container, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook, boolean isStemsafe)  throws IllegalAccessException{
        if(null == container && (isSafePostHook) && keys.length <= 1){
            return null;
        }
        try {
            return _autoscalarize(_resolve(container, keys, incrDecrOp, isSafePreHook, isSafePostHook));
        } catch(UndefinedElementException uex) {
            throw uex;
        }
    }

    /**
     * Variable form: a missing element is reported with the variable's name as its base.
     */
    public final Object _resolveAndAutoscalarize(Variable var, String[] keys) throws IllegalAccessException {
        try {
            return _autoscalarize(_resolve(var, keys, -1, false, false, false));
        } catch(UndefinedElementException uex) {
            uex.setBaseName(var.getKey().toString());
            throw uex;
        }
    }

    public final Object _resolveAndAutoscalarize(Variable var, String[] keys, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException {
        return _resolveAndAutoscalarize(var, keys, isSafePreHook, isSafePostHook, false);
    }

    public final Object _resolveAndAutoscalarize(Variable var, String[] keys, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException {
        return _resolveAndAutoscalarize(var, keys, -1, isSafePreHook, isSafePostHook, isStemSafe);
    }

    public final Object _resolveAndAutoscalarize(Variable var, String[] keys, int incrDecrOp) throws IllegalAccessException {
        try {
            return _autoscalarize(_resolve(var, keys, incrDecrOp, false, false, false));
        } catch(UndefinedElementException uex) {
            uex.setBaseName(var.getKey().toString());
            throw uex;
        }
    }

    public final Object _resolveAndAutoscalarize(Variable var, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook)  throws IllegalAccessException{

        return _resolveAndAutoscalarize(var, keys, incrDecrOp, isSafePreHook, isSafePostHook, false);
    }

    public final Object _resolveAndAutoscalarize(Variable var, String[] keys, int incrDecrOp,boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe) throws IllegalAccessException {
        if(null == var && (isSafePostHook) && keys.length <= 1){
            return null;
        }
        try {
            return _autoscalarize(_resolve(var, keys, incrDecrOp, isSafePreHook, isSafePostHook, isStemSafe));
        } catch(UndefinedElementException uex) {
            uex.setBaseName(var.getKey().toString());
            throw uex;
        }
    }

    public final Object _resolveAndAutoscalarize(String var, String[] keys) throws IllegalAccessException {
        return _resolveAndAutoscalarize(var, keys, -1, false, false, false);
    }

    public final Object _resolveAndAutoscalarize(String var, String[] keys, boolean isSafePreHook, boolean isSafePostHook)  throws IllegalAccessException{
        return _resolveAndAutoscalarize(var, keys, isSafePreHook, isSafePostHook, false);
    }

    public final Object _resolveAndAutoscalarize(String var, String[] keys, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe)  throws IllegalAccessException {
        return _resolveAndAutoscalarize(var, keys, -1, isSafePreHook, isSafePostHook, isStemSafe);
    }

    /**
     * Not final, unlike the other name forms, so subclasses can override it.
     */
    public Object _resolveAndAutoscalarizeWS(String var, String[] keys) throws IllegalAccessException {
        return _resolveAndAutoscalarize(var, keys, -1, false, false);
    }
    
    public Object _resolveAndAutoscalarizeWS(String var, String[] keys, boolean isSafePreHook, boolean isSafePostHook)  throws IllegalAccessException{
        return _resolveAndAutoscalarize(var, keys, -1, isSafePreHook, isSafePostHook);
    }
    
    public final Object _resolveAndAutoscalarize(String var, String[] keys, int incrDecrOp) throws IllegalAccessException {
        return _resolveAndAutoscalarize(var, keys, incrDecrOp, false, false);
    }

    public final Object _resolveAndAutoscalarize(String var, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook) throws IllegalAccessException {
        return _resolveAndAutoscalarize(var, keys, incrDecrOp, isSafePreHook, isSafePostHook, false);
    }

    /**
     * Full name form: a null name with isSafePostHook and at most one key gives null, and other
     * failures carry the name as their base.
     */
    public final Object _resolveAndAutoscalarize(String var, String[] keys, int incrDecrOp, boolean isSafePreHook, boolean isSafePostHook, boolean isStemSafe)  throws IllegalAccessException{
        if(null == var && (isSafePostHook) && keys.length <= 1){
            return null;
        }
        try {
            return _autoscalarize(_resolve(var, keys, incrDecrOp, isSafePreHook, isSafePostHook, isStemSafe));
        } catch(UndefinedElementException uex) {
            uex.setBaseName(var);
            throw uex;
        }
    }

    /**
     * A page is top-level unless some tag in its parent chain is a ModuleTag; _templateName passes
     * this result to TemplateName.
     */
    protected boolean _isTopPage() {
        Tag caller = parent;

        while (caller != null) {
            if( caller instanceof ModuleTag )
                return false;
            caller = caller.getParent();
        }

        return true;
    }

    /**
     * Creates a tag handler. A slot other than -1 takes a pooled instance from the page context. A
     * slot of -1 builds a new instance with the no-arg constructor and pushes it on udfTags, so
     * releaseTags can release it if the tag never completes. IOException passes through; any other
     * creation failure becomes TagHandlerCreateException.
     */
    public Tag _initTag(Class clazz, int slot, Tag parent) throws IOException {
        Tag tag;

        try {
            if (slot != -1)
                tag = (Tag) pageContext.getTagHandlerInstance(clazz, slot);
            else
                tag = (Tag) clazz.getDeclaredConstructor().newInstance();
        }
        catch(IOException e) {
            throw e;
        }
        catch(Exception e) {
            throw new TagHandlerCreateException(clazz, e);
        }

        tag.setPageContext(pageContext);
        tag.setParent(parent);
        // GenericTag instances are told their slot, -1 included.
        if( tag instanceof GenericTag ) {
            ((GenericTag)tag).setCacheVarScope(slot);
        }
        if(slot == -1) {
            addToTagStack(tag);
        }
        return tag;
    }

    protected void addToTagStack(Tag tag) {
        if(udfTags == null){
            udfTags = new Stack();
        }
        udfTags.push(tag);
    }

    /**
     * Starts buffered body evaluation. For EVAL_BODY_BUFFERED, the page context pushes a new
     * BodyContent, which the tag receives and which becomes the writer for the body; other modes
     * keep the current writer. Each call must be matched by _popBody with the same mode.
     */
    public final JspWriter _pushBody(BodyTag tag, int mode, JspWriter out)
            throws JspException {
        if (mode == BodyTag.EVAL_BODY_BUFFERED) {
            BodyContent bc = pageContext.pushBody();
            tag.setBodyContent(bc);
            tag.doInitBody();

            return bc;
        } else
            return out;
    }

    /**
     * Undoes _pushBody: a buffered mode pops back to the enclosing writer, and other modes return
     * out unchanged.
     */
    public final JspWriter _popBody(int mode, JspWriter out) {
        if (mode == BodyTag.EVAL_BODY_BUFFERED) {
            return pageContext.popBody();
        } else
            return out;
    }

    /**
     * Converts a single row of data to a Struct.
     */
    public static Struct _queryRowDataToStruct(Object rowObj, String[] columnList, Object queryTableMetaDataObj) {
        // Builds a Struct from one row, keyed by columnList in order, so column i of the row goes
        // under columnList[i]. Null cells become "" unless nulls are preserved. With metadata, a
        // column whose known type is BIT is stored as Integer 1 or 0 from its boolean value;
        // metadata columns are 1-based, hence i + 1. char[] cells become Strings.
        Row row = (Row) rowObj;
        Struct rowData = new Struct(row.getSize());

        for (int i = 0; i < columnList.length; i++) {
            Object value = row.getColumn(i);
            if (value == null && !FusionContext.getCurrent().isPreserveNullValues()) {
                value = "";
            } else {
                if (queryTableMetaDataObj != null) {
                    QueryTableMetaData queryTableMetaData = (QueryTableMetaData) queryTableMetaDataObj;

                    if (queryTableMetaData.isTypeKnown(i + 1)) {
                        Integer sqlType = queryTableMetaData.getColumnType(i + 1, false);
                        // -7 is the JDBC BIT type
                        if (sqlType.intValue() == -7) {
                            value = Cast._boolean(value) ? new Integer(1) : new Integer(0);
                        }
                    }
                }

                if (value instanceof char[]) {
                    value = new String((char[])value);
                }
            }

            rowData.put(columnList[i], value);
        }
        return rowData;
    }

    /**
     * Wraps a failure to create a tag handler, keeping the tag class and the underlying exception.
     */
    public static class TagHandlerCreateException extends ExpressionException {
        public Class tagClass;
        public Exception rootCause;

        TagHandlerCreateException(Class c, Exception e) {
            rootCause = e;
            tagClass = c;
        }
    }

    /**
     * Checks a tag attribute against the tag library's constraint, when the tag and attribute have
     * one, and returns the value unchanged. A failed check becomes IllegalAttributeValueException,
     * whose text joins the validator's message and detail. calledName, when given, replaces the
     * tag name in it.
     */
    public static Object _validateTagAttrValue(String tagName, String attrName,
            Object value, String calledName) {
        CFMLTagValidator tagValidator = CFMLTagLibrary.lookup(tagName);
        CFTypeValidator constraint = null;
        if (tagValidator != null)
            constraint = tagValidator.getAttrConstraint(attrName);
        if (constraint != null) {
           try {
              constraint.validate(value);
           }
           catch(CFTypeValidationException ex) {
                if (calledName == null)
                    throw new IllegalAttributeValueException(tagName, attrName,
                        ex.getMessage() + ex.getDetail());
                else 
                   // pass the custom tag name in the exception message
                    throw new IllegalAttributeValueException(calledName, attrName,
                        ex.getMessage() + ex.getDetail());
           }
        }
        return value;
    }

    /**
     * Lets the tag validator check which attributes appear together. attrList is comma-separated,
     * and the switched value is returned unchanged.
     */
    public static String _validateTagAttrConfiguration(String tagName, 
        String switchedAttrValue, String attrList, String calledName) {
        CFMLTagValidator tagValidator = CFMLTagLibrary.lookup(tagName);
        if (tagValidator != null) {
            tagValidator.validateAttrConfiguration(switchedAttrValue, 
                ListFunc.getList(attrList, ","), calledName);
        }
        return switchedAttrValue;
    }

    /**
     * The primitive overloads box the value for the Object check and return the original
     * primitive, so the call can wrap an expression in place.
     */
    public static double _validateTagAttrValue(String tagName, String attrName,
            double value, String calledName) {
        Double obj = new Double(value);
        _validateTagAttrValue(tagName, attrName, obj, calledName);
        return value;
    }

    public static int _validateTagAttrValue(String tagName, String attrName,
            int value, String calledName) {
       Integer obj = new Integer(value);
        _validateTagAttrValue(tagName, attrName, obj, calledName);
        return value;
    }

    public static long _validateTagAttrValue(String tagName, String attrName,
            long value, String calledName) {
        Long obj = new Long(value);
        _validateTagAttrValue(tagName, attrName, obj, calledName);
        return value;
    }

    public static short _validateTagAttrValue(String tagName, String attrName,
            short value, String calledName) {
        Short obj = new Short(value);
        _validateTagAttrValue(tagName, attrName, obj, calledName);
        return value;
    }

    public static byte _validateTagAttrValue(String tagName, String attrName,
            byte value, String calledName) {
        Byte obj = new Byte(value);
        _validateTagAttrValue(tagName, attrName, obj, calledName);
        return value;
    }

    public static char _validateTagAttrValue(String tagName, String attrName,
            char value, String calledName) {
        Character obj = new Character(value);
        _validateTagAttrValue(tagName, attrName, obj, calledName);
        return value;
    }

    public static float _validateTagAttrValue(String tagName, String attrName,
            float value, String calledName) {
        Float obj = new Float(value);
        _validateTagAttrValue(tagName, attrName, obj, calledName);
        return value;
    }

    public static boolean _validateTagAttrValue(String tagName, String attrName,
            boolean value, String calledName) {
        _validateTagAttrValue(tagName, attrName, value ? Boolean.TRUE :
            Boolean.FALSE, calledName);
        return value;
    }

    public static String _validateTagAttrValue(String tagName, String attrName,
            String value, String calledName) {
        _validateTagAttrValue(tagName, attrName, (Object) value, calledName);
        return value;
    }

    public static Date _validateTagAttrValue(String tagName, String attrName,
            Date date, String calledName) {
        _validateTagAttrValue(tagName, attrName, (Object) date, calledName);
        return date;
    }

    /**
     * Any failure to view the object as a map becomes InvalidLoopCollectionException carrying the
     * object's text.
     */
    public static  Map _validatingMap( Object obj) {
        try {
            return Cast._Map(obj);
        } catch(Exception ex) {
            throw new InvalidLoopCollectionException( obj.toString() );
        }
    }

    /**
     * Collections iterate their elements; everything else must be a map, and its keys are
     * iterated.
     */
    public static  Iterator _iteratorCollection(Object obj) {
        if (obj instanceof Collection) {
            return ((Collection) obj).iterator();
        } else {
            return _validatingMap(obj).keySet().iterator();
        }
    }

    public static class InvalidLoopCollectionException extends ExpressionException {
        public String invalid;

        public InvalidLoopCollectionException(String invalid) {
            super();
            this.invalid = invalid;
        }
    }

    public static class UnsupportedBaseTypeException extends ExpressionException {
        public String methodName;
        public Object instance;

        public UnsupportedBaseTypeException(String methodName, Object instance) {
            super();
            this.methodName = methodName;
            this.instance = instance;
        }
    }

    /**
     * The message comes from the resource bundle with the method name filled in. The detail is the
     * nested message, or a single space when that is null or empty.
     */
    public static class MemberFunctionInvocationException extends ApplicationException {
        public String message;
        public String detailMessage;

        public MemberFunctionInvocationException(Throwable nested, String methodName) {
            super(nested);
            message = RB.getString(coldfusion.runtime.CfJspPage.class, "CfJspPage.MemberFunction", methodName);
            detail = nested.getMessage();
            if(detail == null || detail.length() == 0) {
                detail = " ";
            }
        }
    }

    // CF script Assignment Fnx
    public final void _arraySetAtFinal(Variable vStem, Object[] indices, Object value) {
        // Final indexed assignment through a Variable. A missing stem is created (an Array when
        // the first index is numeric, otherwise a Struct) and stored into var.value. Out-of-bounds
        // failures are labelled with the variable name.
        Object container;

        try {
            container = _get(vStem);
        } catch (UndefinedVariableException ex) {
            container = createInitialValue(indices);
            vStem.value = container;
        }
        try {
            _arraySetAtFinal(container, indices, value);
        } catch (ArrayBoundException abex) {
            abex.setVariableName(vStem.name);
            throw abex;
        }
    }

    // CF script Assignment Fnx
    public final void _arraySetAt(Variable vStem, Object[] indices, Object value) {
        // Non-final indexed assignment through a Variable, with the same creation and error
        // labelling.
        Object container;

        try {
            container = _get(vStem);
        } catch (UndefinedVariableException ex) {
            container = createInitialValue(indices);
            vStem.value = container;
        }
        try {
            _arraySetAt(container, indices, value);
        } catch (ArrayBoundException abex) {
            abex.setVariableName(vStem.name);
            throw abex;
        }
    }

    /**
     * Spread assignment into an array. Each element of a CFIterable value goes to successive
     * positions starting at indices[0], which must hold an Integer and is updated in place. The
     * return value is the next free position. Example: indices[0]=3 with two elements writes 3 and
     * 4 and returns 5; a plain value writes 3 and returns 4.
     */
    public final Integer _arraySetForSpread(Variable vStem, Object[] indices, Object value) {   
       if(value instanceof CFIterable){
           int size = 0;
           Iterator itr =  ((CFIterable)value).iterator();       
           while(itr.hasNext()){
                _arraySetAt(vStem, indices, itr.next());
                indices[0] =  Integer.valueOf(((Integer)indices[0]).intValue() + 1);
           }
           return ((Integer)indices[0]).intValue();
       }
       _arraySetAt(vStem, indices, value);       
        return ((Integer)indices[0]).intValue() + 1;
    }


    /**
     * Same spread assignment on an arbitrary container, through the static _arraySetAt.
     */
    public static final Integer _arraySetForSpread(Object obj, Object[] indices, Object value) {
      if(value instanceof CFIterable){
           int size = 0;
           Iterator itr =  ((CFIterable)value).iterator();
           while(itr.hasNext()){
                _arraySetAt(obj, indices, itr.next());
                indices[0] = Integer.valueOf(((Integer)indices[0]).intValue() + 1);
           }
           return ((Integer)indices[0]).intValue();
       }
       _arraySetAt(obj, indices, value);
        return ((Integer)indices[0]).intValue() + 1;
    }

    /**
     * Flattens spread arguments: each CFIterable contributes its elements in place, and any other
     * value takes one slot. Sizes are summed first so a fixed array can be filled; if any iterable
     * reports size -1, the elements are gathered in a LinkedList instead. Example: [1, iterable(a,
     * b), 2] becomes [1, a, b, 2]. Null or empty input is returned as is.
     */
    public static final Object[] _expandSpreadArgs(final Object[] args){
        if(args != null && args.length > 0){
            int newSize = 0;
            for(int i=0; i<args.length; i++){
                Object value = args[i];
                if(value instanceof CFIterable){
                    int size = ((CFIterable)value).size();
                    if(size == -1){
                        newSize = -1;
                        break;
                    }
                    newSize += size;
                }else{
                    newSize = newSize + 1;
                }           
            }
            List<Object> dynamicArgs = newSize == -1 ? new LinkedList<Object>() : null;
            Object[] newArgs =  dynamicArgs == null ? new Object[newSize] : null;
            int counter = dynamicArgs == null ? 0 : -1;
            for(int i=0; i<args.length; i++){
                Object value = args[i];
                if(value instanceof CFIterable){
                    for( Iterator itr = ((CFIterable)value).iterator(); itr.hasNext(); ){
                        if(newArgs != null){
                         newArgs[counter++] = itr.next();
                        }else{
                            dynamicArgs.add(itr.next());
                        }
                    }
                }else{
                    if(newArgs != null){
                        newArgs[counter++] = value;
                    }else{
                        dynamicArgs.add(value);
                    }
                }
            }
            if(newArgs != null){
                return newArgs;
            }
            return dynamicArgs.toArray();
        }
        return args;
    }

    /**
     * Store values in an array assignement using brackets.
     * The variable is marked as final.
     * @param varName Name of the variable started with LHS
     * @param indices  0 or many indices for array access
     * @param value Object to be stored.
     */
    public final void _arraySetAtFinal(String varName, Object[] indices,  Object value) {
        // A missing variable is created from the indices and stored as final. An Array is read
        // back from the page context so the following write goes into the instance the scope
        // holds.
        Object container;

        try {
            container = _get(varName);
        } catch (UndefinedVariableException ex) {
            container = createInitialValue(indices);
            pageContext.setAttribute_Final(varName, container);
            if (container instanceof Array) {
                container = pageContext.getAttribute(varName);
            }
        }
        try {
           _arraySetAtFinal(container, indices, value);
        } catch (ArrayBoundException abex) {
            abex.setVariableName(varName);
            throw abex;
        }
    }

    /**
     * Reads a nested array element from a path such as "1->0". Each part except the last selects a
     * sub-array by its Integer.parseInt index, and the last part selects the element. With a null
     * or empty root, index selects directly from rval. rval must be an Array.
     */
    private Object getValue(String root, Object rval, int index) {
        Array values = (Array)(rval);
        Object finalValue = null;
        if(root == null || root.isEmpty()) { //For 1D array
            finalValue = ((Array)(rval)).get(index);
        }else{
        String[] keys  = root.split("->");
        for(int i=0; i<keys.length-1; i++){
            values = (Array)(values.get(Integer.parseInt(keys[i])));
         }
        finalValue = values.get(Integer.parseInt(keys[keys.length-1]));
        }
        return finalValue;
    }

    /**
     * An already bound Variable is returned as is; otherwise the name is looked up in the static
     * scope with access checks. A missing name raises UndefinedStaticVariableException unless
     * nulls are preserved, in which case null is returned.
     */
    public Variable _resolveStaticVariable(StaticScope scope, Object stem, UDFMethod callerMethod) {
        if (stem instanceof Variable) {
            return (Variable)stem;
        } else {
            Variable res = getStaticVar(scope, (String) stem, callerMethod);
            if (res == null)
            {
                if(!FusionContext.isPreserveNullValues()) {
                    throw new UndefinedStaticVariableException((String) stem);
                } 
            }
            return res;
        }
    }

    /**
     * Value form for a static member. A UDF stored under the name is access-checked against the
     * caller, and a missing or null value raises UndefinedStaticMethodException.
     */
    public Object _resolveStaticVariableValue(StaticScope scope,
            Object stem, UDFMethod callerMethod) throws IllegalAccessException {
        if (stem instanceof Variable) {
            return stem;
        }
        StaticScope.Container container = scope.getStaticContainer((String) stem);
        Variable var = container.variable;
        if (var != null && var.getValue() != null) {
            if (var.getValue() instanceof UDFMethod) {
                if (stem instanceof String) {
                    checkAccess((UDFMethod) var.getValue(), container.scope,
                        callerMethod);
                }
            }
            return var.getValue();
        }
        throw new UndefinedStaticMethodException((String) stem);
    }

    /**
     * Declares a static variable: an existing strict binding is reused; otherwise a new non-final
     * binding is made with the given access modifier.
     */
    public Variable _declareStaticVariable(StaticScope scope, Object stem, int accessModifier) {
        if (stem instanceof Variable) {
            return (Variable)stem;
        } else {
            Variable res = (Variable)scope.getStrictVar(stem);
            if (res == null)
                res = bindStaticVariable((String) stem, scope, false, accessModifier);
            return res;
        }
    }

    /**
     * Resolve a static variable from a qualified cfc prefix
     * @param cfc Name of the cfc relative to the current page
     * @param stem Name of the variable
     * @return found variable
     */
    public Variable _resolveStaticAccessorVariable(String cfc, Object stem, UDFMethod callerMethod) throws Throwable {
        // A missing variable raises UndefinedStaticVariableException unless nulls are preserved.
        if (stem instanceof Variable) {
            return (Variable)stem;
        } else {
            String stemValue = (String)stem;
            Variable variable = getStaticVariableUsingAccessor(cfc,stemValue,callerMethod);
            if(variable == null) {
            	if(!FusionContext.isPreserveNullValues()) {
            		throw new UndefinedStaticVariableException((String) stem);
            	} else {
            		return null;
            	}
            }
            return variable;
        }

    }

    private Variable getStaticVariableUsingAccessor(String cfc, String stemValue,UDFMethod callermethod) throws Throwable{
        // Loads the component for static access without its base components. The result must be a
        // TemplateProxy over a CFComponent page. Access checks are skipped when this page has the
        // same class as the component; otherwise UDF values are checked as methods and other
        // values as variables.
        Object obj = ComponentProxyFactory.getProxy(cfc, pageContext, importList, null, false /* do not load base components */, true /* loading for static access */, false, false);
        if(obj != null && obj instanceof TemplateProxy
                && CFComponent.class.isAssignableFrom(((TemplateProxy)obj).page.getClass())) {
            CFComponent comp = (CFComponent) ((TemplateProxy)obj).page;
            StaticScope scope = comp.getStaticScope();
            StaticScope.Container container = scope.getStaticContainer(stemValue);
            Variable variable = container.variable;
            if (!(this.getClass() == comp.getClass())) {
                if (variable != null) {
                    Object value = variable.getValue();
                    if (value instanceof UDFMethod) {
                        checkAccess((UDFMethod)value, container.scope, callermethod);
                    } else {
                        checkVariableAccess(variable, container.scope, callermethod);
                    }
                }
            }
            return variable;
        }
        else {
            throw new Exception("Cannot get static context of a class which is not of type CFComponent");
        }
    }

    // Check for accessing package local or private variables
    // access 16: package, 8: private
    private void checkVariableAccess(Variable variable, StaticScope scope, UDFMethod callerMethod) {
        // Enforces static variable visibility. A remoting request from a page that is not a CFPage
        // is refused at any access level; the message names the page path when robust debugging is
        // on and the component name otherwise. Package (16) access requires the same directory as
        // the declaring page, or that the calling UDF's page is there. Private (8) access requires
        // the same page path, or that the calling UDF's page path matches.
        if (variable == null)
            return;

        FusionContext fContext = pageContext.getFusionContext();
        int access = variable.getAccessModifier();
        Map metaData = (Map)getMetadata();
        String name = "";
        if(metaData.containsKey(Key.NAME))
            name = (String)metaData.get(Key.NAME);

        if ((!(this instanceof CFPage)) && fContext.isRemoting()) {
            DebuggingService ds = ServiceFactory.getDebuggingService();
            boolean robust = ds != null && ds.isRobustEnabled();
            throw new StaticScope.InvalidRemoteAccessException(variable.getKey().toString(), robust ? getPagePath() : name);
        }

        if (access == 16) {
            String callerPagePath = this.getPagePath();
            String pagePath = scope.getPagePath();
            if (!Utils.getDirectoryFromPath(callerPagePath).equals(Utils.getDirectoryFromPath(pagePath))) {
                // It might be from Udf within the cfc.
                if (callerMethod == null) {
                    throw new StaticScope.InvalidPackageVariableAccessException(variable.getKey().toString(), callerPagePath);
                }
                else {
                    callerPagePath = callerMethod.getPagePath();
                    if (!Utils.getDirectoryFromPath(callerPagePath).equals(Utils.getDirectoryFromPath(pagePath))) {
                        throw new StaticScope.InvalidPackageVariableAccessException(variable.getKey().toString(), callerPagePath);
                    }
                }
            }
        }

        if (access == 8) {
            String callerPagePath = this.getPagePath();
            String pagePath = scope.getPagePath();
            if (!(callerPagePath.equals(pagePath))) {
                if (callerMethod == null) {
                    throw new StaticScope.InvalidPrivateVariableAccessException(variable.getKey().toString(), callerPagePath);
                }
                else {
                    callerPagePath = callerMethod.getPagePath();
                    if (!(callerPagePath.equals(pagePath))) {
                        throw new StaticScope.InvalidPrivateVariableAccessException(variable.getKey().toString(), callerPagePath);
                    }
                }
            }
        }
    }

    /**
     * Value form: returns the variable's value, or raises UndefinedStaticMethodException when the
     * variable is missing or its value is null.
     */
    public Object _resolveStaticAccessorVariableValue(String cfc, Object stem, UDFMethod callerMethod) throws Throwable {
        if (stem instanceof Variable) {
            return stem;
        } else {
            String stemValue = (String)stem;

            Variable variable = getStaticVariableUsingAccessor(cfc,stemValue,callerMethod);
            if(variable != null && variable.getValue() != null) {
                return variable.getValue();
            }
            throw new UndefinedStaticMethodException((String)stem);
        }
    }

    /**
     * Looks up the container for the name and checks visibility before returning its Variable,
     * which may be null.
     */
    private Variable getStaticVar(StaticScope scope, String stem, UDFMethod callerMethod) {
        StaticScope.Container container = scope.getStaticContainer(stem);
        Variable v = container.variable;
        checkVariableAccess(v, container.scope, callerMethod);
        return v;
    }

    /**
     * Indexed assignment to a named variable. A missing variable is created from the indices and
     * stored; an Array is read back from the context so the write goes into the stored instance.
     * Out-of-bounds failures are labelled with the name.
     */
    public final void _arraySetAt(String varName, Object[] indices, Object value) {
        Object container;

        try {
            container = _get(varName);
        } catch (UndefinedVariableException ex) {
            //No variable found
            container = createInitialValue(indices);
            pageContext.setAttribute(varName, container);
            if(container instanceof Array) {
                container = pageContext.getAttribute(varName);
            }
        }
        try {
            _arraySetAt(container, indices, value);
        } catch (ArrayBoundException abex) {
            abex.setVariableName(varName);
            throw abex;
        }
    }

    /**
     * Picks the container for a first assignment: a numeric first index gives an Array whose
     * dimension is the number of indices, and anything else gives a Struct. Example: x[1][2] = v
     * creates a 2-D array and x["a"] = v a struct. An empty index array also yields a Struct,
     * since reading indices[0] fails.
     */
    public  final Object createInitialValue(Object[] indices) {
        Object result;

        try {
            Cast._int(indices[0], false);
            // a numeric first index means an array, otherwise a struct
            result = new Array(indices.length);
        } catch (Exception ex2) {
            result = new Struct();
        }
        return result;
    }

    /**
     * Final indexed assignment. The stem must carry a scope prefix and the indices only one level
     * of nesting, or the validator exceptions are raised. Missing intermediate containers are
     * created along the way, and the last index receives the value through _arrayset_Final. An
     * overflow of a Java array becomes ArrayBoundException.
     */
    public static void _arraySetAtFinal(Object stem, Object[] indices, Object value) {
        if(!FinalVariableValidator.finalValidator_hasScopePrefix(stem)){
            throw new FinalVariableNonScopePrefixException(stem.getClass().getSimpleName());
        }
        if(!FinalVariableValidator.finalValidator_hasOneLevelNesting(indices)){
            throw new FinalVariableInvalidNestingException(stem.getClass().getSimpleName());
        }
        Object newElement, result = stem;

        int i;
        for(i=0; i<indices.length-1; i++) {

            try {
                result = _arrayGetAt(result, indices[i]);
            } catch (Exception noGoodies) {
                // A missing intermediate becomes an array of one lower dimension for a numeric
                // index, a child XmlNodeList inside an XmlNodeList, or otherwise a new Struct.
                try {
                    Cast._int(indices[i]);
                    newElement = new Array(ArrayUtil.dimensionOf(result) - 1);
                } catch (Exception ex) {
                    if (result instanceof XmlNodeList) {
                        newElement = new XmlNodeList((XmlNodeList)result,
                                                     Cast._String(indices[i]));
                    } else {
                        newElement = new Struct();
                    }
                }
                _arrayset_Final(result, indices[i], newElement, true);
                result = newElement;
            }
        }
        try {
            _arrayset_Final(result, indices[i], value, false);
        } catch (ArrayIndexOutOfBoundsException oobEx) {
            throw new ArrayBoundException(Cast._int(indices[i]));
        }
    }

    /**
     * Generic indexed assignment. Each index but the last is read, and a missing one is created (a
     * lower-dimension array for a numeric index, an XmlNodeList child, or a Struct) and inserted
     * without a copy. The last index receives the value through _arrayset, which copies arrays
     * according to _arrayAssign.
     */
    public static void _arraySetAt(Object stem, Object[] indices, Object value) {
        // For a StaticScope stem, the first index names a static variable. When that variable is
        // undefined it is first put with value, and the walk then starts from the variable's
        // value.
        if (stem instanceof StaticScope){
            Variable var = ((StaticScope) stem).bindInternal((String) indices[0]);
            if ( !var.isDefined()){
                Key keyObj = Key.getInstance((String)indices[0]);
                ((StaticScope) stem).putInternal(keyObj, value);
            }
            stem = var.value;
        }
        Object newElement, result = stem;

        int i;
        for(i=0; i<indices.length-1; i++) {
            try {
                result = _arrayGetAt(result, indices[i]);
            } catch (Exception noGoodies) {
                try {
                    Cast._int(indices[i]);
                    newElement = new Array(ArrayUtil.dimensionOf(result) - 1);
                } catch (Exception ex) {
                    if (result instanceof XmlNodeList) {
                        newElement = new XmlNodeList((XmlNodeList)result,
                                                     Cast._String(indices[i]));
                    } else {
                        newElement = new Struct();
                    }
                }
                // when putting new element, do not make copy
                _arrayset(result, indices[i], newElement, true, true);
                result = newElement;
            }
        }
        try {
            // A write past the end of a Java Object array surfaces as ArrayBoundException with the
            // failing index.
            _arrayset(result, indices[i], value, false, true);
        } catch (ArrayIndexOutOfBoundsException oobEx) {
            throw new ArrayBoundException(Cast._int(indices[i]));
        }
    }

    /**
     * Gets the map behind a struct stem. For a defined in-scope binding, the symbol table
     * registers it under its name if not already present and returns its map; otherwise the symbol
     * table supplies the map for the variable.
     */
    private Map StructStemGet(Variable stem) {
        if (stem.inScope && stem.isDefined()) {

            return pageContext.SymTab_setValidSimpleNameIfNonexistent(stem,
                    stem.value);
        } else {

            return pageContext.SymTab_getMapFromSimpleValidName(stem);
        }
    }

    /**
     * Dotted assignment through a Variable. When the stem is a query vector over a query, every
     * key must name an existing column, compared case-insensitively, or
     * ColumnDoesNotExistInQueryFeedGeneratorException is raised.
     */
    public final void _structSetAt(Variable stem, Object[] indices, Object value) throws IllegalAccessException {
        if(StructStemGet(stem) instanceof QueryVector && stem.getValue() instanceof QueryTable){
            ArrayList<String> colNameList = new ArrayList<String>(Arrays.asList(((QueryTable)stem.getValue()).getColumnList()));
            for (Object attr : indices) {
                if (!colNameList.stream().anyMatch(attr.toString()::equalsIgnoreCase)) {
                    throw new ColumnDoesNotExistInQueryFeedGeneratorException(attr.toString());
                }
            }
        }
        pageContext.SymTab_setSplitNameInMap(StructStemGet(stem), indices,
                value, FusionContext.getPreserveCaseForSerialize());
    }

    /**
     * Name form: the symbol table validates the name and assigns along the split path.
     */
    public final void _structSetAt(String stemName, Object[] indices, Object value) throws IllegalAccessException {
        pageContext.SymTab_setValidatedSplitNameInString(stemName, indices,
                value, true, FusionContext.getPreserveCaseForSerialize() );
    }

    /**
     * For a StaticScope stem, the first index is bound as a static variable and the path is
     * assigned inside its map. Any other stem must cast to a map.
     */
    public final void _structSetAt(Object stem, Object[] indices, Object value) throws IllegalAccessException {
        boolean preserveCase = FusionContext.getPreserveCaseForSerialize();
        if (stem instanceof StaticScope) {
            Variable var = ((StaticScope) stem).bindInternal((String) indices[0]);
            pageContext.SymTab_setSplitNameInMap(StructStemGet(var), indices,
                value, preserveCase);
        } else {
            pageContext.SymTab_setSplitNameInMap(Cast._Map(stem), indices,
            value, preserveCase);
        }
    }

    /**
     * The final forms delegate to the symbol table's final split-name setters.
     */
    public final void _structSetAt_Final(Variable stem, Object[] indices, Object value) throws IllegalAccessException {
        pageContext.SymTab_setSplitNameInMap_Final(StructStemGet(stem), indices, value);
    }

    public final void _structSetAt_Final(String stemName, Object[] indices, Object value) throws IllegalAccessException {
        pageContext.SymTab_setValidatedSplitNameInString_Final(stemName, indices, value);
    }

    public final void _structSetAt_Final(Object stem, Object[] indices, Object value) throws IllegalAccessException {
        pageContext.SymTab_setSplitNameInMap_Final(Cast._Map(stem), indices, value);
    }

    /**
     * Recognises an ODBC-style literal after trimming: an opening brace, then t or d, then s or a
     * space, as in {ts ...} or {d ...}. The string needs at least three characters.
     */
    private static boolean StringCouldBeODBCDateTime(String str) {
         str = str.trim();
        return (     str.charAt(0) == '{'
                && (str.charAt(1) == 't' || str.charAt(1) == 'd')
                && (str.charAt(2) == 's' || str.charAt(2) == ' ')
               );
    }
    
    /**
     * Non-strings pass through unchanged.
     */
    public static Object _escapeSingleQuotes(Object o) {
        if(o instanceof String){
            return _escapeSingleQuotes((String) o);
         }
         return o;
    }

    /**
     * Doubles single quotes through STRING_ESCAPE_QUOTES_PATTERN, so O'Brien becomes O''Brien.
     * Strings without a quote, and strings that look like ODBC date literals, are returned as they
     * are.
     */
    public static String _escapeSingleQuotes(String s) {
        if (s.indexOf("'") > -1 && !StringCouldBeODBCDateTime(s)) {
            return Util.substitute(new Perl5Matcher(), STRING_ESCAPE_QUOTES_PATTERN,
                                        new Perl5Substitution("''",
                                                Perl5Substitution.INTERPOLATE_ALL),
                                        s, Util.SUBSTITUTE_ALL);
        }
        return s;
    }

    /**
     * Named-argument call with no null-tolerance.
     */
    public final Object _invoke(Object instance, String methodName, Map args) throws Throwable {
        return _invoke(instance, methodName, args, false, false);
    }

    /**
     * A numeric method name on an Array selects a UDF by 1-based position and calls it with this
     * page as the caller. Any other non-string name raises UnsupportedBaseTypeException.
     */
    public final Object _invoke(Object instance, Object methodName, Map args) throws Throwable {
        if (methodName instanceof String) {
            return _invoke(instance, (String) methodName, args);
        } else if (instance instanceof Array) {
            Integer index = methodName instanceof Integer ? (Integer) methodName : methodName instanceof CFInteger ? Integer.valueOf(((CFInteger) methodName).intValue()) : null;
            if (index != null) {
                UDFMethod udfMethod = (UDFMethod) ((Array) instance).get(index.intValue() - 1);
                return _invokeUDF(udfMethod, udfMethod.getName(), (CFPage) this, args);
            } else {
                throw new UnsupportedBaseTypeException(String.valueOf(methodName), instance);
            }
        } else {
            throw new UnsupportedBaseTypeException(String.valueOf(methodName), instance);
        }
    }

    
    /**
     * Named-argument call. A NamedInvokable handles the call itself, after a TemplateProxy is
     * checked: an interface cannot be invoked, and a component must implement its interfaces. A
     * Map holding a UDFMethod under the name calls that method; anything else raises
     * CannotUseNamedArgsException. With isSafePreHook any throwable becomes null, and with
     * isSafePostHook a null instance gives null.
     */
    public final Object _invoke(Object instance, String methodName, Map args, boolean isSafePreHook, boolean isSafePostHook)
            throws Throwable {
        try {
            if(null == instance && (isSafePostHook)){
                return null;
            }
            if(instance instanceof NamedInvokable){
                if(instance instanceof TemplateProxy){
                    if(((TemplateProxy) instance).isInterface()){
                        InterfaceRuntimeExceptions.throwInvokeInterfaceException(((TemplateProxy) instance).getName());
                    }
                    else {
                        ((TemplateProxy)instance).verifyInterfacesImpl(pageContext);
                    }
                }
                return ((NamedInvokable) instance).invoke(methodName, args, pageContext);
            }
            else if(instance instanceof Map){
                Object udfMethod = ((Map) instance).get(methodName);
                if(udfMethod instanceof UDFMethod){
                    UDFMethod UDFRep = (UDFMethod) udfMethod; 
                    return UDFRep.invoke(null, methodName, this, args);
                }
            }
            throw new CannotUseNamedArgsException(instance, methodName);
        }catch(Throwable t){
            if(!isSafePreHook){
                throw t;
            }
            else{
                return null;
            }
        }
    }

    /**
     * Records the instance, its class name and the called method for the message.
     */
    public static class CannotUseNamedArgsException extends ExpressionException {
        public String methodName;
        public String instanceType;
        public Object instance;

        public CannotUseNamedArgsException(Object instance, String name) {
            super();
            this.instance = instance;
            this.instanceType = instance.getClass().getName();
            this.methodName = name;
        }
    }

    public final Object _invoke(Object instance, String methodName, Object[] args) throws Throwable {
        return _invoke(instance, methodName, args, false, false);
    }

    /**
     * Positional counterpart: a numeric name on a List selects a UDF by 1-based position.
     */
    public final Object _invoke(Object instance, Object methodName, Object[] args) throws Throwable {
        if (methodName instanceof String) {
            return _invoke(instance, (String) methodName, args);
        } else if (instance instanceof List) {
            Integer index = methodName instanceof Integer ? (Integer) methodName : methodName instanceof CFInteger ? Integer.valueOf(((CFInteger) methodName).intValue()) : null;
            if (index != null) {
                UDFMethod udfMethod = (UDFMethod) ((List) instance).get(index.intValue() - 1);
                return _invokeUDF(udfMethod, udfMethod.getName(), (CFPage) this, args);
            }
        }
        throw new UnsupportedBaseTypeException(String.valueOf(methodName), instance);   
    }
    
    /**
     * Positional call dispatch, tried in this order: null handling, Invokable objects, UDFs stored
     * in scopes and structs, member functions through method handles, spreadsheet and image member
     * functions, then Java reflection through StructBean. isSafePreHook turns any failure into
     * null.
     */
    public final Object _invoke(Object instance, String methodName, Object[] args, boolean isSafePreHook, boolean isSafePostHook)
            throws Throwable {        
        try {
            if(null == instance && (isSafePostHook)){
                return null;
            }
            if(instance == null){
                throw new UninitializedValueException();
            }
            if(instance instanceof Invokable){
                return ((Invokable) instance).invoke(methodName, args, pageContext);
            }
            if ((instance instanceof Scope)
                    || (instance instanceof ArgumentCollection) || (instance instanceof AttributeCollection)
                    || (instance instanceof Struct)) {
                Map instanceMap = (Map)instance;
                Object methodVal = instanceMap.get(methodName);
                // A static scope supplies the UDF through getUDF and checks its access with no
                // caller method.
                if(instance instanceof StaticScope) {
                    methodVal = ((StaticScope)instance).getUDF(methodName);
                    checkAccess((UDFMethod)methodVal, (StaticScope)instance, null);
                }
                if (methodVal != null) {
                    if (methodVal instanceof UDFMethod) {
                        return _invokeUDF(methodVal, methodName, (CFPage) this, args);
                    }
                }
            }
            // A query column is reduced to its current-row cell before the member-function lookup;
            // the original instance is kept for the reflection fallback.
            Object _instance = (instance instanceof QueryColumn) ? _autoscalarize(instance) : instance;
            if (IS_MEMBER_FUNCTIONS_ENABLED) {
                // Each registered member-function class that the value is an instance of is tried
                // in the order of memberFunctionClazz. Numbers are passed as int or double to suit
                // the handle, and booleans become strings except for toJson.
                for (Class<?> aClass : MethodHandleFactory.memberFunctionClazz) {
                    if (aClass.isInstance(_instance)) {
                        MethodHandleData mHandle = MethodHandleFactory.getHandle(aClass, methodName, args.length);
                        if (mHandle != null) {
                            if (aClass == Number.class) {
                                _instance = resolveInstanceForNumericMethodHandle(mHandle, _instance);
                            } else if ((aClass == Boolean.class || aClass == CFBoolean.class) && !methodName.equalsIgnoreCase("toJson")) {
                                _instance = Cast._String(_instance);
                            }
                            return invokeMethodHandle(mHandle, _instance, args, aClass);
                        } else if (aClass == String.class) {
                            mHandle = MethodHandleFactory.getHandle(Date.class, methodName, args.length, false);
                            if (mHandle != null) {
                                try {
                                    _instance = DateUtils.parseDateTime(_instance.toString());
                                    return invokeMethodHandle(mHandle, _instance, args, Date.class);
                                } catch (Exception e) {
                                    // nothing to do. Just ignore the exception
                                }
                            }
                            mHandle = MethodHandleFactory.getHandle(Number.class, methodName, args.length, false);
                            if (mHandle != null) {
                                Double d = Cast._double((String)_autoscalarize(instance), false, true, false);
                                if(d!= null){
                                    return invokeMethodHandle(mHandle, resolveInstanceForNumericMethodHandle(mHandle, d) , args, Number.class);
                                }
                                mHandle = null;
                            }
                        } else if (aClass == Number.class) {
                            // Numbers with no numeric member fall back to string members applied
                            // to their text form; booleans fall back to numeric members.
                            mHandle = MethodHandleFactory.getHandle(String.class,methodName, args.length, false);
                            if (mHandle != null) {
                                return invokeMethodHandle(mHandle, Cast._String(_instance), args, String.class);
                            }
                        } else if (aClass == Boolean.class || aClass == CFBoolean.class) {
                            mHandle = MethodHandleFactory.getHandle(Number.class,methodName, args.length, false);
                            if (mHandle != null) {
                                return invokeMethodHandle(mHandle, resolveInstanceForNumericMethodHandle(mHandle, _instance), args, Number.class);
                            }
                        }
                    }
                }

                // Spreadsheet and image objects use their own method-handle tables when those
                // services are loaded.
                ExcelService excelService = ServiceFactory.getExcelService(false);
                if (excelService != null && excelService.getExcelClass().isInstance(_instance)) {
                    MethodHandleData mHandle = MethodHandleFactory.getHandle(MethodHandleFactory.TYPE_SPREADSHEET, methodName, args.length, true);
                    if (mHandle != null) {
                        return invokeMethodHandle(mHandle, _instance, args, excelService.getExcelClass());
                    }
                } else {
                    ImageService imageService;
                    if ((imageService = ServiceFactory.getImageService(false)) != null && imageService.getImageClass().isInstance(_instance)) {
                        MethodHandleData mHandle = MethodHandleFactory.getHandle(MethodHandleFactory.TYPE_IMAGE, methodName, args.length, true);
                        if (mHandle != null) {
                            return invokeMethodHandle(mHandle, _instance, args, imageService.getImageClass());
                        }
                    }
                }
            }
            // An XML node list is replaced by its first node for the reflection call.
            if(instance instanceof XmlNodeList){
                instance = ((XmlNodeList)_instance).getNode(0);
            }
            // Last resort: a Java method of the same name on the object, called through
            // StructBean. If no such method exists, UnsupportedBaseTypeException is raised.
            StructBean x = new StructBean(instance);
            try {
                return x.invoke(methodName, args);
            } catch(NoSuchMethodException ex) {
                throw new UnsupportedBaseTypeException(methodName, instance);          
            }
        }catch(Throwable t){
            if(!isSafePreHook){
                throw t;
            }
            else{
                return null;
            }
        }
    }        
      
    // access 3: public, 2: package, 1: private
    private void checkAccess(UDFMethod method, StaticScope scope, UDFMethod callerMethod)
            throws IllegalAccessException {
        // Enforces UDF visibility for static members. Methods with REST path, produces or HTTP
        // method metadata are allowed whatever their access, and public (3) methods are allowed.
        // Otherwise a remoting call from a page that is not a CFPage is refused. Package (2)
        // access requires the same directory, with the calling UDF's page compared against the
        // method's page as a second chance. Private (1) access requires the same page path, with
        // the same second chance.
        if(method != null && scope != null) {
            FusionContext fContext = pageContext.getFusionContext();
            Map methodmeta = (Map) method.getMetadata();
            if(methodmeta.containsKey(Key.REST_PATH)||methodmeta.containsKey(Key.PRODUCES)
               || methodmeta.containsKey(Key.HTTP_METHOD))
            {
                // Even if the method is private or package level
                // here if REST_PATH, PRODUCES or HTTP_METHOD annotation present, then allow the invokation
                return;
            }

            int access = method.getAccess();
            if(access == 3) {
                return;
            }
            Map metaData = (Map)getMetadata();
            String name = "";
            if(metaData.containsKey(Key.NAME))
                name = (String)metaData.get(Key.NAME);

            if ((!(this instanceof CFPage)) && fContext.isRemoting()) {
                DebuggingService ds = ServiceFactory.getDebuggingService();
                boolean robust = ds != null && ds.isRobustEnabled();
                throw new TemplateProxy.InvalidRemoteAccessException(method.getName(), robust ? getPagePath() : name);
            }

            if (access == 2) {
                String callerPagePath = this.getPagePath();
                String pagePath = scope.getPagePath();
                if (!Utils.getDirectoryFromPath(callerPagePath).equals(Utils.getDirectoryFromPath(pagePath))) {
                    // It might be from Udf within the cfc.

                    if (callerMethod == null) {
                        throw new TemplateProxy.InvalidPackageAccessException(method.getName(), pagePath, callerPagePath);
                    }
                    else {
                        callerPagePath = callerMethod.getPagePath();
                        pagePath = method.getPagePath();
                        if (!Utils.getDirectoryFromPath(callerPagePath).equals(Utils.getDirectoryFromPath(pagePath))) {
                            throw new TemplateProxy.InvalidPackageAccessException(method.getName(), pagePath, callerPagePath);
                        }
                    }
                }
            }

            if (access == 1) {
                String callerPagePath = this.getPagePath();
                String pagePath = scope.getPagePath();
                if (!(callerPagePath.equals(pagePath))) {
                    if (callerMethod == null) {
                        throw new RuntimeException("Invalid access to private method " + method.getName());
                    }
                    else {
                        callerPagePath = callerMethod.getPagePath();
                        pagePath = method.getPagePath();
                        if (!(callerPagePath.equals(pagePath))) {
                            throw new RuntimeException("Invalid access to private method " + method.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts the receiver for a numeric member function to the handle's parameter type. The
     * receiver sits at parameter 0 for a static handle and at parameter 1 otherwise, after the
     * page. An int or Integer parameter gets Cast._int; anything else gets a double.
     */
    private Object resolveInstanceForNumericMethodHandle(MethodHandleData mHandle, Object _instance) {
        MethodType type = mHandle.getMethodHandle().type();
        int pos = mHandle.isStatic() ? 0 : 1;
        if (pos < type.parameterCount()) {
            Class<?> parameterType = type.parameterType(pos);
            if (parameterType == int.class || parameterType == Integer.class) {
                return Cast._int(_instance);
            }
        }
        return Cast._double(_instance, false);
    }

    /**
     * Same choice for a double already in hand. The int cast truncates toward zero, so 3.7 becomes
     * 3 and -3.7 becomes -3.
     */
    private Object resolveInstanceForNumericMethodHandle(MethodHandleData mHandle, double d) {
        MethodType type = mHandle.getMethodHandle().type();
        int pos = mHandle.isStatic() ? 0 : 1;
        if (pos < type.parameterCount()) {
            Class<?> parameterType = type.parameterType(pos);
            if (parameterType == int.class || parameterType == Integer.class) {
                return (int)d;
            }
        }
        return d;
    }

    /**
     * Calls a member-function handle with the receiver and arguments, marking the FusionContext as
     * inside a member call until finally clears the mark. Static handles take (receiver, args...)
     * and instance handles take (page, receiver, args...). Arguments are first adjusted by
     * MethodHandleFactory.resolveArgs. Up to five are passed directly; more go through
     * invokeWithArguments with the receiver cast to aClass.
     */
    private Object invokeMethodHandle(MethodHandleData mHandleData, Object instance, Object[] args, Class aClass) throws Throwable {
        MethodHandle mHandle = mHandleData.getMethodHandle();
        FusionContext.getCurrent().setMemberFuncCallInProcess(true);
        if (mHandleData.isStatic()) {
            args = MethodHandleFactory.resolveArgs(mHandleData, args, 1);
            try{
                switch (args.length) {
                    case 0:
                        return mHandle.invoke(instance);
                    case 1:
                        return mHandle.invoke(instance, args[0]);
                    case 2:
                        return mHandle.invoke(instance, args[0], args[1]);
                    case 3:
                        return mHandle.invoke(instance, args[0], args[1], args[2]);
                    case 4:
                        return mHandle.invoke(instance, args[0], args[1], args[2], args[3]);
                    case 5:
                        return mHandle.invoke(instance, args[0], args[1], args[2], args[3], args[4]);
                    default:
                        Object[] argumets = new Object[args.length + 1];
                        argumets[0] = aClass.cast(instance);
                        System.arraycopy(args, 0, argumets, 1, args.length);
                        return mHandle.invokeWithArguments(argumets);
                }
            } catch (NeoException neoEx) {
                // NeoException and RuntimeWrapper failures and abort requests pass through. Other
                // failures are wrapped in MemberFunctionInvocationException naming the method.
                throw neoEx;
            } catch (RuntimeWrapper runtimeWrapper) {
                throw  runtimeWrapper;
            } catch (Throwable throwable) {
                if (NeoException.unwrap(throwable) instanceof AbortException) {
                    throw throwable;
                }
                if (FusionContext.getCurrent().isMemberFuncCallInProcess() && (throwable instanceof RuntimeWrapper) && (((RuntimeWrapper) throwable).getRootCause() instanceof CustomException)) {
                    throw throwable;
                }
                throw new MemberFunctionInvocationException(throwable, mHandleData.getMethodName());
            } finally {
                FusionContext.getCurrent().setMemberFuncCallInProcess(false);
            }
        } else {
            args = MethodHandleFactory.resolveArgs(mHandleData, args, 2);
            try { 
                // push and unshift with the (CFPage,Object[])Object signature receive the receiver
                // followed by all arguments in one array.
                if ((PUSH.equals(mHandleData.getMethodName()) || UNSHIFT.equals(mHandleData.getMethodName())) 
                        && "(CFPage,Object[])Object".equals(mHandleData.getMethodHandle().type().toString())) {                
                    Object[] tempArgs = new Object[args.length+1];
                    tempArgs[0] = instance;
                    for (int i=0; i<args.length; i++) {
                        tempArgs[i+1] = args[i];
                    }
                    return  mHandle.invoke(this,tempArgs);                    
                                    
                } else {

                    switch (args.length) {
                        case 0:
                            return mHandle.invoke(this, instance);
                        case 1:
                            return mHandle.invoke(this, instance, args[0]);
                        case 2:
                            return mHandle.invoke(this, instance, args[0], args[1]);
                        case 3:
                            return mHandle.invoke(this, instance, args[0], args[1], args[2]);
                        case 4:
                            return mHandle.invoke(this, instance, args[0], args[1], args[2], args[3]);
                        case 5:
                            return mHandle.invoke(this, instance, args[0], args[1], args[2], args[3], args[4]);
                        default:
                            Object[] argumets = new Object[args.length + 2];
                            argumets[0] = this;
                            argumets[1] = aClass.cast(instance);
                            System.arraycopy(args, 0, argumets, 2, args.length);
                            return mHandle.invokeWithArguments(argumets);
                    }
                }
              } catch (NeoException neoEx) {
                throw neoEx;
            } catch (Throwable throwable) {
                if (NeoException.unwrap(throwable) instanceof AbortException) {
                    throw throwable;
                }
                throw new MemberFunctionInvocationException(throwable, mHandleData.getMethodName());
            } finally {
                FusionContext.getCurrent().setMemberFuncCallInProcess(false);
            }
        }
    }

    public void registerUDFs(){}

    public void registerStaticUDFs(){}

    /**
     * Only the variables scope is kept here; locScope is not used at this level.
     */
    protected void bindPageVariables(VariableScope varScope, LocalScope locScope) {
        this.varScope = varScope;
    }

    /**
     * Chooses where a name binds. Inside a function, a declared local key binds locally, and LOCAL
     * binds to a Variable holding the local scope itself. A name with a non-null argument value
     * binds to that argument. Inside a user thread that has a thread-local scope, and not under a
     * module tag, the name binds there. Everything else binds in the variables scope.
     */
    protected Variable bindPageVariable(String varName, VariableScope varScope, LocalScope locScope) {
        if (locScope != null)
        {
            if (locScope.isDeclaredKey(varName))
                return locScope.bindInternal(varName);
            else if ("LOCAL".equalsIgnoreCase(varName))
            {
                Variable result = new Variable(varName);
                result.set(locScope);
                return result;
            }
            else{
                Object args = locScope.get("ARGUMENTS");
                if(args != null && args instanceof ArgumentCollection && ((ArgumentCollection)args).get(varName) != null){
                    return ((ArgumentCollection) args).getVariable(varName);
                }
                FusionContext fusContext = FusionContext.getCurrent();
                if(fusContext != null && fusContext.getCurrentUserThreadName() != null && fusContext.pageContext != null && fusContext.pageContext.getThreadLocalScope() != null && !fusContext.isUnderModuleTag()){
                    return fusContext.pageContext.getThreadLocalScope().bindInternal(varName);
                }
            }
        }

        return varScope.bindInternal(varName);
    }

    /**
     * Static binding, final or not, marked static and given its access modifier.
     */
    protected Variable bindStaticVariable(String varName, StaticScope scope, boolean isFinal, int accessModifier) {
        Variable var;
        if (isFinal)
            var = scope.bindInternal_Final(varName);
        else
            var = scope.bindInternal(varName);
        var.markStatic();
        var.setAccessModifier(accessModifier);
        return var;
    }

    /**
     * Final counterpart of bindPageVariable. An argument binding is returned as the argument's own
     * Variable, not a final one.
     */
    protected Variable bindFinalPageVariable(String varName, VariableScope varScope, LocalScope locScope) {
        if (locScope != null)
        {
            if (locScope.isDeclaredKey(varName))
                return locScope.bindInternal_Final(varName);
            else if ("LOCAL".equalsIgnoreCase(varName))
            {
                Variable result = new Variable(varName, true);
                result.set(locScope);
                return result;
            }
            else{
                Object args = locScope.get("ARGUMENTS");
                if(args != null && args instanceof ArgumentCollection && ((ArgumentCollection)args).get(varName) != null){
                    return ((ArgumentCollection) args).getVariable(varName);
                }
                FusionContext fusContext = FusionContext.getCurrent();
                if(fusContext != null && fusContext.getCurrentUserThreadName() != null && fusContext.pageContext != null && fusContext.pageContext.getThreadLocalScope() != null && !fusContext.isUnderModuleTag()){
                    return fusContext.pageContext.getThreadLocalScope().bindInternal_Final(varName);
                }
            }
        }

        return varScope.bindInternal_Final(varName);
    }

    protected Variable createImplicitVariable(String varName, VariableScope varScope) {
        return varScope.createVariable(varName);
    }

    /**
     * Implicit static variables are made private (8, per the access codes used in
     * checkVariableAccess) and are marked final when isFinal is set.
     */
    protected Variable createImplicitVariable(String varName, StaticScope scope, boolean isFinal) {
        Variable var = scope.createVariable(varName);
        var.markStatic();
        if(isFinal) {
            var.markFinal();
        }
        // private access
        var.setAccessModifier(8);
        return var;
    }

    public final void bindImportPath(String importPath) {
        importList = importPath;
    }

    /**
     * argNames must be an Object array. The code is run by the language service through an execute
     * entry point, with this page passed along.
     */
    public final Object javarun(String code, Object argNames) throws Exception {
        Object[] objAry = (Object[])argNames;
        return ServiceFactory.getLanguageService(true).runJava(code, "execute", this, objAry);
    }

    /**
     * Falls back to the page context's variables scope when the page has none bound, and to the
     * active function local scope when none is given.
     */
    public Variable bindPageVariable(String varName, LocalScope locScope)
    {
        VariableScope scope = varScope == null ? pageContext.getVariableScope() : varScope;
        locScope = locScope == null ? pageContext.getActiveFunctionLocalScope() : locScope;
        return bindPageVariable(varName, scope, locScope);
    }

    /**
     * When false, registering a function under a name that is already bound raises
     * DynamicDuplicateFunctionDefinitionException, except for the names exempted in
     * registerUDFinScope.
     */
    boolean allowOverrides = false;
    protected final void registerUDF(String UDFName, UDFMethod UDF)
    {
        registerUDFinScope(UDFName, UDF, varScope);
    }

    protected final void linkStaticScope(UDFMethod UDF, StaticScope staticScope) {
        UDF.setStaticScope(staticScope);
    }

    /**
     * Binds a UDF under its function key. Functions whose names start with the cfthread,
     * cfdocumentitem or cfhtmltopdfitem prefixes, and a function named null, replace an existing
     * binding instead of failing. A UDF registered in a StaticScope is linked to that scope.
     */
    protected final void registerUDFinScope(String UDFName, UDFMethod UDF, LocalScope scope)
    {
        Variable UDFVar;

        UDFVar = scope.bindVariable(UDF.getFunctionNameKey(), UDFName);

        if ( ! allowOverrides && UDFVar.isDefined()) {
            if (! UDF.getName().startsWith("_cffunccfthread_") && 
                ! UDF.getName().startsWith("_cffunccfdocumentitem_") && 
                ! UDF.getName().startsWith("_cffunccfhtmltopdfitem_") && 
                ! UDF.getName().equalsIgnoreCase("null")) {
                throw new DynamicDuplicateFunctionDefinitionException(UDF.getName());
            }
            else
                // don't do this check for cfthread functions or for cfdocumentitems
                // or if trying to use the function name 'null'
                UDFVar.set(UDF);
        }
        else
        {
            UDFVar.set(UDF);
        }

        if(scope instanceof StaticScope) {
            UDF.setStaticScope((StaticScope)scope);
        }
    }

    /**
     * Runs a function class by name. The class is loaded by the loader of the class that called
     * this method; for a CFDummyComponent caller, by the loader of its actual page, following
     * actualPage while that loader is a BootstrapClassLoader. A class that cannot be loaded or
     * instantiated gives null. Inside a function it runs with that function's LOCAL, THIS and
     * ARGUMENTS; elsewhere it is invoked with no arguments.
     */
    public static Object _invokeElvisUDF(String udfName, CFPage caller) throws Throwable {
        Object udfMethod = null;
        try {
            CFPage classloaderParentPage = caller;
            // the class that holds the expression (the function's or the page's) calls here: its loader defined the Elvis function
            ClassLoader loader = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getClassLoader();

            if(caller instanceof CFDummyComponent){

                classloaderParentPage = ((CFDummyComponent)(caller)).actualPage;
                while(classloaderParentPage.getClass().getClassLoader() instanceof BootstrapClassLoader && classloaderParentPage instanceof CFDummyComponent) {
                    classloaderParentPage = ((CFDummyComponent)(classloaderParentPage)).actualPage;
                }
                loader = classloaderParentPage.getClass().getClassLoader();
            }
            Class udfMethodClass = loader.loadClass(udfName);
            udfMethod = udfMethodClass.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            // not loadable; null is returned below
        }
        
        LocalScope local = caller.pageContext.getActiveFunctionLocalScope();
        if (udfMethod != null && local != null) {
            // in a function the expression reads the function's own LOCAL and ARGUMENTS
            return ((UDFMethod) udfMethod).runFunction(local, local.get(Key.THIS), caller, (ArgumentCollection) local.get(Key.ARGUMENTS));
        }
        if (udfMethod != null) {
            return _invokeUDF(udfMethod, udfName, caller, new Object[0]);
        }
        return null;
    }

 public static Object _invokeUDF(Object udfMethod, String udfName, CFPage caller, Map args) throws Throwable {
       return _invokeUDF(udfMethod, udfName, caller, args, false, false);
 }



    /**
     * Calls a UDF with named arguments. Anything other than a UDFMethod raises
     * UninvocableEntityException, and the null-tolerance flags work as in _invoke.
     */
    public static Object _invokeUDF(Object udfMethod, String udfName, CFPage caller, Map args, boolean isSafePreHook, boolean isSafePostHook) throws Throwable {
        try{
            if(null == udfMethod && (isSafePostHook)){
                return null;
            }
            if (udfMethod instanceof UDFMethod) {
                UDFMethod UDFRep = (UDFMethod) udfMethod;

                return UDFRep.invoke(null, udfName, caller, args);
            }
            else {
                throw new UninvocableEntityException(udfName);
            }
        }catch(Throwable t){
            if(!isSafePreHook){
                throw t;
            }
            else{
                return null;
            }
        }

}

    public static Object _invokeUDF(Object udfMethod, String udfName, CFPage caller, Object[] args, Map argsObj) throws Throwable {
        return _invokeUDF(udfMethod, udfName, caller, args, argsObj, false, false);

    }

    /**
     * Form that takes both positional and named arguments and passes both to the UDF.
     */
    public static Object _invokeUDF(Object udfMethod, String udfName, CFPage caller, Object[] args, Map argsObj, boolean isSafePreHook, boolean isSafePostHook) throws Throwable {
       try{
        if(null == udfMethod && (isSafePostHook)){
            return null;
        }
        if (udfMethod instanceof UDFMethod) {
            UDFMethod UDFRep = (UDFMethod) udfMethod; 

            return UDFRep.invoke(null, udfName, caller, args, argsObj);
        }
        else {
            throw new UninvocableEntityException(udfName);
        }
        }catch(Throwable t){
            if(!isSafePreHook){
                throw t;
            }
            else{
                return null;
            }
        }
    }

    public static Object _invokeUDF(Object cfMethod, String udfNameAsCalled, CFPage caller, Object[] args) throws Throwable {
        return _invokeUDF(cfMethod, udfNameAsCalled, caller, args, false, false);
    }

    /**
     * Positional call that accepts built-in page methods (CFPageMethod) as well as UDFs.
     */
    public static Object _invokeUDF(Object cfMethod, String udfNameAsCalled, CFPage caller, Object[] args, 
        boolean isSafePreHook, boolean isSafePostHook) throws Throwable {
        try{
        if(null == cfMethod && (isSafePostHook)){
            return null;
        }
        if (cfMethod instanceof UDFMethod) {
            UDFMethod UDFRep = (UDFMethod) cfMethod;

            return UDFRep.invoke(null, udfNameAsCalled, caller, args);
        }
        else if (cfMethod instanceof CFPageMethod) {
            CFPageMethod cfFunc = (CFPageMethod) cfMethod;
             
            return cfFunc.invoke(cfMethod, udfNameAsCalled, caller, args);
        }
        else {
            throw new UninvocableEntityException(udfNameAsCalled);
        }
        }catch(Throwable t){
            if(!isSafePreHook){
                throw t;
            }
            else{
                return null;
            }
        }
    }

    /**
     * These exception types keep the name used in their message.
     */
    public static class DynamicDuplicateFunctionDefinitionException
    extends ApplicationException {
                                                public String routineName;
        DynamicDuplicateFunctionDefinitionException(String name) {
            routineName = name;
        }
    }

    public static class DuplicateVariableNameException
    extends ApplicationException {
                                                public String name;
        DuplicateVariableNameException(String name) {
            this.name = name;
        }
    }

    public static class UninvocableEntityException
    extends ApplicationException {

                                                public String symbolName;
        UninvocableEntityException(String name) {
            symbolName = name;
        }
    }

    public static class NoSuchTemplateException
    extends ApplicationException {

                                                public String missingFileName;

        public NoSuchTemplateException(String missingFileName) {
            this.missingFileName = missingFileName;
        }

   }



    /**
     * The metadata helpers delegate to MetadataUtils; the component form resolves the path with
     * this page's context and import list.
     */
    public static Object GetMetadata(Object value) {
        return MetadataUtils.getMetaData(value);
    }

        public static Object GetMetadata(Object value, boolean extendedInfo) {
        return MetadataUtils.getMetaData(value, extendedInfo);
    }

    public Object GetComponentMetadata(String path) throws Throwable {
        return MetadataUtils.getComponentMetadata(path, pageContext, importList);
    }



    /**
     * Returns the relative path of the current template
     */
    public String getPagePath() {
        // The page class must be loaded by a TemplateClassLoader, which holds the path; any other
        // loader makes the cast fail.
        return ((TemplateClassLoader) getClass().getClassLoader()).getPagePath();
    }

    // default values for the CFJSP class
    protected String getExtends() {
        return null;
    }

    protected String getImplements() {
        return null;
    }

    protected String getOtherImplementations() {
        return null;
    }

    protected String getOtherExtends() {
        return null;
    }

    protected String getOutput() {
        return null;
    }

    public void _whitespace(Writer out, String s) throws IOException {
        pageContext.emitWhitespace(out, s);
    }



    /**
     * Calls isJava on a CFOutput writer before writing the text; its return value is not used.
     */
    public void writeJavaBodyContent(Writer out, String s) throws IOException{
         if(out instanceof CFOutput){
            ((CFOutput)out).isJava();
        }
        out.write(s);
    }

    /**
     * Runs a tag without a body.
     *
     * @return true if the tag's doEndTag returned SKIP_PAGE
     */
    public static boolean _emptyTag(Tag tag) throws JspException
    {
        // Runs start and end with no body evaluation; the result of doStartTag is not used.
        tag.doStartTag();
        return (tag.doEndTag() == Tag.SKIP_PAGE);
    }


    /**
     * Body-less run for a TryCatchFinally tag: any throwable goes to doCatch and the call then
     * reports false, and doFinally runs in every case. The tag must implement TryCatchFinally or
     * the cast fails.
     */
    public static boolean _emptyTcfTag(Tag tag) throws Throwable{
        TryCatchFinally tcf = (TryCatchFinally)tag;
        try{
            tag.doStartTag();
            return (tag.doEndTag() == Tag.SKIP_PAGE);
        }catch(Throwable ex){
            tcf.doCatch(ex);
            return false;
        }finally{
            tcf.doFinally();
        }
    }
    
    /**
     * Builds a tag's name. An imported tag gives cf plus its name, or cf_ plus its name when it
     * has a prefix. A custom tag gets cf_ unless its name already starts with cfa_, so header
     * becomes cf_header. A module tag uses its template's path and whether this page is top-level;
     * other tags give null.
     */
    public String _templateName(Tag tag)
    {
        if (tag instanceof ImportedTag) {
            ImportedTag importedTag = (ImportedTag)tag;
            if( importedTag.getPrefix() == null )
                return "cf" + importedTag.getName();
            else
                return "cf_" + importedTag.getName();
        }
        if(tag instanceof CustomTag)
        {
            String name = ((CustomTag)tag).getName();
            if(!name.startsWith("cfa_"))
                name = "cf_" + name;
            return name;
        }
        else if(tag instanceof ModuleTag)
        {
            CfJspPage template = ((ModuleTag)tag).getTemplate();
            return TemplateName.getTemplateName(template.getPagePath(), _isTopPage());
        }
        else
        {
            return null;
        }
    }


    /**
     * Counts '=' characters, so a=1&b=2 gives 2.
     */
    private static int getQueryParamCount(String urlstring){
        int rc = 0;
        for(int i = 0; i < urlstring.length(); i++){
            if( urlstring.charAt(i) == '='){
                rc++;
            }
        }
        return rc;
    }

    public final String URLSessionFormat(String url){
        return urlSessionFormat(url, pageContext);
    }

    /**
     * Adds session tracking to a URL. With a J2EE session and a URL that is empty or starts with ?
     * or #, the session id is prepended as ;jsessionid=...; otherwise the response encodes the
     * URL. The result is then split into path, the query from '?', and the anchor from '#', and
     * the client or session URL token is appended before the anchor.
     */
    public static String urlSessionFormat(String url, PageContext pageContext){

        StringBuilder result = new StringBuilder();
        url = url.trim();

        /** Append JSESSIONID for J2EE sessions **/
        Object s = pageContext.findAttribute("session");
        String encodedURL = null;
        if((url.equals("") || (url.startsWith("?")) || (url.startsWith("#")))
            && (s != null) && (s instanceof SessionScope)){
            SessionScope ss = (SessionScope)s;
            if(ss.IsJ2eeSession()){
                encodedURL = new StringBuilder(";jsessionid=").append(ss.getSessionId()).append(url).toString();
            }
        }

        if(encodedURL == null){
            HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
            encodedURL = response.encodeURL(url);
        }
        String path = encodedURL;
        String query = "";
        String anchor = "";
        int question = path.indexOf("?");
        if (question >= 0) {
            query = path.substring(question);
            path = path.substring(0, question);
        }
        // The anchor is taken from the query when there is one, otherwise from the path.
        int pound = query.indexOf("#");
        if (pound >= 0) {
            anchor = query.substring(pound);
            query = query.substring(0, pound);
        }
        else {
            pound = path.indexOf("#");
            if (pound >= 0) {
                anchor = path.substring(pound);
                path = path.substring(0, pound);
            }
        }

        /** Append cftoken and cfid if appropriate **/


        Object c = pageContext.findAttribute("client");
        result.append(path);
        result.append(query);

        boolean ClientScopeKeyAppened = false;

        if ((c != null) && (c instanceof ClientScope)){
            ClientScope cs = (ClientScope)c;
            // The client token is added when the client scope is new or its id came from the URL.
            // The separator is & when the URL had a query, ? when it had none, and nothing when
            // the query is a bare ?. Example: page.cfm#top, if encodeURL leaves it unchanged,
            // becomes page.cfm? plus the token plus #top.
            if(cs.isNew() || cs.isClientIdFromUrl()){
                if(query.length() != 1){
                    if (question > -1) {  // We already have some query params
                        result.append('&');
                    } else {
                        result.append('?');
                    }
                }
                result.append(cs.resolveName("urltoken"));
                ClientScopeKeyAppened = true;
            }
        }

        // The session token is added only when no client token was, the session is not J2EE, and
        // the session is new or its id came from the URL.
        if (!ClientScopeKeyAppened && s != null && s instanceof SessionScope){
            SessionScope ss = (SessionScope)s;
            if(!ss.IsJ2eeSession() && (ss.isNew() || ss.isIdFromURL())){
                if(query.length() != 1){
                    if (question > -1) {  // We already have some query params
                        result.append('&');
                    } else {
                        result.append('?');
                    }
                }
                result.append(ss.resolveName("urltoken"));
            }
        }
        result.append(anchor);
        return result.toString();
    }


    /**
     * Rejects a zero divisor, -0.0 included, before dividing.
     */
    public static double _div(double dividend, double divisor) {
        if(divisor == 0) {
            throw new DivideByZeroException();
        }
        return dividend / divisor;
    }

    public static int _idiv(int dividend, int divisor) {
           if(divisor == 0) {
            throw new DivideByZeroException();
        }
        return dividend / divisor;
    }

    /**
     * Java remainder: the sign follows the dividend, so -7 mod 3 is -1.
     */
    public static int _mod(int dividend, int divisor) {
           if(divisor == 0) {
            throw new DivideByZeroException();
        }
        return dividend % divisor;
    }

    /**
     * Raises RequestTimedOutException naming the tag once the request monitor reports a timeout.
     */
    public static void checkRequestTimeout(String tagName) {
        if(RequestMonitor.isRequestTimedOut()) {
            throw new RequestTimedOutException(tagName);
        }
    }

    /**
     * Identity overloads that return the argument unchanged.
     */
    public static long _echoExpr(long x)
    {
        return x;
    }

    public static double _echoExpr(double x)
    {
        return x;
    }

    public static boolean _echoExpr(boolean x)
    {
        return x;
    }

    public static Object _echoExpr(Object x)
    {
        return x;
    }
    
    /**
     * cfparam check by expression. The trimmed name is looked up; if it is absent and contains [,
     * it is evaluated as an expression and failures are ignored. A missing value with no default
     * raises ParameterNotFoundException. Otherwise the default is set, directly for simple names
     * or through SetVariable when the direct set fails, and returned.
     */
    public static Object _checkParam(String paramName, Object defaultValue, CFPage page) {
        Object value = page.pageContext.findAttribute(paramName.trim());
        if(value == null && paramName.indexOf("[") != -1) { // in case of chain calls that are not matching LHS like foo[1][2].bar
            try {
                value = ExprClassLoader.evaluate(paramName, page);
            }
            catch(Exception e) {}
        }

        if( value == null ) {           
            if (defaultValue == null) {
                throw new ParameterNotFoundException(paramName);
            }
            value = defaultValue;
            try {
                page.pageContext.setAttribute(paramName, value);
            } catch (Exception simpleSetFailed) {
                // not a simple variable name, so we'll need
                // to invoke the additional logic of SetVariable
                page.SetVariable(paramName, value);
            }
        }
        return value;
    }

    // check cfparam for simple param
    public void checkSimpleParameter(Variable v, Object defaultValue) {
        // Simple-variable cfparam: an undefined variable gets the default, or
        // ParameterNotFoundException when there is no default.
        try {
            _get(v);
        } catch (UndefinedVariableException noValue) {
            if (defaultValue == null)
                throw new ParameterNotFoundException(v.name);
            v.set(defaultValue);
        }
    }

    // check cfparam for struct param
    public void checkSimpleParameter(Variable v, String key, String originalExpr, Object defaultValue) {
        // Struct-key cfparam: a missing key gets the default. Any exception inside, including the
        // missing-default case or a stem that is not a map, is retried through _checkParam with
        // the original expression.
        try {
        Map m = Cast._Map(_get(v));
        if (!m.containsKey(key))
        {
            if (defaultValue == null)
                throw new ParameterNotFoundException(originalExpr);
            m.put(key, defaultValue);
        }
        }
        catch (Exception ex)
        {
            _checkParam(originalExpr, defaultValue, (CFPage) this);
        }
    } 

    public void _setCurrentLineNo(int lineNo) {
        pageContext.setCurrentLineNo(lineNo);
    }

    public static class ParameterNotFoundException extends ExpressionException {
        public String paramName;

        ParameterNotFoundException(String paramName) {
            this.paramName = paramName;
        }
    }

    /**
     * Reports an out-of-range index. The variable name and failing dimension are set afterwards by
     * callers that know them.
     */
    public static class ArrayBoundException extends ExpressionException {
        public int aIndex;
        public int aDimension = -1;
        public String aName;

        ArrayBoundException(int aIndex) {
            this.aIndex = aIndex;
        }

        void setVariableName(String name){
            aName = name;
        }

        void setFailedDimension(int dim){
            aDimension = dim;
        }

        /**
         * Picks one of four message keys according to whether a name and a dimension have been
         * set.
         */
        public String getMessage(){
            if(aName != null){
                if(aDimension != -1){
                    return getString(this, "messageDimName", locale);
                }else{
                    return getString(this, "messageName", locale);
                }
            }else{
                if(aDimension != -1){
                    return getString(this, "messageDim", locale);
                }else{
                    return getString(this, "message", locale);
                }
            }
        }
    }

    // Check for CFImport
    public void _checkCFImport() {
        LicenseManager.checkCFImport();
    }

	/**
	 * Cache of resolved component paths, keyed by name.
	 */
	public void setResolvedComponentPath(String name, Object[] arr) {
		if (resolvedComponents == null)
			resolvedComponents = new HashMap<String, Object[]>();
		resolvedComponents.put(name, arr);
	}

	public Object[] getResolvedComponentPath(String name) {
		return resolvedComponents == null ? null : resolvedComponents.get(name);
	}

	/**
	 * Loop continuation test: a positive step continues while i <= to, and a zero or negative step
	 * while i >= to. Example: step -1 with i 3 and to 1 continues; with i 0 it stops.
	 */
	public static boolean _checkCondition(double step, double i, double to) {
		return (step > 0 && i <= to || (step <= 0 && i >= to) ? true : false);
	}

	/**
	 * Shallow clone that gets its own empty tag stack, so the clone does not release the
	 * original's tags.
	 */
	public Object _clone() throws CloneNotSupportedException{
		CfJspPage cloned = (CfJspPage)super.clone();
		cloned.udfTags = null;
		return cloned;
	}

	public static BigDecimal _addBD(BigDecimal a, BigDecimal b) {
		return a.add(b);
	}

	public static BigDecimal _subtractBD(BigDecimal a, BigDecimal b) {
		return a.subtract(b);
	}
	
	public static BigDecimal _multiplyBD(BigDecimal a, BigDecimal b) {
		return a.multiply(b);
	}

	/**
	 * Divides exactly at the dividend's scale when the quotient fits it; otherwise the quotient is
	 * rounded half-even to 20 decimal places. Example: 6/3 gives 2, while 1/4 needs more scale
	 * than 0 and gives 0.25000000000000000000. A zero divisor raises DivideByZeroException before
	 * either attempt.
	 */
	public static BigDecimal _divideBD(BigDecimal a, BigDecimal b) {
		if (b.signum() == 0) {
			throw new DivideByZeroException();
		}
		BigDecimal result;
		try {
			result = a.divide(b,BigDecimal.ROUND_UNNECESSARY);
		} catch (ArithmeticException ex) {
			result = a.divide(b, 20, BigDecimal.ROUND_HALF_EVEN);
		}
		return result;
	}

	/**
	 * Computed in double precision, so large or fractional operands lose the precision BigDecimal
	 * would keep.
	 */
	public static BigDecimal _powBD(BigDecimal a, BigDecimal b) {		
		return new BigDecimal(Math.pow(a.doubleValue(),b.doubleValue()));
	}

	public static BigDecimal _negateBD(BigDecimal a) {
		return a.negate();
	}

    /**
     * isNull check; for a method call, only a null value counts. A Variable counts when it is
     * defined with a null value, or when it is undefined outside null-preserving mode; in
     * null-preserving mode an undefined one raises UndefinedStaticVariableException or
     * UndefinedVariableException. A String is treated as a variable name and looked up: missing
     * counts as null, and outside null-preserving mode so does a value flagged by
     * CommonUtil.checkNullKey or the text undefined.
     */
    @ParametersAnnotation(@ParamValueAnnotation(name="isMethodCall", value="false"))
    public final boolean _isNull(Object value, boolean isMethodCall){
        if(isMethodCall) {
            return value == null;
        }
        if(value == null){
            return true;
        }
        if(value instanceof Variable){
            boolean isDefined = _isDefined((Variable)value);
            if(!isDefined && FusionContext.isPreserveNullValues()){
                if(((Variable)value).isStatic()){
                   throw new UndefinedStaticVariableException(((Variable)value).name);
                }
                throw new UndefinedVariableException(((Variable)value).name);
            }
            if(isDefined && ((Variable)value).value == null){
                return true;
            }
            return !isDefined;
        }else if(value instanceof String){
            
            if(!FusionContext.isPreserveNullValues()) {
                String str = (String)value;
                Object strVal = pageContext.findAttribute(str, false);
                if(strVal == null){
                    return true;
                }
                if(strVal instanceof String && (CommonUtil.checkNullKey((String) strVal) || "undefined".equalsIgnoreCase((String) strVal ))){
                    return true;
                }
                return false;
            }else{
                String str = (String)value;
                Object strVal = pageContext.findAttributeStrict(str, false);
                if(strVal == null){
                    return true;
                }
                return false;
            }
        }        
        // Values of any other type reach this point and are reported as null.
        return true;
    }

    /**
     * Concatenation that renders null as the text null: (null, x) gives nullx, (a, null) gives
     * anull, and two nulls give nullnull.
     */
    public static final String __nullSafeConcat(String s1, String s2) {
       if(s2 == null) {
           return ((s1 != null) ? s1 : "null").concat("null");
       }
       if(s1 == null) {
           return "null".concat(s2);
       }
       return s1.concat(s2);
    }
    
    /**
     * No implicit methods at this level, so _getImplicitMethod goes on to ask parentPage.
     */
    public Map _getImplicitMethods()
    {
        return null;
    }

    public void _setImplicitMethods(Map methods)
    {
    }

    /**
     * Looks the method up by Key in this page's implicit methods, then recursively through
     * parentPage.
     */
    UDFMethod _getImplicitMethod(String methodName)
    {
        Map implicitMethods = _getImplicitMethods();
        UDFMethod method = null;

        if(implicitMethods != null) {
            method = (UDFMethod)implicitMethods.get(Key.getInstance(methodName));
        }

        if (method == null && parentPage != null)
        {
            method = parentPage._getImplicitMethod(methodName);
        }
        return method;
    }

    /**
     * Copies a struct into the local scope with putAll, so existing keys are overwritten. A null
     * struct is ignored, and a non-map raises LocalScopeAssignmentException.
     */
    public void _mergeToLocal(Map localScope, Object struct)
    {
        if(struct == null){
            return;
        }
        if(struct instanceof Map){
            localScope.putAll((Map)struct);
            return;
        }
        throw new LocalScopeAssignmentException(struct.getClass().getName());
    }

    /**
     * A null argument throws NullPointerException when unboxed.
     */
    public static Integer __minusOne(Integer value) { return value-1; }

    /**
     * Iterator over a component proxy. Any failure while building it, or an argument that is not a
     * proxy, gives null.
     */
    public static Iterator __iteratorForCFC(Object cfc){
        if(cfc instanceof TemplateProxy){
            try {
                return TemplateProxyIteratorUtil.getIteratorForTemplateProxy((TemplateProxy)cfc, false);
            } catch (Throwable ex) {
                return null;
            }
        }
        return null;
    }
}

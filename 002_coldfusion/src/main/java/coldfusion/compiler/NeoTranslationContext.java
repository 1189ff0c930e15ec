package coldfusion.compiler;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * What the translation of one page shares between the parser, the translator
 * and the assemblers: the class name, the page file, the closures, final
 * variables, switch lookup tables and import path.
 */
public class NeoTranslationContext {

    private final String className;

    private final String pagePath;

    private final Map closureTable = new HashMap();

    private final Map functionFinalVariables = new HashMap();

    private final Map functionNonLocalFinalVariables = new HashMap();

    private final Map functionNonLocalPrefixedFinalVariables = new HashMap();

    private final Map finalVariablesAsDSKey = new HashMap();

    private final Map switchLookups = new HashMap();

    private final JSTranslationContext jsContext = new JSTranslationContext();

    private String importPath;

    private boolean staticSupport;

    private boolean allowAllProcessing;

    private boolean processingStatic;

    public NeoTranslationContext(String className, String pagePath) {
        this.className = className;
        this.pagePath = pagePath;
    }

    public String getClassName() {
        return className;
    }

    public String getPagePath() {
        return pagePath;
    }

    public File getPageFile() {
        return new File(pagePath);
    }

    public boolean isKnownTag(String name) {
        return name.regionMatches(true, 0, "cf", 0, 2);
    }

    public boolean isKnownTagNoCustom(String name) {
        return isKnownTag(name) && !name.regionMatches(true, 0, "cf_", 0, 3);
    }

    /** Code-generation names of the functions that are closures. */
    public Map getClosureTable() {
        return closureTable;
    }

    /** Function name to its map of final local variables. */
    public Map getFunctionFinalVariables() {
        return functionFinalVariables;
    }

    public Map getFunctionNonLocalFinalVariables() {
        return functionNonLocalFinalVariables;
    }

    public Map getFunctionNonLocalPrefixedFinalVariables() {
        return functionNonLocalPrefixedFinalVariables;
    }

    public Map getFinalVariablesAsDSKey() {
        return finalVariablesAsDSKey;
    }

    public String getImportPath() {
        return importPath;
    }

    public JSTranslationContext getJSTranslationContext() {
        return jsContext;
    }

    /** Lookup-table name to its Hashtable of case constant to case number. */
    public Map getSwitchLookups() {
        return switchLookups;
    }

    public Integer registerCase(String table, Object caseValue, ASTcfcase cfcase) {
        Hashtable cases = (Hashtable) switchLookups.get(table);
        if (cases == null) {
            cases = new Hashtable();
            switchLookups.put(table, cases);
        }
        Integer n = (Integer) cases.get(caseValue);
        if (n == null) {
            n = Integer.valueOf(cases.size());
            cases.put(caseValue, n);
        }
        return n;
    }

    public boolean staticSupport() {
        return staticSupport;
    }

    /** On for a component: its static statements run in its static block, its functions reach its static scope. */
    public void setStaticSupport(boolean flag) {
        staticSupport = flag;
    }

    public boolean allowAllProcessing() {
        return allowAllProcessing;
    }

    public void setallowAllProcessing(boolean flag) {
        allowAllProcessing = flag;
    }

    /**
     * The metadata of a page that is a component or an interface: its
     * attributes (upper-cased names to their constant values) and PROPERTIES,
     * an Object[] of the attribute maps of its properties; null for any other
     * page. The page class answers it from getMetadata().
     */
    private Map componentMetadata;

    public Map getComponentMetadata() {
        return componentMetadata;
    }

    public void setComponentMetadata(Map metadata) {
        componentMetadata = metadata;
    }

    public boolean isProcessingStatic() {
        return processingStatic;
    }

    /** Whether the statements being assembled are the static ones (the static block) or the others. */
    public void setProcessingStatic(boolean flag) {
        processingStatic = flag;
    }

    /** The state of cfclient translation; this server translates no cfclient code. */
    public static class JSTranslationContext {

        public boolean isClientIncludeTag() {
            return false;
        }

        public boolean isClientCustomTag() {
            return false;
        }

        public void addIncludedFilePCData(String code) {
        }
    }
}

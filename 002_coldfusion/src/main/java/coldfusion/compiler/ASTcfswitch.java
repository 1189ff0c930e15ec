package coldfusion.compiler;

/**
 * switch (id 17): its cases are children (tag form) or the children of its
 * first child (script form). Constant case values go into a lookup table,
 * a static field named lookupTableName; otherwise the cases are compared in turn.
 */
public class ASTcfswitch extends TagNode {

    private static int tableCount;

    public boolean isCFSWITCH = true;

    public boolean emittedDefault;

    public String lookupTableName;

    private boolean defaultCase;

    private boolean dynamic;

    private int dynamicCaseNumber;

    Object lookupTableField;

    public ASTcfswitch(int id) {
        super(id);
        synchronized (ASTcfswitch.class) {
            lookupTableName = "__switch" + (tableCount++);
        }
    }

    public String getLookupTableName() {
        return lookupTableName;
    }

    public ExprNode getSwitchexpression() {
        return getAttrNode("EXPRESSION");
    }

    public boolean isCFScript() {
        return !isCFSWITCH;
    }

    public boolean isDefaultCase() {
        return defaultCase;
    }

    public void setDefaultCase(boolean flag) {
        defaultCase = flag;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean flag) {
        dynamic = flag;
    }

    public int getDynamicCaseNumber() {
        return dynamicCaseNumber;
    }

    public void setDynamicCaseNumber(int n) {
        dynamicCaseNumber = n;
    }

    public void setLookupTableField(Object field) {
        lookupTableField = field;
    }

    public static class DuplicateDefaultCaseException extends ParseException {
        public DuplicateDefaultCaseException() {
        }
    }
}

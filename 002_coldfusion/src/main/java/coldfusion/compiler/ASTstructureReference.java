/*
 * Refers to a member path below a stem. The key names are held as given, and the flags mark
 * left-hand use, safe-navigation hooks and nodes the elvis operator added.
 */
package coldfusion.compiler;

/**
 * stem.key.key... (id 10003).
 */
public class ASTstructureReference extends VariableReference {

    public boolean isLHS;

    private String[] keys;

    private boolean addedInElvisOperator;

    boolean safePreHook;

    boolean safePostHook;

    public ASTstructureReference(int id) {
        super(id);
    }

    /**
     * Keeps the array itself, so later changes to it show through getStructureKeys.
     */
    public ASTstructureReference(String[] keys) {
        super(10003);
        this.keys = keys;
    }

    public String[] getStructureKeys() {
        return keys;
    }

    public boolean isSafePreHook() {
        return safePreHook;
    }

    public boolean isSafePostHook() {
        return safePostHook;
    }

    public boolean isAddedInElvisOperator() {
        return addedInElvisOperator;
    }

    public void setAddedInElvisOperator(boolean flag) {
        addedInElvisOperator = flag;
    }
}

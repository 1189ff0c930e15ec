/*
 * Parse node for an indexed reference whose index expressions sit in indices in source order;
 * getIndex reads one by position and removeIndex pops the last.
 */
package coldfusion.compiler;

import java.util.Vector;

/**
 * stem[index, ...] (id 10000).
 */
public class ASTarrayReference extends VariableReference {

    public Vector indices = new Vector();

    public Vector safeHooks = new Vector();

    private boolean addedInElvisOperator;

    boolean afterSpread;

    boolean usedInLHS;

    public ASTarrayReference(int id) {
        super(id);
    }

    public ExprNode getIndex(int i) {
        return (ExprNode) indices.elementAt(i);
    }

    public boolean isAddedInElvisOperator() {
        return addedInElvisOperator;
    }

    public void setAddedInElvisOperator(boolean flag) {
        addedInElvisOperator = flag;
    }

    public boolean isAfterSpread() {
        return afterSpread;
    }

    public boolean isUsedInLHS() {
        return usedInLHS;
    }

    /** Takes off the last index (the method name of stem[name](...)). */
    public ExprNode removeIndex() {
        // Takes from the end, so on an empty vector the position is -1 and Vector.remove throws
        // ArrayIndexOutOfBoundsException.
        return (ExprNode) indices.remove(indices.size() - 1);
    }
}

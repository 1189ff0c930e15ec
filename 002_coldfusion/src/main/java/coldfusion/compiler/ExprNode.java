/*
 * Base of expression nodes: it carries the static type the translator assigns, plus flags for
 * spread and single-quote escaping and an initializer node, each read through a getter.
 */
package coldfusion.compiler;

/**
 * An expression; the translator sets its type and inserts casts (op 226).
 */
public class ExprNode extends Node {

    private Class type;

    boolean spreadOperation;

    Node exprInitializer;

    boolean escapeSingleQuotes;

    public ExprNode(int id) {
        super(id);
    }

    public Class getType() {
        return type;
    }

    public void setType(Class type) {
        this.type = type;
    }

    /**
     * Casts the raw child, so a child that is not an ExprNode throws ClassCastException.
     */
    public ExprNode subexpr(int i) {
        return (ExprNode) children[i];
    }

    public boolean isSpreadOperationType() {
        return spreadOperation;
    }

    public Node getExprInitializer() {
        return exprInitializer;
    }

    public boolean isIIFE() {
        return false;
    }

    public boolean isEscapeSingleQuotes() {
        return escapeSingleQuotes;
    }
}

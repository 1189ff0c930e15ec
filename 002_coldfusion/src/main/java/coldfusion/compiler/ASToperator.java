/*
 * Covers every operator: setOperator stores the token and rewrites id and type together, so the id
 * names the operator.
 */
package coldfusion.compiler;

/**
 * An operator (ids 200-240).
 */
public class ASToperator extends ExprNode {

    Token operator;

    public ASToperator(int id) {
        super(id);
    }

    public void setOperator(Token t, int id, Class type) {
        this.operator = t;
        this.id = id;
        setType(type);
    }
}

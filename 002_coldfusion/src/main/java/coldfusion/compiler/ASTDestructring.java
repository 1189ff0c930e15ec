package coldfusion.compiler;

/**
 * A destructuring target, [a, b] = ... or {a, b} = ...
 */
public class ASTDestructring extends ExprNode {

    public ASTDestructring(int id) {
        super(id);
    }

    public void handle(ExprNode rval, ExprAssembler assembler) {
        throw new OperationNotSupportedException(getStartToken());
    }
}

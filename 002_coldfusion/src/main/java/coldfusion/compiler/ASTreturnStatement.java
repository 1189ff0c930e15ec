/*
 * A statement node with no state of its own beyond StatementNode's.
 */
package coldfusion.compiler;

/**
 * return RVAL (id 5).
 */
public class ASTreturnStatement extends StatementNode {

    public ASTreturnStatement(int id) {
        super(id);
    }
}

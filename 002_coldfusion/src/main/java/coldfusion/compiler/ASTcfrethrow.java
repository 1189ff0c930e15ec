/*
 * Parse node for rethrow, which finds its enclosing try by walking up through its parents.
 */
package coldfusion.compiler;

/**
 * rethrow in a catch block (id 15).
 */
public class ASTcfrethrow extends StatementNode {

    public ASTcfrethrow(int id) {
        super(id);
    }

    public ASTcftry getTryParent() {
        Node n = jjtGetParent();
        while (n != null && !(n instanceof ASTcftry))
            n = n.jjtGetParent();
        // Null when no ancestor is a try.
        return (ASTcftry) n;
    }
}

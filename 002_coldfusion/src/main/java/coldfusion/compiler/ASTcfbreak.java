/*
 * Parse node for a break statement; it adds no fields of its own.
 */
package coldfusion.compiler;

/**
 * break (id 9).
 */
public class ASTcfbreak extends StatementNode {

    public ASTcfbreak(int id) {
        super(id);
    }
}

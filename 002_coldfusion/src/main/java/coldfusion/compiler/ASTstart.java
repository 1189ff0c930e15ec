package coldfusion.compiler;

/**
 * The root of a page or component.
 */
public class ASTstart extends StatementNode {

    public ASTstart(int id) {
        super(id);
    }
}

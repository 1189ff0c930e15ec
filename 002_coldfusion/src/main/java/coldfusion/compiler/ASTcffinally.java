package coldfusion.compiler;

/**
 * The finally block of a try.
 */
public class ASTcffinally extends StatementNode {

    public ASTcffinally(int id) {
        super(id);
    }
}

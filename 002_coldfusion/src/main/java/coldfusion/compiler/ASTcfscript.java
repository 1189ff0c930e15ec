package coldfusion.compiler;

/**
 * A cfscript block in a page.
 */
public class ASTcfscript extends StatementNode {

    public ASTcfscript(int id) {
        super(id);
    }
}

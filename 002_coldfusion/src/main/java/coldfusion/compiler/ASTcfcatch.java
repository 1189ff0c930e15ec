package coldfusion.compiler;

/**
 * A catch block of a try: the type it catches and the name it binds the exception to.
 */
public class ASTcfcatch extends StatementNode {

    String type = "any";

    String varname = "CFCATCH";

    public ASTcfcatch(int id) {
        super(id);
    }

    public String getVarname() {
        return varname;
    }
}

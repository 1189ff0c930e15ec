package coldfusion.compiler;

import java.util.Vector;

/**
 * The parameters of a function (id 22): their names, and a cfargument child each.
 */
public class ASTparameterDefinition extends StatementNode {

    public Vector params = new Vector();

    public ASTparameterDefinition(int id) {
        super(id);
    }
}

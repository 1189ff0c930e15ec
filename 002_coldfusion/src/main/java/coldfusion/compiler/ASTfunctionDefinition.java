package coldfusion.compiler;

import java.util.HashMap;
import java.util.Map;

/**
 * A function or closure; the translator takes it out of the page tree and
 * gives it its local variables (name to ASTvariableDefinition) and parameters.
 */
public class ASTfunctionDefinition extends StatementNode {

    public Token functionName;

    public Map localVars = new HashMap();

    public ASTexprlist attrList;

    private ASTparameterDefinition parameterDefinition;

    private boolean closure;

    public ASTfunctionDefinition(int id) {
        super(id);
    }

    /** The name in the class name, pageClass$func + this. */
    public String getCodeGenName() {
        return functionName.image.toUpperCase();
    }

    public Token getNameToken() {
        return functionName;
    }

    public ASTparameterDefinition getParameterdefinition() {
        return parameterDefinition;
    }

    public void setParameterdefinition(ASTparameterDefinition def) {
        parameterDefinition = def;
    }

    /** The cfclient block holding this function, if any. */
    public Node getClientScriptParent() {
        return null;
    }

    public boolean isAnonymousClosure() {
        return false;
    }

    public boolean isClosure() {
        return closure;
    }

    public void setClosure(boolean flag) {
        closure = flag;
    }

    public boolean isParameter(String name) {
        return parameterDefinition != null && parameterDefinition.params.contains(name.toUpperCase());
    }
}

/*
 * A function-local variable declaration. Its name is stored upper-cased, matching
 * getCodegenVariableName, so lookups ignore case; markTemporary only ever sets the flag.
 */
package coldfusion.compiler;

/**
 * var name [= initializer] in a function (id 6).
 */
public class ASTvariableDefinition extends StatementNode {

    public String name;

    public ExprNode initializer;

    private boolean temporary;

    public ASTvariableDefinition(int id) {
        super(id);
    }

    public void setVariableName(Token t) {
        name = t.image.toUpperCase();
    }

    public void markTemporary() {
        temporary = true;
    }

    public boolean isTemporary() {
        return temporary;
    }
}

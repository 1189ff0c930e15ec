package coldfusion.compiler;

/**
 * A reference to a variable, an element or a member; its STEM attribute is the
 * reference it is taken from. A leaf reference is the value itself, a stem is
 * resolved further.
 */
public class VariableReference extends ExprNode {

    public boolean isLeafReference = true;

    public VariableReference(int id) {
        super(id);
    }

    public VariableReference getStem() {
        return (VariableReference) getNamedAttribute("STEM");
    }

    public void setStem(VariableReference stem) {
        setNamedAttribute("STEM", stem);
    }

    public static VariableReference createSimpleReference(Token name, Node parent, CFMLParserBase parser) {
        ASTsimpleVariableReference ref = new ASTsimpleVariableReference(name);
        ref.setStartToken(name);
        ref.jjtSetParent(parent);
        ref.parser = parser;
        return ref;
    }
}

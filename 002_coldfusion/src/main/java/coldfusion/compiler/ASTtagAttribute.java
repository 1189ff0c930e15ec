/*
 * Holds a name string taken from a token and one value node, which it parents when the value is
 * set.
 */
package coldfusion.compiler;

/**
 * name=value of a tag, a function or a named argument (id 21).
 */
public class ASTtagAttribute extends ExprNode {

    private String name;

    private Node value;

    public ASTtagAttribute(int id) {
        super(id);
    }

    public String getName() {
        return name;
    }

    public Node getValueNode() {
        return value;
    }

    public void setName(Token t) {
        name = t.image;
    }

    /**
     * A constant always becomes a String literal built from the token's image and placed at the
     * token, even when the text reads as a number.
     */
    public void setConstantValue(Token t) {
        ASTliteral literal = new ASTliteral(t.image);
        literal.setType(String.class);
        literal.setStartToken(t);
        setRuntimeValue(literal);
    }

    public void setRuntimeValue(Node value) {
        this.value = value;
        value.jjtSetParent(this);
    }
}

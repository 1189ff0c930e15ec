/*
 * A tag node that calls a handler, and can wrap any one of its attribute expressions as a
 * name=value attribute node on demand.
 */
package coldfusion.compiler;

/**
 * A tag call through its handler (id 1).
 */
public class ASTcftag extends TagNode {

    String calledName;

    public ASTcftag(int id) {
        super(id);
    }

    public String getCalledName() {
        return calledName;
    }

    public ASTtagAttribute getAttributeKeyNode(String name) {
        ExprNode value = getAttrNode(name);
        if (value == null)
            return null;
        ASTtagAttribute attr = new ASTtagAttribute(21);
        Token t = Token.newToken(0);
        t.image = name;
        attr.setName(t);
        attr.setRuntimeValue(value);
        // setRuntimeValue parented the value to the new attribute; this puts it back under the
        // tag, so the returned node points at the value without owning it.
        value.jjtSetParent(this);
        return attr;
    }

    public void setEmpty() {
        empty = true;
    }
}

package coldfusion.compiler;

/**
 * A parameter of a function (id 23): name, type, required, default.
 */
public class ASTcfargument extends TagNode {

    public ASTexprlist attrList;

    public int paramIndex;

    public String paramName;

    public ASTcfargument(int id) {
        super(id);
        tagName = "cfargument";
    }

    public void setAttrList(ASTexprlist attrs) {
        attrList = attrs;
        for (int i = 0; i < attrs.jjtGetNumChildren(); i++) {
            ASTtagAttribute attr = (ASTtagAttribute) attrs.jjtGetChild(i);
            if (attr.getValueNode() instanceof ExprNode)
                putAttrNode(attr.getName(), (ExprNode) attr.getValueNode());
            else if (attr.getValueNode() instanceof ASTfunctionDefinition && "default".equalsIgnoreCase(attr.getName()))
                // a function as the default: the assembler reads it as the named attribute "default"
                setNamedAttribute("default", attr.getValueNode());
        }
        ExprNode name = getAttrNode("name");
        if (name != null)
            paramName = EvaluateEngine._String(name).toUpperCase();
    }

    public void registerArgument(ASTparameterDefinition def) {
        paramIndex = def.params.size();
        def.params.add(paramName);
        jjtSetParent(def);
    }
}

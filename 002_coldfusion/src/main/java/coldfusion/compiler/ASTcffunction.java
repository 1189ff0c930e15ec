package coldfusion.compiler;

import coldfusion.util.FastHashtable;

/**
 * A function in tags or script (id 18); attrMap holds Access, ReturnType,
 * Roles and Output as expression nodes.
 */
public class ASTcffunction extends ASTfunctionDefinition {

    public FastHashtable attrMap = new FastHashtable();

    public ASTcffunction(int id) {
        super(id);
    }

    public void registerName(String name) {
        Token t = Token.newToken(0);
        t.image = name;
        functionName = t;
    }

    public void setAttrList(String name, ASTexprlist attrs) {
        attrList = attrs;
        for (int i = 0; i < attrs.jjtGetNumChildren(); i++) {
            ASTtagAttribute attr = (ASTtagAttribute) attrs.jjtGetChild(i);
            String key = attr.getName();
            key = key.length() == 0 ? key : Character.toUpperCase(key.charAt(0)) + key.substring(1).toLowerCase();
            if (attr.getValueNode() != null)
                attrMap.put("Returntype".equals(key) ? "ReturnType" : key, attr.getValueNode());
        }
    }
}

package coldfusion.compiler;

import coldfusion.util.FastHashtable;

/**
 * A function in tags or script (id 18); attrMap holds Access, ReturnType,
 * Roles and Output as expression nodes.
 */
public class ASTcffunction extends ASTfunctionDefinition {

    public FastHashtable attrMap = new FastHashtable();

    private boolean anonymous;

    public ASTcffunction(int id) {
        super(id);
    }

    public void registerName(String name) {
        Token t = Token.newToken(0);
        t.image = name;
        functionName = t;
    }

    /**
     * The attributes; an "anonymousClosure" list (the function of an Elvis operator, which no statement holds)
     * also puts the function into the closure table, where the translator finds it by its name.
     */
    public void setAttrList(String name, ASTexprlist attrs) {
        attrList = attrs;
        if ("anonymousClosure".equals(name)) {
            anonymous = true;
            if (parser != null && parser.translationContext != null)
                parser.translationContext.getClosureTable().put(getCodeGenName(), this);
        }
        for (int i = 0; i < attrs.jjtGetNumChildren(); i++) {
            ASTtagAttribute attr = (ASTtagAttribute) attrs.jjtGetChild(i);
            String key = attr.getName();
            key = key.length() == 0 ? key : Character.toUpperCase(key.charAt(0)) + key.substring(1).toLowerCase();
            if (attr.getValueNode() != null)
                attrMap.put("Returntype".equals(key) ? "ReturnType" : key, attr.getValueNode());
        }
    }

    public boolean isAnonymousClosure() {
        return anonymous;
    }

    /** An anonymous closure is named by its start token (its name token is "function"). */
    public String getCodeGenName() {
        return anonymous ? getStartToken().image.toUpperCase() : super.getCodeGenName();
    }
}

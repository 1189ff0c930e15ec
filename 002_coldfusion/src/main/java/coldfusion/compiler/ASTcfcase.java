package coldfusion.compiler;

/**
 * case of a switch (id 19): VALUE (a constant list, or an expression for a
 * dynamic case) and DELIMITERS; the default case has no value.
 */
public class ASTcfcase extends TagNode {

    public boolean isCfcase = true;

    public ASTcfcase(int id) {
        super(id);
    }

    public String getCasespec() {
        ExprNode value = getAttrNode("VALUE");
        return value == null ? "" : EvaluateEngine._String(value);
    }

    /** The case value expression (the switch decides whether it is a constant). */
    public ExprNode getDynamicCaseValue() {
        return getAttrNode("VALUE");
    }

    public ASTcfswitch getSwitch() {
        Node n = jjtGetParent();
        while (n != null && !(n instanceof ASTcfswitch))
            n = n.jjtGetParent();
        return (ASTcfswitch) n;
    }

    public boolean isDefaultcase() {
        return "cfdefaultcase".equalsIgnoreCase(getTagName()) || (!isCfcase && getAttrNode("VALUE") == null);
    }

    /** A case constant as the lookup table keeps it: a Double for a number, else the upper-cased string. */
    public Object normalizedConstant(String spec) {
        try {
            return Double.valueOf(spec.trim());
        } catch (NumberFormatException e) {
            return spec.toUpperCase();
        }
    }
}

package coldfusion.compiler;

/**
 * Values of constant expressions at compile time.
 */
public class EvaluateEngine {

    /** The value of a literal as a string; NonConstantExpressionException for anything else. */
    public static String _String(ExprNode node) {
        while (node != null && node.id == 226 && node.jjtGetNumChildren() == 1) {
            node = node.subexpr(0);
        }
        if (node instanceof ASTliteral) {
            Object value = ((ASTliteral) node).tokens.elementAt(0);
            if (!(value instanceof ExprNode))
                return String.valueOf(value);
        }
        throw new NonConstantExpressionException();
    }
}

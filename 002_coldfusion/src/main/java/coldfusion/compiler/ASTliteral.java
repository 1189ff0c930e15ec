package coldfusion.compiler;

import java.util.Vector;

/**
 * A constant; element 0 of tokens is its value (String, Double, Boolean,
 * CFInteger, CFLong) or an expression node (id 27).
 */
public class ASTliteral extends ExprNode {

    public Vector tokens = new Vector();

    public ASTliteral(int id) {
        super(id);
    }

    public ASTliteral(Object value) {
        super(27);
        tokens.add(value);
        // the assembler pushes Double, Boolean, Integer and Long constants as primitives
        setType(value instanceof Double ? double.class : value instanceof Boolean ? boolean.class : value instanceof Integer ? int.class
                : value instanceof Long ? long.class : value == null ? Object.class : value.getClass());
    }

    public ASTliteral(String image, Node original) {
        this(image);
        if (original != null) {
            setStartToken(original.getStartToken());
            jjtSetParent(original.jjtGetParent());
            parser = original.parser;
        }
    }
}

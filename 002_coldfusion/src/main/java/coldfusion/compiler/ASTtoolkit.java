package coldfusion.compiler;

/**
 * Builds tree nodes the translator adds.
 */
public class ASTtoolkit {

    /** A call of a built-in function, to be resolved like those the page makes. */
    public static ExprNode builtin(Node parent, String fn, Node[] args) {
        ASTruntimeCall call = new ASTruntimeCall(parent, fn, args);
        call.builtin = true;
        return call;
    }
}

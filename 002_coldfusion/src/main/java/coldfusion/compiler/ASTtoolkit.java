package coldfusion.compiler;

/**
 * Builds tree nodes the translator and the assemblers add.
 */
public class ASTtoolkit {

    /**
     * A call of a method of the page runtime (CFPage and what it inherits) with as many parameters as
     * arguments, resolved here as the translator resolves those the page makes.
     */
    public static ExprNode builtin(Node parent, String fn, Node[] args) {
        ASTruntimeCall call = new ASTruntimeCall(parent, fn, args);
        call.builtin = true;
        for (java.lang.reflect.Method m : coldfusion.runtime.CFPage.class.getMethods()) {
            if (m.getName().equals(fn) && m.getParameterTypes().length == (args == null ? 0 : args.length)) {
                call.arguments.method = m;
                call.arguments.setType(m.getReturnType());
                call.setType(m.getReturnType());
                break;
            }
        }
        return call;
    }
}

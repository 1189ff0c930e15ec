/*
 * A call node. It holds the call's arguments as an ASTfuncparams and the called function either as
 * a name string and token or as an expression (funcName). It also carries flags such as builtin,
 * new, safe-navigation hooks, IIFE and static accessor. setArguments links the arguments to this
 * call and passes the function name down to them. The three-argument constructor builds that
 * argument node from an array of nodes and attaches it.
 */
package coldfusion.compiler;

/**
 * A call: a built-in function (resolved by the translator), a function
 * held in a variable, or a method of the stem (id 10001).
 */
public class ASTruntimeCall extends VariableReference {

    public ASTfuncparams arguments;

    private String functionName;

    private Token nameToken;

    boolean builtin;

    boolean isNew;

    ExprNode newArgumentCfc;

    private boolean simpleReference;

    private boolean associativeArrayNotation;

    private ExprNode funcName;

    private boolean iife;

    boolean safePreHook;

    boolean safePostHook;

    /** The component of Name::function(). */
    String accessorReference;

    public ASTruntimeCall(int id) {
        super(id);
    }

    public ASTruntimeCall(String functionName, Token nameToken) {
        super(10001);
        this.functionName = functionName;
        this.nameToken = nameToken;
    }

    /**
     * Builds the argument node itself: each arg becomes child i of a new ASTfuncparams (id 28) and
     * is reparented to it. A null args array gives an empty argument list.
     */
    public ASTruntimeCall(Node parent, String functionName, Node[] args) {
        super(10001);
        this.functionName = functionName;
        jjtSetParent(parent);
        ASTfuncparams params = new ASTfuncparams(28);
        for (int i = 0; args != null && i < args.length; i++) {
            params.jjtAddChild(args[i], i);
            args[i].jjtSetParent(params);
        }
        setArguments(params);
    }

    public String getFunctionName() {
        return functionName;
    }

    public Token getNameToken() {
        return nameToken;
    }

    public boolean isBuiltin() {
        return builtin;
    }

    public boolean isNew() {
        return isNew;
    }

    public ExprNode getNewArgumentCfc() {
        return newArgumentCfc;
    }

    public boolean hasSimpleReference() {
        return simpleReference;
    }

    public void setSimpleReference(boolean flag) {
        simpleReference = flag;
    }

    public boolean isAssociativeArrayNotation() {
        return associativeArrayNotation;
    }

    public void setAssociativeArrayNotation(boolean flag) {
        associativeArrayNotation = flag;
    }

    public ExprNode getFuncName() {
        return funcName;
    }

    public void setFuncName(ExprNode funcName) {
        this.funcName = funcName;
    }

    public String getAccessorReference() {
        return accessorReference;
    }

    public boolean isStaticAccessor() {
        return accessorReference != null;
    }

    public boolean isSafePreHook() {
        return safePreHook;
    }

    public boolean isSafePostHook() {
        return safePostHook;
    }

    public boolean isIIFE() {
        return iife;
    }

    public void setIIFE(boolean flag) {
        iife = flag;
    }

    public void setArguments(ASTfuncparams arguments) {
        this.arguments = arguments;
        arguments.jjtSetParent(this);
        // A name already on the arguments is kept. Only a missing one is filled from this call,
        // and this call's own name may itself still be null.
        if (arguments.functionName == null) {
            arguments.functionName = functionName;
        }
    }
}

package coldfusion.compiler;

import java.lang.reflect.Method;

/**
 * The arguments of a call; for a built-in function, the method it resolves to (id 28).
 */
public class ASTfuncparams extends ExprNode {

    public boolean isVaradic;

    Method method;

    String functionName;

    public ASTfuncparams(int id) {
        super(id);
    }

    public Method getMethod() {
        return method;
    }

    public Class getParamType(int i) {
        Class[] types = method.getParameterTypes();
        return isVaradic ? types[types.length - 1].getComponentType() : types[i];
    }

    public String getFunctionName() {
        return functionName;
    }
}

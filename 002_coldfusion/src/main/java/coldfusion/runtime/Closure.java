package coldfusion.runtime;

import coldfusion.filter.FusionContext;

/**
 * A function expression (closure). It keeps the local scope (with ARGUMENTS) of the function call
 * that made it, where its calls look names up after their own.
 */
public abstract class Closure extends UDFMethod {

    /** The local scope of the function call running where the closure was made; null outside a function. */
    final LocalScope enclosingScope;

    public Closure() {
        FusionContext context = FusionContext.getCurrent();
        enclosingScope = context == null || context.pageContext == null ? null : context.pageContext.getActiveFunctionLocalScope();
    }
}

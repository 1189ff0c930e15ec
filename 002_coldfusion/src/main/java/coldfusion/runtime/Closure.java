package coldfusion.runtime;

import coldfusion.filter.FusionContext;

/**
 * A function expression (closure). It keeps the local scope (with ARGUMENTS) of the function call
 * that made it, where its calls look names up after their own, and the page (or component) it was
 * made on, whose VARIABLES and THIS its calls see.
 */
public abstract class Closure extends UDFMethod {

    /** The local scope of the function call running where the closure was made; null outside a function. */
    final LocalScope enclosingScope;

    /** The page running where the closure was made. */
    final CFPage enclosingPage;

    public Closure() {
        FusionContext context = FusionContext.getCurrent();
        NeoPageContext pc = context == null ? null : context.pageContext;
        enclosingScope = pc == null ? null : pc.getActiveFunctionLocalScope();
        enclosingPage = pc == null ? null : (CFPage) pc.page;
    }
}

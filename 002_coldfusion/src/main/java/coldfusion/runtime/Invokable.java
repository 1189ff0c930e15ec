package coldfusion.runtime;

/**
 * An object whose methods a page calls by name with positional arguments.
 */
public interface Invokable {
    Object invoke(String methodName, Object[] args, NeoPageContext pageContext) throws Throwable;
}

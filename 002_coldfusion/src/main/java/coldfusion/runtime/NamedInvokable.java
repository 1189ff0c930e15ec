package coldfusion.runtime;

import java.util.Map;

/**
 * An Invokable that also takes named arguments.
 */
public interface NamedInvokable extends Invokable {
    Object invoke(String methodName, Map args, NeoPageContext pageContext) throws Throwable;
}

package coldfusion.runtime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Values the compiler passes for a runtime method's parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ParametersAnnotation {
    ParamValueAnnotation[] value();
}

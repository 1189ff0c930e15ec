/*
 * A name and value pair, kept at run time, that ParametersAnnotation lists for one parameter.
 */
package coldfusion.runtime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One parameter's value for ParametersAnnotation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamValueAnnotation {
    String name();

    String value();
}

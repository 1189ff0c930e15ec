package coldfusion.runtime;

/**
 * A function expression (closure).
 */
public abstract class Closure extends UDFMethod {
}

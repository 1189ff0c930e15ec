package coldfusion.compiler;

/**
 * A state of the tree the compiler cannot handle.
 */
public class CompilerInternalException extends RuntimeException {

    public CompilerInternalException(Object detail) {
        super(String.valueOf(detail), detail instanceof Throwable ? (Throwable) detail : null);
    }
}

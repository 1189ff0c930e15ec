package coldfusion.debug.core;

/**
 * Hands a page's exception to the line debugger when one is attached; with none attached it returns
 * and the caller rethrows the exception itself.
 */
public class DebuggerExceptionWrapper {

    public static void throwDebuggerWrapperException(Throwable t) throws Throwable {
    }
}

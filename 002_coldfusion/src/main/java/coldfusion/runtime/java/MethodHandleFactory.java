package coldfusion.runtime.java;

/**
 * Member functions (value.fn()) by value type. No member function is registered:
 * getHandle finds none, and calls fall back to the value's Java methods.
 */
public final class MethodHandleFactory {

    /** The value types that have member functions. */
    public static final Class<?>[] memberFunctionClazz = new Class<?>[0];

    /** Stand for spreadsheet and image values, whose classes the services give. */
    public static final Class<?> TYPE_SPREADSHEET = Object.class;
    public static final Class<?> TYPE_IMAGE = Object.class;

    private MethodHandleFactory() {
    }

    public static MethodHandleData getHandle(Class<?> type, String methodName, int argCount) {
        return getHandle(type, methodName, argCount, true);
    }

    public static MethodHandleData getHandle(Class<?> type, String methodName, int argCount, boolean exact) {
        return null;
    }

    /** The arguments as the handle takes them (offset: leading parameters that are not arguments). */
    public static Object[] resolveArgs(MethodHandleData handle, Object[] args, int offset) {
        return args;
    }
}

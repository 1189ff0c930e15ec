/*
 * Pairs a member function's method handle with its name and a static flag, immutable once
 * constructed.
 */
package coldfusion.runtime.java;

import java.lang.invoke.MethodHandle;

/**
 * A member function's implementation: its method handle, whether it is static, its name.
 */
public class MethodHandleData {

    private final MethodHandle methodHandle;
    private final boolean isStatic;
    private final String methodName;

    /**
     * Arguments are stored as given; a null handle or name is not refused here.
     */
    public MethodHandleData(MethodHandle methodHandle, boolean isStatic, String methodName) {
        this.methodHandle = methodHandle;
        this.isStatic = isStatic;
        this.methodName = methodName;
    }

    public MethodHandle getMethodHandle() {
        return methodHandle;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public String getMethodName() {
        return methodName;
    }
}

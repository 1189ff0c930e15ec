/*
 * Throw helpers for interface and component inheritance errors, with their exception types. Each
 * static throw method builds the nested exception of the matching name and throws it, so no call
 * returns normally. Each nested exception keeps the names passed to it in public fields.
 */
package coldfusion.runtime;

/**
 * Errors of interfaces and of components that implement them.
 */
public final class InterfaceRuntimeExceptions {

    /**
     * The class is used only through its static methods, so no instance is made.
     */
    private InterfaceRuntimeExceptions() {
    }

    /**
     * Declared void but it always throws, so a caller that must produce a value still needs its
     * own return or throw after the call.
     */
    public static void throwInvokeInterfaceException(String name) {
        throw new InvokeInterfaceException(name);
    }

    /**
     * The parameter order is superName and then name, which differs from the two helpers below.
     */
    public static void throwInvalidSuperNameException(String superName, String name) {
        throw new InvalidSuperNameException(superName, name);
    }

    /**
     * Here the order is name and then superName. A call with the arguments swapped still compiles
     * but stores the names in the wrong fields.
     */
    public static void throwComponentExtendsInterfaceException(String name, String superName) {
        throw new ComponentExtendsInterfaceException(name, superName);
    }

    public static void throwInterfaceExtendsComponentException(String name, String superName) {
        throw new InterfaceExtendsComponentException(name, superName);
    }

    /**
     * interfaces is a single string and is stored as given, without being split.
     */
    public static void throwInterfaceMethodsMismatch(String method, String interfaces, String superName) {
        throw new InterfaceMethodsMismatchException(method, interfaces, superName);
    }

    public static void throwMethodNotImplemented(String method, String interfaceName, String name) {
        throw new MethodNotImplementedException(method, interfaceName, name);
    }

    /**
     * The constructors are package-private, so code outside coldfusion.runtime raises these
     * exceptions through the static helpers above.
     */
    public static class InvokeInterfaceException extends ApplicationException {
        public String name;

        InvokeInterfaceException(String name) {
            this.name = name;
        }
    }

    public static class InvalidSuperNameException extends ApplicationException {
        public String superName;
        public String name;

        InvalidSuperNameException(String superName, String name) {
            this.superName = superName;
            this.name = name;
        }
    }

    public static class ComponentExtendsInterfaceException extends ApplicationException {
        public String name;
        public String superName;

        ComponentExtendsInterfaceException(String name, String superName) {
            this.name = name;
            this.superName = superName;
        }
    }

    public static class InterfaceExtendsComponentException extends ApplicationException {
        public String name;
        public String superName;

        InterfaceExtendsComponentException(String name, String superName) {
            this.name = name;
            this.superName = superName;
        }
    }

    public static class InterfaceMethodsMismatchException extends ApplicationException {
        public String method;
        public String interfaces;
        public String superName;

        InterfaceMethodsMismatchException(String method, String interfaces, String superName) {
            this.method = method;
            this.interfaces = interfaces;
            this.superName = superName;
        }
    }

    public static class MethodNotImplementedException extends ApplicationException {
        public String method;
        public String interfaceName;
        public String name;

        MethodNotImplementedException(String method, String interfaceName, String name) {
            this.method = method;
            this.interfaceName = interfaceName;
            this.name = name;
        }
    }
}

/*
 * Raises the error for a component that extends one declared final. The static helper always
 * throws, so a caller can use it as a plain statement. The exception keeps both component names in
 * public fields.
 */
package coldfusion.runtime;

/**
 * Errors of component inheritance.
 */
public final class ComponentRuntimeExceptions {

    private ComponentRuntimeExceptions() {
    }

    public static void throwFinalComponentExtendsException(String name, String superName) {
        throw new FinalComponentExtendsException(name, superName);
    }

    public static class FinalComponentExtendsException extends ApplicationException {
        public String name;
        public String superName;

        FinalComponentExtendsException(String name, String superName) {
            this.name = name;
            this.superName = superName;
        }
    }
}

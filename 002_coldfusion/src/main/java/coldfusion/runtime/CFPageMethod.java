package coldfusion.runtime;

/**
 * A built-in function taken as a value (passed by name). No built-in is registered as a value.
 */
public class CFPageMethod {

    private final String name;

    private CFPageMethod(String name) {
        this.name = name;
    }

    /** The built-in function of that name, or null. */
    public static CFPageMethod getInstance(String name) {
        return null;
    }

    public Object invoke(Object self, String calledName, CFPage page, Object[] args) throws Throwable {
        throw new CfJspPage.UninvocableEntityException(name);
    }
}

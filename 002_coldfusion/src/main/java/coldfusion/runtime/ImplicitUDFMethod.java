package coldfusion.runtime;

/**
 * A method the runtime makes for a component property (implicit getter or setter).
 */
public abstract class ImplicitUDFMethod extends UDFMethod {

    public ImplicitUDFMethod() {
        super();
    }

    public Object runFunction(LocalScope localScope, Object instance, CFPage parentPage, ArgumentCollection args) throws Throwable {
        return runFunction(instance, parentPage, args);
    }

    protected abstract Object runFunction(Object instance, CFPage parentPage, ArgumentCollection args);
}

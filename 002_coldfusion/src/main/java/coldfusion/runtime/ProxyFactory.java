/*
 * Keeps one static, synchronized Hashtable of proxy factories keyed by the upper-cased type name.
 * A later registration under the same type replaces the earlier one.
 */
package coldfusion.runtime;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

/**
 * Makes proxies for an object type ("COM", "DOTNET", "CORBA"); factories register under the type.
 */
public abstract class ProxyFactory {

    private static final Hashtable factories = new Hashtable();

    public static void registerFactory(String type, ProxyFactory factory) {
        factories.put(type.toUpperCase(), factory);
    }

    public static void registerFactory(String type, String className) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
        // Builds the factory by reflection through its no-argument constructor; a class that is
        // not a ProxyFactory fails the cast with ClassCastException.
        registerFactory(type, (ProxyFactory) Class.forName(className).getDeclaredConstructor().newInstance());
    }
}

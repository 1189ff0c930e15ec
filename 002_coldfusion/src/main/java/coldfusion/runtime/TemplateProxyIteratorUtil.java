/*
 * Walks a component for a for-in loop: with values true it yields the THIS scope's values,
 * otherwise its keys.
 */
package coldfusion.runtime;

import java.util.Iterator;

/**
 * for-in over a component: its THIS keys.
 */
public final class TemplateProxyIteratorUtil {

    private TemplateProxyIteratorUtil() {
    }

    public static Iterator getIteratorForTemplateProxy(TemplateProxy proxy, boolean values) throws Throwable {
        return values ? proxy.values().iterator() : proxy.keySet().iterator();
    }
}

package coldfusion.tagext.validation;

import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.Key;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Checks that a value is an instance of a component type: the component itself, one it extends or an
 * interface it implements, named in full (a.b.Dog) or by its last part (Dog). "component" accepts
 * any component instance.
 */
public class CFCTypeValidator {

    private static final Key IMPLEMENTS = Key.getInstance("IMPLEMENTS");

    public static void validate(String type, Object value, String pagePath, UDFMethod method) {
        if (!(value instanceof TemplateProxy)) {
            throw new CFCTypeValidationException(type);
        }
        if (type.equalsIgnoreCase("component")) {
            return;
        }
        TemplateProxy proxy = (TemplateProxy) value;
        if (!(proxy.getMetadata() instanceof Map) || !isOfType(type, (Map) proxy.getMetadata())) {
            throw new CFCTypeValidationException(type);
        }
    }

    private static boolean isOfType(String type, Map metadata) {
        Object name = metadata.get(Key.NAME);
        if (name instanceof String && nameMatches(type, (String) name)) {
            return true;
        }
        return isAmong(type, metadata.get(Key.EXTENDS)) || isAmong(type, metadata.get(IMPLEMENTS));
    }

    /**
     * Whether the type is among a component's parents as its metadata holds them: the parent's
     * metadata, a map of interface name to metadata, or (before resolution) a list of names.
     */
    private static boolean isAmong(String type, Object parents) {
        if (parents instanceof String) {
            StringTokenizer st = new StringTokenizer((String) parents, ",");
            while (st.hasMoreTokens()) {
                if (nameMatches(type, st.nextToken().trim())) {
                    return true;
                }
            }
        } else if (parents instanceof Map) {
            Map map = (Map) parents;
            if (map.get(Key.NAME) != null) {
                return isOfType(type, map);
            }
            for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                if (entry.getValue() instanceof Map ? isOfType(type, (Map) entry.getValue())
                        : nameMatches(type, String.valueOf(entry.getKey()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Same name; a name without a package matches the last part of the other. */
    private static boolean nameMatches(String type, String name) {
        if (name.equalsIgnoreCase(type)) {
            return true;
        }
        return (type.indexOf('.') == -1 || name.indexOf('.') == -1)
                && name.substring(name.lastIndexOf('.') + 1).equalsIgnoreCase(type.substring(type.lastIndexOf('.') + 1));
    }
}

package coldfusion.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The names of a component's implements/extends list, by kind.
 */
public class ImplementationUtil {

    /**
     * Splits a comma-separated list into kind to names; a name written kind:name
     * (java:..., cfc:...) goes under its kind, others under "cfc".
     */
    public static Map<String, List<String>> extractOtherImplementations(String value, boolean trim) {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        StringTokenizer names = new StringTokenizer(value, ",");
        while (names.hasMoreTokens()) {
            String name = names.nextToken();
            if (trim)
                name = name.trim();
            String kind = "cfc";
            int colon = name.indexOf(':');
            if (colon > 0) {
                kind = name.substring(0, colon).toLowerCase();
                name = name.substring(colon + 1);
            }
            List<String> list = result.get(kind);
            if (list == null) {
                list = new ArrayList<String>();
                result.put(kind, list);
            }
            list.add(name);
        }
        return result;
    }
}

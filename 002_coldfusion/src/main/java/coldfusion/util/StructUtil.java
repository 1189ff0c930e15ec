package coldfusion.util;

import coldfusion.runtime.Struct;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Struct lookups shared by services.
 */
public interface StructUtil {

    /** The first struct of the list whose key holds the value (compared without case), or null. */
    default Struct getStructFromList(List list, String key, String value) {
        if (list == null) {
            return null;
        }
        for (Iterator i = list.iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof Map && value != null && value.equalsIgnoreCase(String.valueOf(((Map) o).get(key)))) {
                if (o instanceof Struct) {
                    return (Struct) o;
                }
                Struct s = new Struct();
                s.putAll((Map) o);
                return s;
            }
        }
        return null;
    }
}

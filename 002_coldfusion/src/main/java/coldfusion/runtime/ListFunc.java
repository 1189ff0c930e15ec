package coldfusion.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * CFML list helpers.
 */
public final class ListFunc {

    private ListFunc() {
    }

    /** The elements of a delimited list (empty elements skipped). */
    public static List getList(String list, String delimiters) {
        List result = new ArrayList();
        StringTokenizer st = new StringTokenizer(list, delimiters);
        while (st.hasMoreTokens()) {
            result.add(st.nextToken());
        }
        return result;
    }
}

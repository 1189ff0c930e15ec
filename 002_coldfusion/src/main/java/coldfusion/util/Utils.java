package coldfusion.util;

import coldfusion.runtime.NeoPageContext;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * String, path and number helpers of the runtime.
 */
public class Utils {

    /** True when the string may be read as a boolean, a number or a date (so comparisons try numbers first). */
    public static boolean isBooleanOrNumericOrDateCandidate(String s) {
        if (s == null) {
            return false;
        }
        s = s.trim();
        if (s.length() == 0) {
            return false;
        }
        char c = s.charAt(0);
        if ((c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+' || c == '{') {
            return true;
        }
        return s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("no")
                || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false");
    }

    public static Integer parseInteger(Object o) {
        if (o instanceof Integer) {
            return (Integer) o;
        }
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            return d == (int) d ? Integer.valueOf((int) d) : null;
        }
        if (o instanceof String) {
            try {
                return Integer.valueOf(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** The directory part of a path, with its trailing separator. */
    public static String getDirectoryFromPath(String path) {
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return i == -1 ? "" : path.substring(0, i + 1);
    }

    public static File getCanonicalFile(String path) throws IOException {
        return new File(path).getCanonicalFile();
    }

    public static String getCanonicalPath(String path) throws IOException {
        return new File(path).getCanonicalPath();
    }

    /** getCanonicalPath without the checked exception: the absolute path when the canonical one cannot be had. */
    public static String _getCanonicalPath(String path) {
        try {
            return getCanonicalPath(path);
        } catch (IOException e) {
            return new File(path).getAbsolutePath();
        }
    }

    public static String substitute(String s, String from, String to) {
        return s.replace(from, to);
    }

    /** Path of the page the request is running. */
    public static String getBaseTemplatePath(PageContext pageContext) {
        NeoPageContext pc = (NeoPageContext) pageContext;
        if (pc.getFusionContext() != null && pc.getFusionContext().getPagePath() != null) {
            return pc.getFusionContext().getPagePath();
        }
        return pc.page.getPagePath();
    }

    /**
     * CFML ExpandPath: a path starting with / or \\ through the mappings and the web root,
     * any other relative to the folder of the page the request is running.
     */
    public static String expandPath(String path, NeoPageContext pageContext) {
        if (path.startsWith("/") || path.startsWith("\\")) {
            String real = pageContext.getFusionContext().getRealPath(path);
            return real == null ? path : _getCanonicalPath(real);
        }
        return _getCanonicalPath(getDirectoryFromPath(getBaseTemplatePath(pageContext)) + path);
    }

    /**
     * Parses a struct literal of options: "{min=1, max=10}" or "min:1,pattern='a,b'".
     * Values may be quoted with ' or ". Keys match regardless of case.
     */
    public static Map parseStructString(String s) throws Exception {
        Map result = new CaseInsensitiveMap();
        s = s.trim();
        if (s.startsWith("{")) {
            if (!s.endsWith("}")) {
                throw new IllegalArgumentException(s);
            }
            s = s.substring(1, s.length() - 1);
        }
        int i = 0;
        int n = s.length();
        while (i < n) {
            int sep = i;
            while (sep < n && s.charAt(sep) != '=' && s.charAt(sep) != ':') sep++;
            if (sep == n) {
                if (s.substring(i).trim().length() == 0) break;
                throw new IllegalArgumentException(s);
            }
            String key = s.substring(i, sep).trim();
            if (key.length() == 0) {
                throw new IllegalArgumentException(s);
            }
            int j = sep + 1;
            while (j < n && Character.isWhitespace(s.charAt(j))) j++;
            String value;
            if (j < n && (s.charAt(j) == '\'' || s.charAt(j) == '"')) {
                char q = s.charAt(j);
                int end = s.indexOf(q, j + 1);
                if (end == -1) {
                    throw new IllegalArgumentException(s);
                }
                value = s.substring(j + 1, end);
                j = end + 1;
                while (j < n && s.charAt(j) != ',') j++;
            } else {
                int end = s.indexOf(',', j);
                if (end == -1) end = n;
                value = s.substring(j, end).trim();
                j = end;
            }
            result.put(key, value);
            i = j + 1;
        }
        return result;
    }

    public static File getCanonicalFile(File file) throws IOException {
        return file.getCanonicalFile();
    }

    /** The most memory the JVM may use for its heap, in megabytes. */
    public static long getMaxHeapSize() {
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    public static String join(String delimiter, java.util.Collection items) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object o : items) {
            if (!first) {
                sb.append(delimiter);
            }
            first = false;
            sb.append(o);
        }
        return sb.toString();
    }

    /** Backslashes turned into forward slashes. */
    public static String normalizeSeparator(String path) {
        return path == null ? null : path.replace('\\', '/');
    }

    /** A delimited list with repeated items dropped, first occurrences kept in order. */
    public static String removeDuplicates(String list, String delimiter) {
        java.util.LinkedHashSet items = new java.util.LinkedHashSet();
        for (java.util.StringTokenizer t = new java.util.StringTokenizer(list, delimiter); t.hasMoreTokens();) {
            items.add(t.nextToken().trim());
        }
        return join(delimiter, items);
    }
}

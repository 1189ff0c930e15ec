package coldfusion.monitor.util;

public class CommonUtil {

    /**
     * True when the name is the null keyword, which names no variable.
     */
    public static boolean checkNullKey(String key) {
        return key != null && key.equalsIgnoreCase("null");
    }
}

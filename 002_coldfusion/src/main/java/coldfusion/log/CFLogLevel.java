package coldfusion.log;

/**
 * Log levels handed to other components.
 */
public class CFLogLevel {

    /** Felix's own level: 1 = errors only. */
    public static String getFelixLogLevel() {
        return "1";
    }
}

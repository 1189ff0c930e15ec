package coldfusion.security;

/**
 * Input checks for settings taken from an administrator.
 */
public class ESAPIUtils {

    /** The input, checked against the rule's length limit; an input over the limit is refused. */
    public static String getValidateInput(String input, String rule, int maxLength) {
        if (input != null && input.length() > maxLength) {
            throw new IllegalArgumentException(rule);
        }
        return input;
    }
}

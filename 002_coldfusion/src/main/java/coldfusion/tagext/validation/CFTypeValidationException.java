package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

/**
 * A value that fails a type or rule check. Callers report getMessage() + getDetail().
 */
public class CFTypeValidationException extends ApplicationException {

    /** The type or rule that failed, as named in the code ("numeric", "regex", ...). */
    public String type;
    public Object value;
    /** Which bound was missed, when the value is of the type but out of its range. */
    public String reason;

    public CFTypeValidationException() {
    }

    public CFTypeValidationException(String type, Object value) {
        this.type = type;
        this.value = value;
    }

    public CFTypeValidationException(String type, Object value, String reason) {
        this(type, value);
        this.reason = reason;
    }

    public String getMessage() {
        String key = reason != null ? "CFTypeValidationException.range"
                : "regex".equals(type) ? "CFTypeValidationException.regex" : "CFTypeValidationException";
        return RB.getString(CFTypeValidationException.class, key, value, type);
    }

    public String getDetail() {
        return reason == null ? "" : RB.getString(CFTypeValidationException.class, "CFTypeValidationException.allowed", reason);
    }
}

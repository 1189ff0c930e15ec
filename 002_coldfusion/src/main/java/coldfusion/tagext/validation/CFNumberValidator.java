/*
 * Checks that a value is a number for CFML validation. validate converts the value with toNumber,
 * asks isOfType whether it fits the type (subclasses narrow this), then applies the optional
 * bounds. A failure throws CFTypeValidationException carrying getTypeName(); a missed bound adds a
 * reason such as ">= 5".
 */
package coldfusion.tagext.validation;

/**
 * A number, optionally within a lower and an upper bound (inclusive unless marked exclusive).
 */
public class CFNumberValidator implements CFTypeValidator {

    /**
     * Each bound applies only when its has flag is set; the setters set the flag together with the
     * value.
     */
    private boolean hasLower;
    private boolean lowerExclusive;
    private double lower;
    private boolean hasUpper;
    private boolean upperExclusive;
    private double upper;

    public CFNumberValidator() {
    }

    public void setLowerBound(boolean exclusive, double bound) {
        hasLower = true;
        lowerExclusive = exclusive;
        lower = bound;
    }

    public void setUpperBound(boolean exclusive, double bound) {
        hasUpper = true;
        upperExclusive = exclusive;
        upper = bound;
    }

    public void validate(Object value) {
        Double d = toNumber(value);
        if (d == null || !isOfType(d.doubleValue())) {
            throw new CFTypeValidationException(getTypeName(), value);
        }
        double n = d.doubleValue();
        // Example: an exclusive lower bound of 0 rejects a value of 0, because 0 <= 0, and the
        // reason is "> 0"; an inclusive bound of 0 accepts it.
        if (hasLower && (lowerExclusive ? n <= lower : n < lower)) {
            throw new CFTypeValidationException(getTypeName(), value, (lowerExclusive ? "> " : ">= ") + format(lower));
        }
        if (hasUpper && (upperExclusive ? n >= upper : n > upper)) {
            throw new CFTypeValidationException(getTypeName(), value, (upperExclusive ? "< " : "<= ") + format(upper));
        }
    }

    protected String getTypeName() {
        return "numeric";
    }

    protected boolean isOfType(double value) {
        return true;
    }

    private static String format(double d) {
        // Whole values print without a fraction: 5.0 gives "5" and 2.5 gives "2.5". The 1e15 limit
        // sends larger magnitudes to Double.toString instead of a long conversion.
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
    }

    /**
     * The value as a number: a Number, or a string of a decimal number (surrounding blanks allowed);
     * null for anything else.
     */
    static Double toNumber(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // NaN and infinite Numbers count as not numeric.
            return Double.isNaN(d) || Double.isInfinite(d) ? null : Double.valueOf(d);
        }
        if (!(value instanceof String)) {
            return null;
        }
        String s = ((String) value).trim();
        if (s.length() == 0) {
            return null;
        }
        // This character filter rejects strings that Double.valueOf would accept, such as "NaN",
        // "Infinity", "1d" or hex forms. "1e3" passes and gives 1000.0, while "1-2" passes the
        // filter but fails parsing and returns null.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= '0' && c <= '9' || c == '.' || c == '-' || c == '+' || c == 'e' || c == 'E')) {
                return null;
            }
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

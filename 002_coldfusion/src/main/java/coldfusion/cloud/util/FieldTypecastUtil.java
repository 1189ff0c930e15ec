package coldfusion.cloud.util;

import coldfusion.util.RB;

/**
 * Reads configuration values as the types their fields need.
 */
public enum FieldTypecastUtil {
    INSTANCE;

    /** A value as a String; a value that is no simple value is refused. */
    public String getStringProperty(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value == null ? null : value.toString();
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }

    /** A whole number (a number or its text) as an Integer; anything else is refused naming the field. */
    public Integer getIntegerProperty(Object value, String field) {
        try {
            double d = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(getStringProperty(value).trim());
            if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) {
                return Integer.valueOf((int) d);
            }
        } catch (RuntimeException e) {
            // not a number: refused below
        }
        throw new IllegalArgumentException(RB.getString(FieldTypecastUtil.class, "notAnInteger", field, value));
    }
}

/*
 * Provides the validators for CFML type and rule names. Shared instances sit in public static
 * fields, and fieldNames maps each lower-case name to a field name. getExtendedValidator reads a
 * field reflectively, and regex names get a new RegexValidator. TypeValidator dispatches on its
 * type string to instanceof tests or to the credit card and date helpers. RegexValidator requires
 * a Perl 5 pattern to match the entire string form of a simple value.
 */
package coldfusion.tagext.validation;

import coldfusion.runtime.ExpressionException;
import coldfusion.sql.QueryTable;
import coldfusion.util.RB;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * The validators of CFML types and validation rules. Compiled functions read the static fields by the
 * name getValidatorString gives; component properties get theirs through getExtendedValidator.
 */
public class CFTypeValidatorFactory {

    /**
     * These instances are shared. NUMERIC, INTEGER and STRING have bound setters, so bounds set on
     * these fields would apply to every caller; bounded checks need new instances.
     */
    public static final CFTypeValidator ANY = new TypeValidator("any");
    public static final CFTypeValidator ARRAY = new TypeValidator("array");
    public static final CFTypeValidator BINARY = new TypeValidator("binary");
    public static final CFTypeValidator BOOLEAN = new TypeValidator("boolean");
    public static final CFTypeValidator DATE = new TypeValidator("date");
    public static final CFTypeValidator NUMERIC = new CFNumberValidator();
    public static final CFTypeValidator INTEGER = new CFIntegerValidator();
    public static final CFTypeValidator QUERY = new TypeValidator("query");
    public static final CFTypeValidator STRING = new CFStringValidator();
    public static final CFTypeValidator STRUCT = new TypeValidator("struct");
    public static final CFTypeValidator XML = new TypeValidator("xml");
    /**
     * These patterns compile during class initialization, so a malformed one would raise
     * InvalidRegexPatternException when the class loads.
     */
    public static final CFTypeValidator UUID = new RegexValidator("uuid", "[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{16}");
    public static final CFTypeValidator GUID = new RegexValidator("guid", "[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");
    public static final CFTypeValidator EMAIL = new RegexValidator("email", "[A-Za-z0-9_.%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    public static final CFTypeValidator URL = new RegexValidator("url", "(https?|ftp|file)://[^\\s/?#]+[^\\s]*|(mailto|news):[^\\s]+");
    public static final CFTypeValidator TELEPHONE = new RegexValidator("telephone", "(\\+?1[ .-]?)?(\\([2-9][0-9]{2}\\)|[2-9][0-9]{2})[ .-]?[0-9]{3}[ .-]?[0-9]{4}");
    public static final CFTypeValidator ZIPCODE = new RegexValidator("zipcode", "[0-9]{5}([ -]?[0-9]{4})?");
    public static final CFTypeValidator SSN = new RegexValidator("ssn", "[0-9]{3}[ -]?[0-9]{2}[ -]?[0-9]{4}");
    public static final CFTypeValidator CREDITCARD = new TypeValidator("creditcard");
    public static final CFTypeValidator USDATE = new TypeValidator("usdate");
    public static final CFTypeValidator EURODATE = new TypeValidator("eurodate");
    public static final CFTypeValidator TIME = new TypeValidator("time");

    /** CFML type or rule name (lower case) → name of the static field holding its validator. */
    private static final Hashtable fieldNames = new Hashtable();

    static {
        // Several names share a validator: float uses NUMERIC and social_security_number uses SSN.
        // All keys are lower case, to match the lower-cased lookups.
        String[][] names = { { "any", "ANY" }, { "array", "ARRAY" }, { "binary", "BINARY" },
                { "boolean", "BOOLEAN" }, { "date", "DATE" }, { "numeric", "NUMERIC" },
                { "float", "NUMERIC" }, { "integer", "INTEGER" }, { "query", "QUERY" },
                { "string", "STRING" }, { "struct", "STRUCT" }, { "xml", "XML" }, { "uuid", "UUID" },
                { "guid", "GUID" }, { "email", "EMAIL" }, { "url", "URL" }, { "telephone", "TELEPHONE" },
                { "zipcode", "ZIPCODE" }, { "ssn", "SSN" }, { "social_security_number", "SSN" },
                { "creditcard", "CREDITCARD" }, { "usdate", "USDATE" }, { "eurodate", "EURODATE" },
                { "time", "TIME" } };
        for (int i = 0; i < names.length; i++) {
            fieldNames.put(names[i][0], names[i][1]);
        }
    }

    /**
     * Name of the static field that validates the type; null when the type has none here (a
     * component name).
     */
    public static String getValidatorString(String type) {
        // Locale.ENGLISH keeps lower-casing independent of the default locale, so "INTEGER" always
        // becomes "integer".
        return type == null ? null : (String) fieldNames.get(type.toLowerCase(Locale.ENGLISH));
    }

    /**
     * The validator of a type or rule name; null for null and for names that are no type or rule.
     * "regex" gives a validator without a pattern: the pattern comes through getRegExValidator.
     */
    public static Object getExtendedValidator(String type) {
        if (type == null) {
            return null;
        }
        String lower = type.toLowerCase(Locale.ENGLISH);
        // Both regex names return a new validator with a null pattern, which accepts any simple
        // value.
        if (lower.equals("regex") || lower.equals("regular_expression")) {
            return new RegexValidator("regex", null);
        }
        String field = (String) fieldNames.get(lower);
        if (field == null) {
            return null;
        }
        try {
            // getField needs the field to be public, which every entry's target is. An exception
            // here means a fieldNames entry names no such field.
            return CFTypeValidatorFactory.class.getField(field).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(field);
        }
    }

    /**
     * A validator that accepts a simple value the whole of which matches the Perl 5 pattern.
     */
    public static Object getRegExValidator(String pattern) {
        return new RegexValidator("regex", pattern);
    }

    /** The string form of a simple value; null for complex values (structs, arrays, objects). */
    static String simpleValue(Object value) {
        // Dates and characters count as simple values. Complex values such as maps, lists, byte
        // arrays and other objects return null, which makes string-based checks fail.
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Date) {
            return value.toString();
        }
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        return null;
    }

    static class TypeValidator implements CFTypeValidator {
        private final String type;

        TypeValidator(String type) {
            this.type = type;
        }

        public void validate(Object value) {
            if (!isValid(value)) {
                throw new CFTypeValidationException(type, value);
            }
        }

        private boolean isValid(Object value) {
            // Compares the exact lower-case names passed by the constructors; any other type
            // string is rejected.
            if (type.equals("any")) {
                return true;
            } else if (type.equals("array")) {
                // Covers Lists and object arrays but not primitive arrays.
                return value instanceof List || value instanceof Object[];
            } else if (type.equals("binary")) {
                return value instanceof byte[];
            } else if (type.equals("boolean")) {
                return isBoolean(value);
            } else if (type.equals("query")) {
                return value instanceof QueryTable;
            } else if (type.equals("struct")) {
                return value instanceof Map;
            } else if (type.equals("xml")) {
                return value instanceof org.w3c.dom.Node;
            } else if (type.equals("creditcard")) {
                // A non-simple value gives null here, and isCreditCard returns false for null.
                return isCreditCard(simpleValue(value));
            } else if (type.equals("date")) {
                // Date objects pass directly; any other value must parse as text with one of
                // DATE_PATTERNS.
                return value instanceof Date || parseDate(simpleValue(value), DATE_PATTERNS);
            } else if (type.equals("usdate")) {
                return parseDate(simpleValue(value), US_DATE_PATTERNS);
            } else if (type.equals("eurodate")) {
                return parseDate(simpleValue(value), EURO_DATE_PATTERNS);
            } else if (type.equals("time")) {
                return value instanceof Date || parseDate(simpleValue(value), TIME_PATTERNS);
            }
            return false;
        }
    }

    static class RegexValidator implements CFTypeValidator {
        private final String type;
        private final Pattern pattern;

        RegexValidator(String type, String regex) {
            this.type = type;
            // A null pattern leaves only the simple-value check in validate.
            if (regex == null) {
                pattern = null;
            } else {
                try {
                    pattern = new Perl5Compiler().compile(regex);
                } catch (MalformedPatternException e) {
                    throw new InvalidRegexPatternException(regex, e.getMessage());
                }
            }
        }

        public void validate(Object value) {
            String s = simpleValue(value);
            // matches requires the whole string to fit the pattern, so a valid address followed by
            // extra text is rejected.
            if (s == null || pattern != null && !new Perl5Matcher().matches(s, pattern)) {
                throw new CFTypeValidationException(type, value);
            }
        }
    }

    private static boolean isBoolean(Object value) {
        // Any number, or numeric string such as "0" or "1.5", counts as boolean.
        if (value instanceof Boolean || CFNumberValidator.toNumber(value) != null) {
            return true;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            return s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("true")
                    || s.equalsIgnoreCase("false");
        }
        return false;
    }

    /** 13 to 19 digits (blanks and dashes allowed between) that pass the Luhn check. */
    private static boolean isCreditCard(String s) {
        if (s == null) {
            return false;
        }
        // Keeps only digits; spaces and dashes are skipped, and any other character rejects the
        // value.
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            } else if (c != ' ' && c != '-') {
                return false;
            }
        }
        int n = digits.length();
        if (n < 13 || n > 19) {
            return false;
        }
        int sum = 0;
        // Luhn: doubles every second digit from the right and subtracts 9 above 9. For
        // 4111111111111111, seven doubled 1s give 14, the doubled 4 gives 8, and the eight
        // undoubled 1s give 8, for a total of 30, which passes.
        for (int i = 0; i < n; i++) {
            int d = digits.charAt(n - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /**
     * Patterns are tried in order. Locale.ENGLISH fixes the month names that MMMM and MMM accept.
     */
    private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd", "{'ts' ''yyyy-MM-dd HH:mm:ss''}", "{'d' ''yyyy-MM-dd''}", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy",
            "MMMM d, yyyy", "MMM d, yyyy", "d MMMM yyyy", "d MMM yyyy" };
    private static final String[] US_DATE_PATTERNS = { "MM/dd/yyyy", "MM-dd-yyyy", "MM.dd.yyyy" };
    private static final String[] EURO_DATE_PATTERNS = { "dd/MM/yyyy", "dd-MM-yyyy", "dd.MM.yyyy" };
    private static final String[] TIME_PATTERNS = { "HH:mm:ss", "HH:mm", "h:mm:ss a", "h:mm a", "{'t' ''HH:mm:ss''}" };

    /** True when one of the patterns reads the whole (trimmed) string as a real date or time. */
    private static boolean parseDate(String s, String[] patterns) {
        if (s == null) {
            return false;
        }
        s = s.trim();
        for (int i = 0; i < patterns.length; i++) {
            // A new format is made each time because SimpleDateFormat is not thread-safe, and
            // these validators are shared static instances.
            SimpleDateFormat format = new SimpleDateFormat(patterns[i], Locale.ENGLISH);
            // Strict parsing rejects impossible fields such as month 13 or minute 75 instead of
            // rolling them over.
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            // The parse position must reach the end of the string, so trailing text fails. For
            // example, "HH:mm" stops at index 5 of "12:30:45", but "HH:mm:ss" already matched that
            // string.
            if (format.parse(s, pos) != null && pos.getIndex() == s.length()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A name that cannot be a CFML variable name.
     */
    public static class InvalidVariableNameException extends ExpressionException {
        public String name;

        public InvalidVariableNameException(String name) {
            this.name = name;
        }

        public String getMessage() {
            return RB.getString(CFTypeValidatorFactory.class, "InvalidVariableNameException", name);
        }
    }

    /**
     * A validation pattern that is no valid regular expression.
     */
    public static class InvalidRegexPatternException extends ExpressionException {
        public String pattern;
        public String reason;

        public InvalidRegexPatternException(String pattern, String reason) {
            this.pattern = pattern;
            this.reason = reason;
        }

        public String getMessage() {
            // The message comes from the resource bundle, filled with the pattern and the
            // compiler's reason.
            return RB.getString(CFTypeValidatorFactory.class, "InvalidRegexPatternException", pattern, reason);
        }
    }
}

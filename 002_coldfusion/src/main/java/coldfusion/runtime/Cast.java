/*
 * Converts between CFML values and Java types. Compiled code either calls a converter that
 * findCastMethod picks ahead of time or falls back to _cast(Object,Class), and both paths end in
 * the same _double, _int, _boolean, _String, _Map and _List routines. Strings become numbers
 * through CFDouble.parseDouble, then the boolean words, then CFDateTimeParser. A failure throws
 * one of the nested conversion exceptions, each of which keeps the value that failed.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Conversions between CFML values: numbers, strings, booleans, structs, arrays and dates.
 */
public final class Cast {

    private Cast() {
    }

    /**
     * Pairs each primitive type with its wrapper; box looks a primitive up here and returns the
     * class unchanged when it is not listed.
     */
    private static final Class[][] BOXES = { { boolean.class, Boolean.class }, { byte.class, Byte.class }, { char.class, Character.class },
            { short.class, Short.class }, { int.class, Integer.class }, { long.class, Long.class }, { float.class, Float.class },
            { double.class, Double.class } };

    /**
     * Allowed primitive widenings, written as from and to names joined by a space; int to long is
     * the entry int long. Pairs that are not listed, such as long to int or anything with boolean,
     * are not assignable.
     */
    private static final java.util.List WIDENING = Arrays.asList("byte short", "byte int", "byte long", "byte float", "byte double",
            "short int", "short long", "short float", "short double", "char int", "char long", "char float", "char double",
            "int long", "int float", "int double", "long float", "long double", "float double");

    private static Class box(Class primitive) {
        for (int i = 0; i < BOXES.length; i++) {
            if (BOXES[i][0] == primitive)
                return BOXES[i][1];
        }
        return primitive;
    }

    /**
     * Null when the class has no public method of that name that takes exactly that parameter
     * type.
     */
    private static java.lang.reflect.Method method(Class cls, String name, Class param) {
        try {
            return cls.getMethod(name, new Class[] { param });
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** True when a primitive of type from converts to type to without loss (identity or widening). */
    public static boolean assignable(Class to, Class from) {
        // For example, assignable(double.class, int.class) builds the key int double, finds it in
        // WIDENING and gives true.
        return to == from || WIDENING.contains(from.getName() + " " + to.getName());
    }

    /**
     * The method that compiled code calls to turn a value of type from into type to:
     * boxing for a primitive into an object type, the conversion of this class otherwise;
     * null when the generic _cast(Object,Class) or a plain JVM conversion does it.
     */
    public static java.lang.reflect.Method findCastMethod(Class to, Class from) {
        if (to == from)
            return null;
        if (from.isPrimitive() && !to.isPrimitive()) {
            // Numbers bound for String go through _String(double), so an int 3 widens to 3.0 and
            // prints as 3; boolean and char fall through to boxing, where a String target finds no
            // method.
            if (to == String.class && from != boolean.class && from != char.class)
                return method(Cast.class, "_String", double.class);
            Class box = box(from);
            // For example, for int to Object, Integer is assignable to Object, so
            // Integer.valueOf(int) is returned.
            return to.isAssignableFrom(box) ? method(box, "valueOf", from) : null;
        }
        if (!from.isPrimitive() && to.isPrimitive()) {
            // Only double, int and boolean targets have direct converters that take Object; other
            // primitive targets give null and are left to _cast.
            if (to == double.class || to == int.class || to == boolean.class)
                return method(Cast.class, "_" + to.getName(), Object.class);
            return null;
        }
        // For object to object, only String, Map and List targets get a converter.
        if (!from.isPrimitive()) {
            if (to == String.class)
                return method(Cast.class, "_String", Object.class);
            if (to == Map.class)
                return method(Cast.class, "_Map", Object.class);
            if (to == List.class)
                return method(Cast.class, "_List", Object.class);
        }
        return null;
    }

    /** A value as the given type (a primitive type gives its box). */
    public static Object _cast(Object value, Class type) {
        // null is never an instance, so it goes on to the conversions below: a null converts to an
        // empty String, but to a numeric type it throws NumberConversionException.
        if (type == Object.class || (value != null && type.isInstance(value)))
            return value;
        if (type == double.class || type == Double.class)
            return Double.valueOf(_double(value));
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(_int(value));
        // long, float, short and byte go through double or int and then a Java narrowing cast, so
        // a fraction is dropped: the string 3.9 converted to long gives 3.
        if (type == long.class || type == Long.class)
            return Long.valueOf((long) _double(value));
        if (type == float.class || type == Float.class)
            return Float.valueOf((float) _double(value));
        if (type == short.class || type == Short.class)
            return Short.valueOf((short) _int(value));
        if (type == byte.class || type == Byte.class)
            return Byte.valueOf((byte) _int(value));
        if (type == boolean.class || type == Boolean.class)
            return Boolean.valueOf(_boolean(value));
        // Only the first character is kept, and an empty string throws
        // StringIndexOutOfBoundsException.
        if (type == char.class || type == Character.class)
            return Character.valueOf(_String(value).charAt(0));
        if (type == String.class)
            return _String(value);
        if (type == Map.class)
            return _Map(value);
        if (type == List.class)
            return _List(value);
        // Null passes for any other reference type, and a non-null value of a type not handled
        // above throws ClassCastException.
        if (value == null)
            return null;
        throw new ClassCastException(value.getClass().getName() + " to " + type.getName());
    }

    public static double _double(Object o) {
        // Booleans count as numbers by default, so true gives 1.0.
        return _double(o, true);
    }

    /** The number a value stands for; allowBoolean also reads yes/no/true/false. */
    public static double _double(Object o, boolean allowBoolean) {
        // With throwOnError true the inner call either returns a Double or throws, so doubleValue
        // is only reached with a value.
        return _double(o, allowBoolean, true).doubleValue();
    }

    /** The number a value stands for, or null when it is none and throwOnError is false. */
    public static Double _double(Object o, boolean allowBoolean, boolean throwOnError) {
        if (o instanceof Double) {
            return (Double) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof Boolean) {
            // When allowBoolean is false, a Boolean or CFBoolean skips the String branch and falls
            // through to the error below.
            if (allowBoolean) return ((Boolean) o).booleanValue() ? 1.0 : 0.0;
        } else if (o instanceof CFBoolean) {
            if (allowBoolean) return ((CFBoolean) o).booleanValue() ? 1.0 : 0.0;
        } else if (o instanceof String) {
            // Strings are parsed here with dates turned off.
            return _double((String) o, allowBoolean, false, throwOnError);
        }
        // null and any other type, such as a Date or a struct, end here.
        if (throwOnError) {
            throw new NumberConversionException(o);
        }
        return null;
    }

    /** The number a string stands for (allowDate: a date as its day number); null when none and throwOnError is false. */
    public static Double _double(String s, boolean allowBoolean, boolean allowDate, boolean throwOnError) {
        String t = s.trim();
        // parseDouble is strict, so 1,000 or $5 are not numbers; the boolean words and then dates
        // are tried next.
        Double d = CFDouble.parseDouble(t, false);
        if (d != null) {
            return d;
        }
        if (allowBoolean) {
            // The words match in any case, so YES gives 1.0.
            if (t.equalsIgnoreCase("yes") || t.equalsIgnoreCase("true")) return 1.0;
            if (t.equalsIgnoreCase("no") || t.equalsIgnoreCase("false")) return 0.0;
        }
        if (allowDate) {
            Date date = CFDateTimeParser.parseDateTime(t);
            if (date != null) {
                // A date becomes the day number that OleDateTime gives for it.
                return OleDateTime.toDayNumber(date);
            }
        }
        if (throwOnError) {
            throw new NumberConversionException(s);
        }
        return null;
    }

    public static int _int(Object o) {
        // Java's cast truncates toward zero, so 2.7 gives 2 and -2.7 gives -2, while values beyond
        // the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
        return (int) _double(o);
    }

    public static int _int(Object o, boolean allowBoolean) {
        return (int) _double(o, allowBoolean);
    }

    public static String _String(Object o) {
        // null prints as the empty string, while the numeric conversions reject it.
        if (o == null) {
            return "";
        }
        if (o instanceof String) {
            return (String) o;
        }
        // Floats and doubles share the whole-number formatting of _String(double), so 3.0f prints
        // as 3.
        if (o instanceof Double || o instanceof Float) {
            return _String(((Number) o).doubleValue());
        }
        // Integer-like numbers print through toString, so a Long keeps all its digits.
        if (o instanceof Number || o instanceof Boolean || o instanceof CFBoolean || o instanceof Character) {
            return o.toString();
        }
        if (o instanceof Date) {
            // A formatter is made for each call, working in the JVM's default time zone; it writes
            // the {ts '...'} form, which CFDateTimeParser reads back.
            return "{ts '" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) o) + "'}";
        }
        if (o instanceof char[]) {
            return new String((char[]) o);
        }
        // char[] is handled just above, so it never reaches this check for arrays; structs, lists
        // and other arrays have no string form.
        if (o instanceof Map || o instanceof List || o.getClass().isArray()) {
            throw new CfJspPage.ComplexObjectException();
        }
        return o.toString();
    }

    /** A number as CFML writes it: whole numbers without a fraction. */
    public static String _String(double d) {
        // The 1e15 limit keeps the value inside the range where long holds it exactly: 2.0 gives
        // 2, 2.5 gives 2.5 and 1e16 gives 1.0E16.
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        return Double.toString(d);
    }

    public static boolean _boolean(Object o) {
        if (o == null) {
            // an absent flag (a datasource's clientinfo settings) is false
            return false;
        }
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue();
        }
        if (o instanceof CFBoolean) {
            return ((CFBoolean) o).booleanValue();
        }
        // Any non-zero number is true, so 0.5 is true and 0 is false.
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        if (o instanceof String) {
            return _boolean((String) o);
        }
        // Dates, structs and any other objects are not booleans.
        throw new BooleanConversionException(o);
    }

    public static boolean _boolean(String s) {
        String t = s.trim();
        // The words are checked before numbers, so 0 gives false and 2 gives true; anything else,
        // the empty string included, throws.
        if (t.equalsIgnoreCase("yes") || t.equalsIgnoreCase("true")) return true;
        if (t.equalsIgnoreCase("no") || t.equalsIgnoreCase("false")) return false;
        Double d = CFDouble.parseDouble(t, false);
        if (d != null) {
            return d.doubleValue() != 0;
        }
        throw new BooleanConversionException(s);
    }

    /** A struct (or scope, or component); ClassCastException for anything else. */
    public static Map _Map(Object o) {
        // A null value passes through as null.
        return (Map) o;
    }

    /** An array: a List as it is, a Java array as a new list. */
    public static List _List(Object o) {
        // A null gives null, and an existing List is returned as the same object, so changes to
        // the result reach it. An Object[] is copied into a new ArrayList, so changes do not reach
        // the array. A primitive array such as int[] is not an Object[] and throws.
        if (o == null || o instanceof List) {
            return (List) o;
        }
        if (o instanceof Object[]) {
            return new ArrayList(Arrays.asList((Object[]) o));
        }
        throw new ClassCastException(o.getClass().getName());
    }

    /** The date a string stands for; null when none and throwOnError is false. */
    public static Date _Date(String s, boolean throwOnError) {
        Date d = CFDateTimeParser.parseDateTime(s);
        if (d == null && throwOnError) {
            // Reached only when no format matched and the caller asked for an error.
            throw new DateConversionException(s);
        }
        return d;
    }

    /**
     * Keeps the value that failed to convert in a public field.
     */
    public static class NumberConversionException extends ExpressionException {
        public Object value;

        NumberConversionException(Object value) {
            this.value = value;
        }
    }

    public static class BooleanConversionException extends ExpressionException {
        public Object value;

        BooleanConversionException(Object value) {
            this.value = value;
        }
    }

    public static class DateConversionException extends ExpressionException {
        public Object value;

        DateConversionException(Object value) {
            this.value = value;
        }
    }
}

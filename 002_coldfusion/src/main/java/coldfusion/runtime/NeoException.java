package coldfusion.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the server's CFML errors (unchecked).
 */
public class NeoException extends RuntimeException {

    public NeoException() {
    }

    public NeoException(Throwable cause) {
        super(cause);
    }

    // Messages: the RB.properties of the exception's package, key "<class>.<name>" (nested classes as Outer.Inner);
    // {field} in the text is replaced by the value of the public field of that name.
    protected Locale locale = Locale.getDefault();

    /** The exception under wrappers that only carry another one. */
    public static Throwable unwrap(Throwable t) {
        while (true) {
            Throwable next = null;
            if (t instanceof InvocationTargetException) {
                next = ((InvocationTargetException) t).getTargetException();
            } else if (t instanceof coldfusion.util.RuntimeWrapper) {
                next = ((coldfusion.util.RuntimeWrapper) t).getRootCause();
            }
            if (next == null) {
                return t;
            }
            t = next;
        }
    }

    /**
     * The error kinds a catch type names, each with the class of the code's exceptions that stand
     * for it; an exception is of the first kind whose class it is an instance of.
     */
    private static final Object[][] KINDS = {
            {"MissingInclude", RuntimeServiceImpl.FileNotFoundException.class},
            {"Template", coldfusion.compiler.ParseException.class},
            {"Database", DatabaseException.class},
            {"Expression", ExpressionException.class},
            {"Application", ApplicationException.class}};

    public static String kindOf(Throwable t) {
        for (int i = 0; i < KINDS.length; i++) {
            if (((Class) KINDS[i][1]).isInstance(t)) {
                return (String) KINDS[i][0];
            }
        }
        return null;
    }

    /** The error's type, which a catch type names: its kind; null when it is of none. */
    public String getType() {
        return kindOf(this);
    }

    /** The error's detail; empty when none was given. */
    public String getDetail() {
        return "";
    }

    /** The error's code; empty when none was given. */
    public String getErrorCode() {
        return "";
    }

    /**
     * Index of the first catch type that the exception matches: "any", the exception's type (its
     * kind, or the type it was thrown with), or the name of its class or a superclass, case ignored; -1 if none.
     */
    public static int findThrowableTarget(Throwable t, String[] types) {
        t = unwrap(t);
        String kind = t instanceof NeoException ? ((NeoException) t).getType() : kindOf(t);
        for (int i = 0; i < types.length; i++) {
            String type = types[i];
            if ("any".equalsIgnoreCase(type) || type.equalsIgnoreCase(kind)) {
                return i;
            }
            for (Class c = t.getClass(); c != null; c = c.getSuperclass()) {
                if (c.getName().equalsIgnoreCase(type) || c.getSimpleName().equalsIgnoreCase(type)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The bundle's message; without one, the message of the exception this one carries. */
    public String getMessage() {
        String message = getString(this, "message", locale);
        if (getCause() != null && message.equals(messageKey(getClass(), "message"))) {
            return getCause().toString();
        }
        return message;
    }

    private static String messageKey(Class c, String name) {
        return c.getName().substring(c.getName().lastIndexOf('.') + 1).replace('$', '.') + "." + name;
    }

    public static String getString(Object owner, String name, Locale locale) {
        Class c = owner.getClass();
        String text;
        try {
            String pkg = c.getPackage() == null ? "" : c.getPackage().getName() + ".";
            text = ResourceBundle.getBundle(pkg + "RB", Locale.ROOT, c.getClassLoader()).getString(messageKey(c, name));
        } catch (MissingResourceException e) {
            text = messageKey(c, name);
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int open = text.indexOf('{', i);
            int close = open == -1 ? -1 : text.indexOf('}', open);
            if (open == -1 || close == -1) {
                sb.append(text.substring(i));
                break;
            }
            sb.append(text, i, open);
            String field = text.substring(open + 1, close);
            sb.append(fieldValue(owner, field, text.substring(open, close + 1)));
            i = close + 1;
        }
        return sb.toString();
    }

    private static String fieldValue(Object owner, String field, String asWritten) {
        try {
            Field f = owner.getClass().getField(field);
            if (Modifier.isStatic(f.getModifiers())) {
                return asWritten;
            }
            Object v = f.get(owner);
            return v instanceof Object[] ? Arrays.toString((Object[]) v) : String.valueOf(v);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return asWritten;
        }
    }
}

package coldfusion.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message lookup. The messages of a package live in its RB.properties
 * (coldfusion/server/RB.properties for coldfusion.server.*); a key is
 * formatted with java.text.MessageFormat. A missing key gives the key itself.
 */
public class RB {

    public static String getString(Object owner, String key, Object... args) {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        String pkg = c.getPackage() == null ? "" : c.getPackage().getName() + ".";
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(pkg + "RB", java.util.Locale.ROOT, c.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return MessageFormat.format(pattern, args);
    }
}

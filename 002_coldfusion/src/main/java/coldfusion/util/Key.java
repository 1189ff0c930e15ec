/*
 * Keeps one shared map from exact spelling to Key, so repeated getInstance calls with the same
 * string return the same object. Spellings that differ only in case get separate instances that
 * still compare equal. The constants below are interned when the class loads.
 */
package coldfusion.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A variable or attribute name compared without regard to case.
 * Instances are interned per spelling; two keys are equal when their names
 * are equal ignoring case. toString() gives the name as first spelled.
 */
public final class Key {

    /**
     * This must be declared before the constants. Static initializers run in source order, so
     * getInstance would otherwise find this map still null. Entries are never removed, so each
     * distinct spelling stays for the life of the class.
     */
    private static final ConcurrentHashMap<String, Key> keys = new ConcurrentHashMap<String, Key>();

    public static final Key NAME = getInstance("NAME");
    public static final Key PATH = getInstance("PATH");
    public static final Key TYPE = getInstance("TYPE");
    public static final Key FULLNAME = getInstance("FULLNAME");
    public static final Key EXTENDS = getInstance("EXTENDS");
    public static final Key PERSISTENT = getInstance("PERSISTENT");
    public static final Key EMBEDDED = getInstance("EMBEDDED");
    public static final Key NEWLY_COMPILED = getInstance("NEWLYCOMPILED");
    public static final Key PROPERTIES = getInstance("PROPERTIES");
    public static final Key ACCESSORS = getInstance("ACCESSORS");
    public static final Key SETTER = getInstance("SETTER");
    public static final Key GETTER = getInstance("GETTER");
    public static final Key FUNCTIONS = getInstance("FUNCTIONS");
    public static final Key SUPER = getInstance("SUPER");
    public static final Key REST_PATH = getInstance("RESTPATH");
    public static final Key PRODUCES = getInstance("PRODUCES");
    public static final Key HTTP_METHOD = getInstance("HTTPMETHOD");
    public static final Key THIS = getInstance("THIS");
    public static final Key ARGUMENTS = getInstance("ARGUMENTS");

    private final String name;
    private final String upper;

    private Key(String name) {
        this.name = name;
        this.upper = name.toUpperCase();
    }

    /**
     * The lookup reads without locking. On a miss, putIfAbsent settles any race, so two threads
     * asking for the same spelling both get whichever Key was stored first.
     */
    public static Key getInstance(String name) {
        Key key = keys.get(name);
        if (key == null) {
            key = new Key(name);
            Key old = keys.putIfAbsent(name, key);
            if (old != null) {
                key = old;
            }
        }
        return key;
    }

    public boolean equals(Object o) {
        return o == this || (o instanceof Key && upper.equals(((Key) o).upper));
    }

    /**
     * Hashing the same upper-cased form that equals compares keeps hashCode consistent with
     * equals. Mixed-case spellings therefore land in the same bucket of a hash-based collection.
     */
    public int hashCode() {
        return upper.hashCode();
    }

    public String toString() {
        return name;
    }
}

/*
 * Wraps any Java object so CFML code can call its methods and read it as a struct. invoke and the
 * Map side all scan getMethods of the object's class, matching names regardless of case. get and
 * containsKey find one getter through getter, and value runs it. entrySet calls every getter
 * afresh each time, so the map always shows the object's current state and never caches it.
 */
package coldfusion.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls a public Java method of an object by name (ignoring case) and number of arguments.
 * As a Map it is a read-only struct of the object's getters: getStatuscode() is the key
 * Statuscode, isText() the key Text; keys are found ignoring case.
 */
public class StructBean extends java.util.AbstractMap<String, Object> {

    private final Object bean;

    public StructBean(Object bean) {
        this.bean = bean;
    }

    /**
     * Only public instance methods with exactly the given argument count are tried.
     */
    public Object invoke(String methodName, Object[] args) throws Throwable {
        if (bean == null) {
            throw new UninitializedValueException();
        }
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().equalsIgnoreCase(methodName) && m.getParameterCount() == args.length
                    && !Modifier.isStatic(m.getModifiers())) {
                try {
                    // An IllegalArgumentException from invoke means the arguments do not fit this
                    // overload, so the next candidate is tried; an exception from the method
                    // itself is rethrown unwrapped. When nothing fits, NoSuchMethodException is
                    // thrown.
                    return m.invoke(bean, args);
                } catch (IllegalArgumentException e) {
                    continue;
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    /**
     * Key statuscode matches getStatusCode or isStatusCode; the is form counts only with a
     * primitive boolean result. Methods declared by Object are skipped, so class is no key.
     */
    private Method getter(Object key) {
        if (bean == null || key == null) {
            return null;
        }
        String name = key.toString();
        for (Method m : bean.getClass().getMethods()) {
            if (m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class
                    && (m.getName().equalsIgnoreCase("get" + name) || m.getName().equalsIgnoreCase("is" + name) && m.getReturnType() == boolean.class)) {
                return m;
            }
        }
        return null;
    }

    /**
     * A RuntimeException thrown by the getter is passed on as it is; any other failure is wrapped
     * in an IllegalStateException.
     */
    private Object value(Method m) {
        try {
            return m.invoke(bean);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
        }
    }

    public Object get(Object key) {
        Method m = getter(key);
        return m == null ? null : value(m);
    }

    public boolean containsKey(Object key) {
        return getter(key) != null;
    }

    public java.util.Set<Entry<String, Object>> entrySet() {
        java.util.Set<Entry<String, Object>> entries = new java.util.LinkedHashSet<Entry<String, Object>>();
        if (bean == null) {
            return entries;
        }
        for (Method m : bean.getClass().getMethods()) {
            String n = m.getName();
            // prefix is 3 for get, 2 for is with a boolean result, else 0, meaning the method is
            // no getter.
            int prefix = n.startsWith("get") ? 3 : n.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0;
            // The length check skips methods named just get or is, which would give an empty key.
            if (prefix > 0 && n.length() > prefix && m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class) {
                entries.add(new SimpleImmutableEntry<String, Object>(n.substring(prefix), value(m)));
            }
        }
        return entries;
    }
}

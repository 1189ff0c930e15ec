package coldfusion.runtime;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Defines the classes of one template (its page class and function classes) and
 * knows the template's path. Every page class is defined by one of these.
 * A template is translated again when its file changed.
 */
public class TemplateClassLoader extends ClassLoader {

    /** Turns the template at a path into class files: class name to bytes, the page class first. */
    public interface Translator {
        LinkedHashMap<String, byte[]> translate(String pagePath) throws Exception;
    }

    private static Translator translator;
    private static final Map<String, Object[]> pages = new HashMap<String, Object[]>();

    private final String pagePath;
    private final Map<String, byte[]> classes;

    TemplateClassLoader(ClassLoader parent, String pagePath, Map<String, byte[]> classes) {
        super(parent);
        this.pagePath = pagePath;
        this.classes = classes;
    }

    public static void setTranslator(Translator t) {
        translator = t;
    }

    public String getPagePath() {
        return pagePath;
    }

    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class c = findLoadedClass(name);
            if (c == null && classes.containsKey(name)) {
                byte[] bytes = classes.get(name);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (c == null) {
                return super.loadClass(name, resolve);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /** A new instance of the template's page, bound to the given VARIABLES scope when there is one. */
    public static CfJspPage newInstance(ServletContext servletContext, String pagePath, VariableScope variableScope) throws Exception {
        Class pageClass = getPageClass(pagePath);
        CfJspPage page = (CfJspPage) pageClass.getDeclaredConstructor().newInstance();
        if (variableScope != null) {
            page.bindPageVariables(variableScope, null);
        }
        return page;
    }

    private static synchronized Class getPageClass(String pagePath) throws Exception {
        long modified = getLastModifiedTime(pagePath);
        Object[] entry = pages.get(pagePath);
        if (entry != null && ((Long) entry[1]).longValue() == modified) {
            return (Class) entry[0];
        }
        if (translator == null) {
            throw new CfJspPage.NoSuchTemplateException(pagePath);
        }
        LinkedHashMap<String, byte[]> classes = translator.translate(pagePath);
        String pageClassName = classes.keySet().iterator().next();
        TemplateClassLoader loader = new TemplateClassLoader(TemplateClassLoader.class.getClassLoader(), pagePath, classes);
        Class pageClass = loader.loadClass(pageClassName);
        pages.put(pagePath, new Object[]{pageClass, Long.valueOf(modified)});
        return pageClass;
    }

    /** When the template's file last changed (0 when it does not exist). */
    public static long getLastModifiedTime(String pagePath) {
        return coldfusion.vfs.VFSFileFactory.getFileObject(pagePath).lastModified();
    }

    private static int cacheSize;
    private static boolean saveClasses;

    /** How many templates the server keeps loaded (the template cache size setting). */
    public static void setCacheSize(int size) {
        cacheSize = size;
    }

    public static void setSaveClasses(boolean save) {
        saveClasses = save;
    }

    public static synchronized void clearClassCache() {
        pages.clear();
    }

    public static synchronized void removeClassCache(String pagePath) {
        pages.remove(pagePath);
    }

    /**
     * The page class of the template at a path, or null when there is no such template.
     * A template that cannot be translated is reported as an IOException.
     */
    public static Class findClass(ServletContext servletContext, String pagePath) throws java.io.IOException {
        if (!new File(pagePath).isFile()) {
            return null;
        }
        try {
            return getPageClass(pagePath);
        } catch (Exception e) {
            throw new java.io.IOException(e.toString(), e);
        }
    }
}

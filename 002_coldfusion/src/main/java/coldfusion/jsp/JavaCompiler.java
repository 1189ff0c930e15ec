package coldfusion.jsp;

import java.io.File;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * The class path handed to Java compilation.
 */
public class JavaCompiler {

    /** WEB-INF/classes and the jars in WEB-INF/lib of the web application. */
    public static String createClasspath(ServletContext context) {
        StringBuilder sb = new StringBuilder();
        String classes = context.getRealPath("/WEB-INF/classes");
        if (classes != null) {
            sb.append(classes);
        }
        Set libs = context.getResourcePaths("/WEB-INF/lib/");
        if (libs != null) {
            for (Object lib : libs) {
                String path = context.getRealPath((String) lib);
                if (path != null && path.endsWith(".jar")) {
                    sb.append(File.pathSeparatorChar).append(path);
                }
            }
        }
        return sb.toString();
    }

    /** The class path of this JVM. */
    public String getClasspath() {
        return System.getProperty("java.class.path");
    }
}

package coldfusion.compiler;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Finds custom tag templates in the custom tag directories (the values of the map).
 * A name with a leading slash is a path below a directory; any other name is searched
 * for in each directory and its subdirectories.
 */
public class CustomTagTable {

    private final Map dirs;

    public CustomTagTable(Map dirs) {
        this.dirs = dirs;
    }

    public File findTemplate(String name) {
        for (Iterator i = dirs.values().iterator(); i.hasNext();) {
            Object dir = i.next();
            if (dir == null) {
                continue;
            }
            File f = name.startsWith("/") ? new File(dir + name) : find(new File(dir.toString()), name);
            if (f != null && f.isFile()) {
                return f;
            }
        }
        return null;
    }

    private static File find(File dir, String name) {
        File f = new File(dir, name);
        if (f.isFile()) {
            return f;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory() && (f = find(children[i], name)) != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The dotted name of a template below a custom tag directory ("dir/a/b.cfm" gives "a.b"), else null. */
    public String getFullTagName(String canonicalPath) {
        for (Iterator i = dirs.values().iterator(); i.hasNext();) {
            Object dir = i.next();
            if (dir == null) {
                continue;
            }
            String d = new File(dir.toString()).getAbsolutePath() + File.separator;
            if (canonicalPath.startsWith(d)) {
                String rel = canonicalPath.substring(d.length());
                int dot = rel.lastIndexOf('.');
                return (dot == -1 ? rel : rel.substring(0, dot)).replace(File.separatorChar, '.');
            }
        }
        return null;
    }
}

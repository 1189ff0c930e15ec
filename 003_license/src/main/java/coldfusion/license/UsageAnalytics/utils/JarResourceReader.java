/*
 * Turns a jar's numbered entries back into text. It collects the entries whose names parse as a
 * long, sorts them by that number and decodes each one's bytes as UTF-8. The chunks keep the
 * quoting and escaping the writer added; GraceFileReader strips the quotes from the first one.
 */
package coldfusion.license.UsageAnalytics.utils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads the chunks that JarResourceWriter stored, in chunk-number order, each still quoted and
 * Java-escaped. A missing or unreadable jar gives no chunks. Callers pass "" as the first argument.
 */
public class JarResourceReader {

    public String[] readChunks(String unused, String jarPath) {
        List<JarEntry> entries = new ArrayList<JarEntry>();
        List<String> chunks = new ArrayList<String>();
        // Anything that is not a regular file, including a missing path, gives an empty array
        // without an attempt to open it.
        if (!new File(jarPath).isFile()) {
            return new String[0];
        }
        try (JarFile jar = new JarFile(jarPath)) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                try {
                    // The parse only filters: an entry whose name is not a whole number is
                    // skipped.
                    Long.parseLong(entry.getName());
                    entries.add(entry);
                } catch (NumberFormatException notAChunk) {
                }
            }
            // The sort is numeric, so "9" comes before "10"; a string sort would put "10" first.
            Collections.sort(entries, (a, b) -> Long.compare(Long.parseLong(a.getName()), Long.parseLong(b.getName())));
            for (JarEntry entry : entries) {
                try (InputStream in = jar.getInputStream(entry)) {
                    chunks.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            // Any read error drops the chunks already read, so the caller gets all chunks or none.
            return new String[0];
        }
        return chunks.toArray(new String[chunks.size()]);
    }
}

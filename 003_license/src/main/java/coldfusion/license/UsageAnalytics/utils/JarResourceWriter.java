package coldfusion.license.UsageAnalytics.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Stores text chunks as the entries of a jar file, replacing its content: entry names are the
 * chunk numbers counted from firstChunk, and each entry holds its chunk quoted and Java-escaped,
 * as JarResourceReader returns it.
 */
public class JarResourceWriter {

    public static void writeChunks(long firstChunk, String[] chunks, String folder, String jarPath) throws IOException {
        new File(folder).mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jarPath))) {
            long no = firstChunk;
            for (String chunk : chunks) {
                out.putNextEntry(new ZipEntry(String.valueOf(no++)));
                out.write(("\"" + StringEscapeUtils.escapeJava(chunk) + "\"").getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }
}

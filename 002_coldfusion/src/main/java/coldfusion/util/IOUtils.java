package coldfusion.util;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads large objects into memory.
 */
public class IOUtils {

    /** The stream's bytes, at most max of them (-1: all). */
    public static byte[] toByteArray(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((max == -1 || out.size() < max)
                && (n = in.read(buf, 0, max == -1 ? buf.length : Math.min(buf.length, max - out.size()))) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The reader's characters, at most max of them (-1: all). */
    public static char[] toCharArray(Reader in, int max) throws IOException {
        CharArrayWriter out = new CharArrayWriter();
        char[] buf = new char[8192];
        int n;
        while ((max == -1 || out.size() < max)
                && (n = in.read(buf, 0, max == -1 ? buf.length : Math.min(buf.length, max - out.size()))) != -1) {
            out.write(buf, 0, n);
        }
        return out.toCharArray();
    }
}

package coldfusion.util;

import java.nio.charset.Charset;

/**
 * Reads the byte-order mark of a template to find its encoding.
 */
public class BOMReader {

    /** The byte-order marks of UTF-8, UTF-16 little-endian and UTF-16 big-endian. */
    public static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
    public static final byte[] UTF16LE_BOM = {(byte) 0xFF, (byte) 0xFE};
    public static final byte[] UTF16BE_BOM = {(byte) 0xFE, (byte) 0xFF};

    /** True when both names denote the same charset. */
    public static boolean isEncodingMatch(String desired, String actual) {
        try {
            return Charset.forName(desired).equals(Charset.forName(actual));
        } catch (RuntimeException e) {
            return desired.equalsIgnoreCase(actual);
        }
    }
}

package coldfusion.wddx;

import java.util.Base64;

/**
 * Base64 text of binary data.
 */
public class Base64Encoder {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}

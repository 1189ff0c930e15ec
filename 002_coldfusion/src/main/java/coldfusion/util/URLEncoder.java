package coldfusion.util;

import java.io.UnsupportedEncodingException;

/**
 * URL encoding in UTF-8.
 */
public class URLEncoder {

    public static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Form encoding in the given charset: a space becomes '+'. */
    public static String encode(String s, String charset) throws UnsupportedEncodingException {
        return java.net.URLEncoder.encode(s, charset);
    }

    /** UTF-8 encoding; with spaceAsPercent a space becomes %20 rather than '+'. */
    public static String encode(String s, boolean spaceAsPercent) {
        String e = encode(s);
        return spaceAsPercent ? e.replace("+", "%20") : e;
    }

    public static String encode(String s, String charset, boolean spaceAsPercent) throws UnsupportedEncodingException {
        String e = encode(s, charset);
        return spaceAsPercent ? e.replace("+", "%20") : e;
    }

    /**
     * The url with the characters of its query string that a URL may not hold (spaces, quotes,
     * non-ASCII, ...) percent-encoded in the charset (UTF-8 when none); escapes already there,
     * delimiters and the fragment stay as they are.
     */
    public static String encodeURLQueryString(String url, String charset) {
        int q = url.indexOf('?');
        if (q == -1) {
            return url;
        }
        int end = url.indexOf('#', q);
        if (end == -1) {
            end = url.length();
        }
        java.nio.charset.Charset cs;
        try {
            cs = charset == null || charset.length() == 0 ? java.nio.charset.StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(charset);
        } catch (RuntimeException e) {
            cs = java.nio.charset.StandardCharsets.UTF_8;
        }
        StringBuilder sb = new StringBuilder(url.length() + 16).append(url, 0, q + 1);
        for (int i = q + 1; i < end; i++) {
            char c = url.charAt(i);
            if (c < 128 && c > ' ' && QUERY_CHARS.indexOf(c) != -1 || Character.isLetterOrDigit(c) && c < 128) {
                sb.append(c);
            } else {
                int n = Character.isHighSurrogate(c) && i + 1 < end ? 2 : 1;
                for (byte b : url.substring(i, i + n).getBytes(cs)) {
                    sb.append('%').append(HEX.charAt((b >> 4) & 15)).append(HEX.charAt(b & 15));
                }
                i += n - 1;
            }
        }
        return sb.append(url.substring(end)).toString();
    }

    private static final String QUERY_CHARS = "-_.!~*'()%:@&=+$,/;?";
    private static final String HEX = "0123456789ABCDEF";
}

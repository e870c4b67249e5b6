/*
 * Thin wrapper over android.util.Base64. Decoding uses the DEFAULT flags. Both encoders emit a
 * single line with no wrapping. The plain encoder keeps the '=' padding, while the URL-safe
 * encoder uses the '-' and '_' alphabet and drops the padding.
 */
package net.dalsalix.mc.utils;

/**
 * Base64 utilities based on android.util.Base64
 */
public class Base64 {
    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }

    public static String encodeToString(byte[] input) {
        return encodeToString(input, false, true);
    }

    public static String encodeToUrlSafeString(byte[] input) {
        return encodeToString(input, true, false);
    }

    private static String encodeToString(byte[] input, boolean urlSafe, boolean padding) {
        int flags = android.util.Base64.NO_WRAP;
        flags |= padding ? 0 : android.util.Base64.NO_PADDING;
        flags |= urlSafe ? android.util.Base64.URL_SAFE : 0;

        return android.util.Base64.encodeToString(input, flags);
    }
}

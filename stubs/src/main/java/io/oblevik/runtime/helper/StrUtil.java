// Stand-in for the io.oblevik runtime engine: small string helpers.
package io.oblevik.runtime.helper;

public final class StrUtil {

    private StrUtil() {
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * The character repeated count times; empty when count is zero or negative.
     */
    public static String repeat(char c, int count) {
        return count <= 0 ? "" : String.valueOf(c).repeat(count);
    }
}

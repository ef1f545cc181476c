// Stand-in for the io.oblevik runtime engine: ASCII-only case helpers (locale independent).
package io.oblevik.runtime.helper;

public final class AsciiUtil {

    private AsciiUtil() {
    }

    /**
     * Lowercases A-Z only; other characters are kept. Null gives null.
     */
    public static String lowercase(String s) {
        if (s == null) {
            return null;
        }
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = lower(chars[i]);
        }
        return new String(chars);
    }

    /**
     * Compares ignoring the case of A-Z only; two nulls are equal.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            if (lower(a.charAt(i)) != lower(b.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static char lower(char c) {
        return c >= 'A' && c <= 'Z' ? (char) (c + ('a' - 'A')) : c;
    }
}

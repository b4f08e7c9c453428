/*
 * Null-tolerant string helpers for blankness tests, trimming that maps blank to null, and masking
 * characters unfit to echo in messages.
 */
package io.obronia.oauthclient;

import java.util.regex.Pattern;

final class Strings {

    private Strings() {}

    static boolean isBlank(String v) {
        return v == null || v.trim().isEmpty();
    }

    static String trim(String v) {
        // Whitespace-only input also becomes null.
        return isBlank(v) ? null : v.trim();
    }

    /** Replaces control, format and line-separator chars with '?'. */
    static String safe(String s) {
        return s == null ? null : UNSAFE_CHARS.matcher(s).replaceAll("?");
    }

    private static final Pattern UNSAFE_CHARS =
            Pattern.compile("[\\p{Cc}\\p{Cf}\\u2028\\u2029]");
}

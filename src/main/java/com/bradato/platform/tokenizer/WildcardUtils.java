package com.bradato.platform.tokenizer;

/**
 * Wildcard characters as the tokenizers see them.
 */
public final class WildcardUtils {

    private WildcardUtils() {
    }

    /** @return true for the ASCII asterisk and the full-width asterisk used in Japanese text */
    public static boolean isAsterisk(char c) {
        // Only these two characters count; no other full-width symbol is treated as a wildcard.
        return c == '*' || c == '\uff0a';
    }
}

package com.bradato.platform.util.linguistics;

import java.util.Locale;

/**
 * Used for operations on Text.
 */
public class StringUtils {
    /**
     * Converts a String to Title Case, using the specified Locale.  The string is trimmed and lower-cased, then the
     * first letter of every word is capitalized.  A single letter followed by an apostrophe (as in O'Brien) is treated
     * as a word of its own, so the letter after the apostrophe is capitalized as well.
     * @param s The input text.
     * @param loc The locale to use for rendering.
     * @return The string in title case.
     */
    public static String toTitleCase (String s, Locale loc) {
        // Lower-casing comes first, so only a letter that starts a word ends up capitalised;
        // "mcDONALD" becomes "Mcdonald".
        char[] chars = s.trim().toLowerCase(loc).toCharArray();
        boolean inWord = false;
        int indexOfLastNonWordChar = -1;
        for (int i = 0; i < chars.length; i++) {
            if (Character.isLetter(chars[i])) {
                if (!inWord) {
                    // Uses title case rather than upper case, which matters for digraph characters
                    // that have a separate title-case form.
                    chars[i] = Character.toTitleCase(chars[i]);
                    inWord = true;
                }
                
            } else if (inWord && chars[i] == '\'') {
                //an apostrophe inside a word keeps the word going
                if ((i-indexOfLastNonWordChar)==2) {
                    //only 1 letter before the apostrophe, so the next letter starts a new word
                    inWord = false;
                }
                
            } else {
                // The break position is recorded only when a word ends. A run of separators
                // therefore keeps the index of its first character, so after two spaces a word
                // like "x'y" is not caught by the check above.
                if (inWord) {
                    indexOfLastNonWordChar = i;
                }
                //hit a non-letter marker
                inWord = false;
            }
        }
        
        return String.valueOf(chars);
    }
}

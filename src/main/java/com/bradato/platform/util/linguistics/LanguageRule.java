package com.bradato.platform.util.linguistics;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Contains a rule for identifying the natural language of a string based on the frequency of certain chracter ranges.
 */
public class LanguageRule {
    private String language;
    private int minChars;
    private float minFraction;
    private Set<Character.UnicodeBlock> blocks;
    /**
     * Returns the language code this rule identifies, if {@link #matches(int, Map)}.
     */
    public String getLanguage () {
        return language;
    }
    /**
     * Sets the language code this rule identifies, if {@link #matches(int, Map)}.
     */
    public void setLanguage (String language) {
        this.language = language;
    }
    /**
     * Returns the minimum number of characters eligible for matching before this rule can change the value of {@link #matches(int, Map)}.
     */
    public int getMinChars () {
        return minChars;
    }
    /**
     * Sets the minimum number of characters eligible for matching before this rule can change the value of {@link #matches(int, Map)}.
     */
    public void setMinChars (int minChars) {
        this.minChars = minChars;
    }
    /**
     * The minimum fraction of characters to fall within the blocks.
     */
    public float getMinFraction () {
        return minFraction;
    }
    /**
     * The minimum fraction of characters to fall within the blocks.
     */
    public void setMinFraction (float minFraction) {
        this.minFraction = minFraction;
    }
    /**
     * Decides whether this rule matches these block counts.
     * @param totalChars the total number of counted characters
     * @param unicodeBlock2count the number of characters per unicode block
     * @return true if there are at least {@link #getMinChars()} characters and more than {@link #getMinFraction()}
     *         of them fall within the blocks of this rule
     */
    public boolean matches (int totalChars, Map<Character.UnicodeBlock, Integer> unicodeBlock2count) {
        // Returns false when totalChars is below minChars, before any block is looked at. The
        // default minChars of 0 lets every total through, and so does a negative value.
        if (totalChars < minChars) return false;
        // numCharsNotInRule is summed but never read, so only the in-rule count decides the
        // result.
        int numCharsInRule = 0, numCharsNotInRule = 0;
        for (Map.Entry<Character.UnicodeBlock, Integer> entry : unicodeBlock2count.entrySet()) {
            Character.UnicodeBlock block = entry.getKey();
            int count = entry.getValue();
            // If neither setBlocks overload has been called, blocks is null and this line throws
            // NullPointerException as soon as the map has any entry.
            if (blocks.contains(block)) {
                numCharsInRule += count;
            } else {
                numCharsNotInRule += count;
            }
        }
        // Strictly greater than: with totalChars 10 and minFraction 0.5, 5 in-rule characters fail
        // and 6 pass. When totalChars is 0 and the map is empty, 0 > 0 is false, so the rule never
        // matches.
        if (numCharsInRule > totalChars * minFraction) return true;
        return false;
    }
    /**
     * Set the names of the {@link Character.UnicodeBlock}s we will count towards {@link #minFraction}.
     */
    public void setBlocks (Set<Character.UnicodeBlock> value) {
        // Copies the set into a LinkedHashSet, so later edits to the caller's set have no effect
        // here and getBlocks lists blocks in the caller's iteration order.
        blocks = new LinkedHashSet<Character.UnicodeBlock>(value);
    }
    /**
     * Gets the names of the {@link Character.UnicodeBlock}s we will count towards {@link #minFraction}.
     */
    public String getBlocks () {
        // Returns a comma-joined list with no spaces. setBlocks(String) splits on "," without
        // trimming, so this output can be parsed back only because it has no spaces.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Character.UnicodeBlock b : blocks) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append(b.toString());
        }
        return sb.toString();
    }
    /**
     * Set the names of the {@link Character.UnicodeBlock}s we will count towards {@link #minFraction}.
     */
    public void setBlocks (String value) {
        int numErrors = 0;
        StringBuilder sb = new StringBuilder();
        // blocks is replaced before parsing starts. When the method throws, the rule keeps every
        // name that did resolve and drops the ones that did not.
        blocks = new LinkedHashSet<Character.UnicodeBlock>();
        // Names are not trimmed, so "A, B" looks up " B" and fails. An empty input yields one
        // empty name, which is reported as an error.
        for (String blockname : value.split(",")) {
            try {
                blocks.add(Character.UnicodeBlock.forName(blockname));
            } catch (IllegalArgumentException ex) {
                if (numErrors > 0) sb.append(", ");
                sb.append(blockname);
                numErrors++;
            }
        }
        // Every bad name is gathered first and reported in one exception, singular or plural to
        // match the count.
        if (numErrors > 0) {
            if (numErrors == 1) {
                throw new IllegalArgumentException("Error looking up block name: " + sb.toString());
            } else {
                throw new IllegalArgumentException("Error looking up block names: " + sb.toString());
            }
        }
    }
    @Override
    public String toString () {
        return String.format("[LanguageRule %s %d %f %s]", language, minChars, minFraction, getBlocks());
    }
}

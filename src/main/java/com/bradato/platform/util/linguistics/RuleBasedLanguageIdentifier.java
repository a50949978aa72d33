package com.bradato.platform.util.linguistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class analyzes the unicode blocks of the characters of a string to identify its language using a configured set of
 * {@link #setRules(List)}.
 */
public class RuleBasedLanguageIdentifier implements LanguageIdentifier {
    /** The rules. */
    public ArrayList<LanguageRule> rules = new ArrayList<LanguageRule>();
    /**
     * Set the rules for this identifier, in order for precedence.
     * @param value The rules.
     */
    public void setRules (List<LanguageRule> value) {
        this.rules = new ArrayList<LanguageRule>(value);
    }
    /**
     * Returns the rules, in order for precedence.
     * @return the rules
     */
    public List<LanguageRule> getRules () {
        return new ArrayList<LanguageRule>(rules);
    }
    /** {@inheritDoc} */
    @Override public String identify (String text) {
        // With minRuleMinChars fixed at 0 the length check below never returns null; the per-rule
        // minChars does the real gating.
        int minRuleMinChars = 0;
        if (text.length() < minRuleMinChars) return null;
        HashMap<Character.UnicodeBlock, Integer> unicodeBlock2count = new HashMap<Character.UnicodeBlock, Integer>();
        int numChars = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only letters are counted, so digits, spaces and punctuation shift neither the total
            // nor any rule's fraction.
            if (Character.isLetter(c)) {
                Character.UnicodeBlock b = Character.UnicodeBlock.of(c);
                // Letters that belong to no Unicode block are left out of numChars as well, which
                // keeps numChars equal to the sum of the map's counts.
                if (b != null) {
                    numChars++;
                    Integer count = unicodeBlock2count.get(b);
                    if (count == null) {
                        unicodeBlock2count.put(b,1);
                    } else {
                        unicodeBlock2count.put(b,count+1);
                    }
                }
            }
        }
        // The first matching rule wins, so list order is precedence: put the narrower rules before
        // the broader ones.
        for (LanguageRule rule : rules) {
            if (rule.matches(numChars, unicodeBlock2count)) return rule.getLanguage();
        }
        return null;
    }
}

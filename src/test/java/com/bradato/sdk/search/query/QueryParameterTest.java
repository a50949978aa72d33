/*
 * Tests how queries store parameters and read them back typed, which queries count as match-all,
 * and the compact and indented text forms. A parameter is kept as given (text, Long, Integer) and
 * converted to the type of the default passed to getParameter. An absent parameter yields that
 * default.
 */
package com.bradato.sdk.search.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.sdk.search.query.phrase.FuzzyTerm;
import com.bradato.sdk.search.query.phrase.PhraseNear;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.query.phrase.TermRange;
import com.bradato.sdk.search.query.phrase.WildcardTerm;

import org.junit.Test;

public class QueryParameterTest {

    /**
     * Parameters arrive as text from parsers and CGI requests; the engine reads them with typed
     * defaults ("boost" 100, "minimum" 1, "disableCoord" false, "score" null).
     */
    @Test
    public void typedParametersConvertTextValues() {
        Query q = new BooleanOrQuery(new PhraseQuery("f", "a"), new PhraseQuery("f", "b"));
        // Before anything is set, getBoost gives 100 and minimum returns the default that was
        // passed in.
        assertEquals(100, q.getBoost());
        assertEquals(Integer.valueOf(1), q.getParameter("minimum", 1));
        assertNull(q.getParameter("score", (String) null));

        q.setParameter("boost", "150");
        q.setParameter("minimum", 2L);
        q.setParameter("disableCoord", "TRUE");
        // "12.0" is read as Integer 12 when the default is an Integer, just as the Long 2L reads
        // as Integer 2.
        q.setParameter("fuzzy.maxTerms", "12.0");
        q.setParameter("score", "max");
        assertEquals(150, q.getBoost());
        assertEquals(Integer.valueOf(2), q.getParameter("minimum", 1));
        // The text "TRUE" in capitals is read as true.
        assertTrue(q.getParameter("disableCoord", false));
        assertEquals(Integer.valueOf(12), q.getParameter("fuzzy.maxTerms", 50));
        assertEquals("max", q.getParameter("score", (String) null));
        // The same stored "150" reads as a Long when the default is a Long.
        assertEquals(Long.valueOf(150), q.getParameter("boost", 0L));

        // Setting the boost back to 100 leaves no stored "boost" parameter, and setting minimum to
        // null makes it fall back to the default.
        q.setBoost(100);
        assertNull(q.getParameter("boost"));
        q.setParameter("minimum", null);
        assertEquals(Integer.valueOf(1), q.getParameter("minimum", 1));
    }

    @Test
    public void badNumberIsRefused() {
        Query q = new PhraseQuery("f", "a");
        q.setParameter("boost", "high");
        try {
            // The text "high" is not a number, so getBoost throws NumberFormatException instead of
            // returning the default.
            q.getBoost();
            fail("a boost that is not a number must not read as a number");
        } catch (NumberFormatException expected) {
            // the text is not a number
        }
    }

    /** The match-all rules the converters and highlighter rely on. */
    @Test
    public void matchAll() {
        assertTrue(PhraseQuery.matchAll().isMatchAll());
        assertEquals("table", PhraseQuery.matchAll("table").getField());
        // "**" counts as match-all, but "a*" and the empty pattern do not.
        assertTrue(new WildcardTerm("**").isMatchAll());
        assertFalse(new WildcardTerm("a*").isMatchAll());
        assertFalse(new WildcardTerm("").isMatchAll());
        // A term range counts as match-all only with both bounds null. A plain SearchTerm of "*"
        // is not match-all.
        assertTrue(new TermRange(null, null, true, true).isMatchAll());
        assertFalse(new TermRange("a", null, true, true).isMatchAll());
        assertFalse(new PhraseQuery("f", new SearchTerm("*")).isMatchAll());
        // PhraseNear counts as exact only when its flag is true and its distance is 0.
        assertTrue(new PhraseNear(true, 0).isExactPhrase());
        assertFalse(new PhraseNear(false, 0).isExactPhrase());
        assertFalse(new PhraseNear(true, 2).isExactPhrase());
    }

    @Test
    public void compactAndIndentedText() {
        // Expected rendering: the fuzzy term prints as title:hous~80,1. The range prints [a TO *},
        // with [ for the inclusive lower bound, } for the exclusive upper bound and * for the
        // missing upper value. A null field prints with no prefix.
        BooleanAndQuery q = new BooleanAndQuery(new PhraseQuery("title", new FuzzyTerm("hous", 80, 1)),
            new BooleanNotQuery(new PhraseQuery(null, new TermRange("a", null, true, false))));
        q.setParameter("boost", 200);
        assertEquals("AND(PHRASE(title:hous~80,1), NOT(PHRASE([a TO *})), boost=200)", q.toString(true));
        // The indented form puts each child on its own line, two spaces deeper per level, and the
        // parameters follow the last child.
        assertEquals("AND(\n  PHRASE(title:hous~80,1),\n  NOT(\n    PHRASE([a TO *})), boost=200)", q.toString(false));
    }
}

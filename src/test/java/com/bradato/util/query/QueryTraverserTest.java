/*
 * Tests how QueryUtils.rewrite and QueryTraverser walk a query tree and how Phrase.rewrite walks a
 * phrase tree. In every case children are visited left to right, and each parent comes after its
 * children. A handler's return value takes the node's place, and a null return drops the clause.
 * The tests also check that a cloned tree can be rewritten on its own, and that a traverser can
 * keep state across the walk through its rewriteChildren and rewriteQuery steps. The helpers term
 * and text build single-term queries on field "f" and read their text back.
 */
package com.bradato.util.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.query.BooleanAndQuery;
import com.bradato.sdk.search.query.BooleanNotQuery;
import com.bradato.sdk.search.query.BooleanOrQuery;
import com.bradato.sdk.search.query.BoostQuery;
import com.bradato.sdk.search.query.FilterQuery;
import com.bradato.sdk.search.query.JoinClause;
import com.bradato.sdk.search.query.JoinMode;
import com.bradato.sdk.search.query.JoinQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.SubQuery;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.PhraseNear;
import com.bradato.sdk.search.query.phrase.PhraseNot;
import com.bradato.sdk.search.query.phrase.PhraseOr;
import com.bradato.sdk.search.query.phrase.ScopeFilter;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.query.phrase.WildcardTerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class QueryTraverserTest {

    /**
     * Every test term uses field "f"; cloneIsIndependentOfOriginal relies on this to show that the
     * original's fields stay untouched.
     */
    private static PhraseQuery term(String text) {
        return new PhraseQuery("f", text);
    }

    /**
     * Throws ClassCastException unless q is a PhraseQuery whose phrase is a SearchTerm, so call it
     * only on nodes built by term.
     */
    private static String text(Query q) {
        return ((SearchTerm) ((PhraseQuery) q).getPhrase()).getText();
    }

    /** Every node of every kind of composite is handed to the handler in order, children first. */
    @Test
    public void rewriteVisitsWholeTreeChildrenFirst() {
        // The expected order f1, g1, JoinQuery shows that the join's own query and then its clause
        // queries are visited before the join itself.
        JoinQuery join = new JoinQuery(term("f1"), new JoinClause(term("g1"), JoinMode.INNER, null));
        Query root = new BooleanAndQuery(
            term("a"),
            new BooleanOrQuery(term("b"), new BooleanNotQuery(term("c"))),
            new FilterQuery(new SubQuery(term("d")), term("e")),
            new BoostQuery(term("h"), term("i")),
            join);
        // Terms are recorded by their text and composites by their simple class name, so the list
        // shows both the order and the nesting.
        final List<String> visited = new ArrayList<String>();
        Query result = QueryUtils.rewrite(root, new QueryHandler() {
            @Override
            public Query handleQuery(Query q) {
                if (q instanceof PhraseQuery) {
                    visited.add(text(q));
                    // A new upper-cased term is returned instead of the visited one; the
                    // assertions below show it was stored into its parent.
                    return term(text(q).toUpperCase());
                }
                visited.add(q.getClass().getSimpleName());
                return q;
            }
        });
        // Post-order trace: BooleanOrQuery(b, BooleanNotQuery(c)) yields b, c, BooleanNotQuery,
        // BooleanOrQuery, and the root BooleanAndQuery comes last.
        assertEquals("[a, b, c, BooleanNotQuery, BooleanOrQuery, d, SubQuery, e, FilterQuery, h, i, BoostQuery, "
            + "f1, g1, JoinQuery, BooleanAndQuery]", visited.toString());
        // the rewritten terms replaced the originals in place
        BooleanAndQuery and = (BooleanAndQuery) result;
        assertEquals("A", text(and.get(0)));
        assertEquals("C", text(((BooleanNotQuery) ((BooleanOrQuery) and.get(1)).get(1)).getQuery()));
        // A join clause's query is replaced just like a Boolean child.
        assertEquals("G1", text(((JoinQuery) and.get(4)).getClause(0).getQuery()));
    }

    /** A clause rewritten to null is dropped; a rewritten root replaces the query. */
    @Test
    public void nullRemovesClause() {
        // With three clauses and one removed, the size drops to 2 and keep2 moves from index 2 to
        // index 1, so removal closes the gap.
        Query root = new BooleanOrQuery(term("keep"), term("drop"), term("keep2"));
        Query result = QueryUtils.rewrite(root, new QueryHandler() {
            @Override
            public Query handleQuery(Query q) {
                return (q instanceof PhraseQuery && text(q).equals("drop")) ? null : q;
            }
        });
        assertEquals(2, ((BooleanOrQuery) result).size());
        assertEquals("keep2", text(((BooleanOrQuery) result).get(1)));
    }

    /** A clone can be rewritten without changing the original (as the trigger builder does). */
    @Test
    public void cloneIsIndependentOfOriginal() {
        BooleanAndQuery original = new BooleanAndQuery(term("a"), new BooleanNotQuery(term("b")));
        original.setParameter("boost", 150);
        // The copy is rewritten below while the original is only read.
        BooleanAndQuery copy = (BooleanAndQuery) original.clone();
        QueryUtils.rewrite(copy, new QueryHandler() {
            @Override
            public Query handleQuery(Query q) {
                if (q instanceof PhraseQuery) {
                    ((PhraseQuery) q).setField("other");
                }
                // Sets the boost on every node, the root included; copy.getBoost() then reads 50
                // while original.getBoost() still reads 150.
                q.setParameter("boost", 50);
                return q;
            }
        });
        assertEquals("f", ((PhraseQuery) original.get(0)).getField());
        assertEquals("f", ((PhraseQuery) ((BooleanNotQuery) original.get(1)).getQuery()).getField());
        assertEquals(150, original.getBoost());
        assertEquals(50, copy.getBoost());
        // The copy holds its own child objects and not shared references, so changing a child's
        // field in the copy leaves the original's child at "f".
        assertNotSame(original.get(0), copy.get(0));
    }

    /**
     * A traverser overriding the two steps sees its own state while the children are walked, and
     * rewriteAll walks the query and the filters with the request's locale.
     */
    @Test
    public void traverserStepsAndRewriteAll() {
        final List<String> seen = new ArrayList<String>();
        QueryTraverser t = new QueryTraverser() {
            // Tracks whether the node being visited sits under an odd number of BooleanNotQuery
            // nodes.
            private boolean negated;

            @Override
            protected Query rewriteChildren(Query query, QueryHandler handler) {
                // The value is saved before descending and restored in finally, so a sibling
                // subtree never inherits the flag, even if the walk throws.
                boolean previous = negated;
                // XOR flips the flag once per NOT, so two nested NOTs cancel out: c under
                // BooleanNotQuery(BooleanNotQuery(c)) is reported without "-".
                negated ^= query instanceof BooleanNotQuery;
                try {
                    return super.rewriteChildren(query, handler);
                } finally {
                    negated = previous;
                }
            }

            @Override
            protected Query rewriteQuery(Query query) {
                if (query instanceof PhraseQuery) {
                    // During rewriteAll, getLocale returns the request's locale (de) rather than
                    // the default set on the traverser (French).
                    seen.add((negated ? "-" : "") + text(query) + "@" + getLocale());
                    // Returning null for "gone" removes that whole filter from the request, which
                    // leaves one filter.
                    return text(query).equals("gone") ? null : query;
                }
                return query;
            }
        };
        QueryRequest request = new QueryRequest(new BooleanAndQuery(term("a"), new BooleanNotQuery(term("b"))));
        request.setLocale(Locale.GERMAN);
        request.addFilter(term("gone"));
        request.addFilter(new BooleanNotQuery(new BooleanNotQuery(term("c"))));
        // The default locale is what getLocale reports outside rewriteAll; the final assertion
        // shows it is back after the walk.
        t.setDefaultLocale(Locale.FRENCH);
        t.rewriteAll(request);
        // Trace: a@de, then -b@de under one NOT, then the first filter gone@de, then c@de, whose
        // two NOTs cancel; the main query is walked before the filters.
        assertEquals("[a@de, -b@de, gone@de, c@de]", seen.toString());
        assertEquals(1, request.getFilters().size());
        assertEquals(Locale.FRENCH, t.getLocale());
    }

    /** A phrase handler sees every node of a phrase tree and can replace any of them. */
    @Test
    public void phraseRewriteVisitsAndReplacesNodes() {
        PhraseNear near = new PhraseNear(true, 0, new SearchTerm("a"),
            new PhraseOr(new SearchTerm("b"), new WildcardTerm("c*")),
            new ScopeFilter("sentence", new PhraseNot(new SearchTerm("d"), new SearchTerm("e"))));
        final List<String> seen = new ArrayList<String>();
        Phrase result = near.rewrite(new PhraseHandler() {
            @Override
            public Phrase handlePhrase(Phrase phrase) {
                // Terms are recorded by their text and other phrase nodes by their simple class
                // name.
                seen.add(phrase instanceof SearchTerm ? ((SearchTerm) phrase).getText() : phrase.getClass().getSimpleName());
                if (phrase instanceof WildcardTerm) {
                    // Replaces the wildcard node; its parent PhraseOr then holds the new
                    // SearchTerm, as near.toString() shows.
                    return new SearchTerm("wild");
                }
                return phrase;
            }
        });
        // Phrase trees follow the same post-order as query trees: each child of PhraseNear,
        // ScopeFilter and PhraseNot comes before the node itself.
        assertEquals("[a, b, WildcardTerm, PhraseOr, d, e, PhraseNot, ScopeFilter, PhraseNear]", seen.toString());
        // The root came back unchanged, so the wildcard replacement was made inside the existing
        // tree rather than in a copy.
        assertTrue(result == near);
        assertEquals("\"a OR(b, wild) SCOPE(sentence, NOT(d, e))\"", near.toString());
    }
}

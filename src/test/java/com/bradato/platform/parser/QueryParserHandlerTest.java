/*
 * Checks how QueryParserHandler turns the simple query language into query trees: a single word
 * becomes a phrase query over a term, quotes make a near phrase, a leading minus negates, a star
 * makes a wildcard, OR chains and implicit AND nest as the toString forms show, and blank input
 * matches everything. Query strings of another language, and nodes that are not query strings,
 * come back as the same instance.
 */
package com.bradato.platform.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bradato.sdk.search.query.BooleanAndQuery;
import com.bradato.sdk.search.query.BooleanNotQuery;
import com.bradato.sdk.search.query.BooleanOrQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.QueryString;
import com.bradato.sdk.search.query.phrase.PhraseNear;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.query.phrase.WildcardTerm;

import org.junit.Test;

public class QueryParserHandlerTest {

  /**
   * JUnit builds a new test instance for each test method, so each test gets its own parser.
   */
  private final QueryParserHandler parser = new QueryParserHandler();

  @Test
  public void parsesTheSimpleLanguage() {
    // A field term, a phrase and a negation side by side are joined by an implicit AND.
    Query q = parser.handleQuery(new QueryString("title:apple \"red fruit\" -pie"));
    assertTrue(q instanceof BooleanAndQuery);
    String s = q.toString();
    assertTrue(s, s.contains("title"));

    Query single = parser.parse("apple");
    assertTrue(single instanceof PhraseQuery);
    assertTrue(((PhraseQuery) single).getPhrase() instanceof SearchTerm);

    Query phrase = parser.parse("\"red fruit\"");
    assertTrue(((PhraseQuery) phrase).getPhrase() instanceof PhraseNear);
    assertEquals(2, ((PhraseNear) ((PhraseQuery) phrase).getPhrase()).getTerms().size());

    assertTrue(parser.parse("-pie") instanceof BooleanNotQuery);
    assertTrue(((PhraseQuery) parser.parse("app*")).getPhrase() instanceof WildcardTerm);
    assertTrue(parser.parse("apple OR pear") instanceof BooleanOrQuery);
    assertTrue(((PhraseQuery) parser.parse("   ")).isMatchAll());
  }

  @Test
  public void orJoinsEveryClauseOfItsChain() {
    assertEquals("OR(PHRASE(a), PHRASE(b), PHRASE(c))", parser.parse("a OR b OR c").toString());
    // OR binds tighter than the implicit AND: b OR c forms one clause next to a.
    assertEquals("AND(PHRASE(a), OR(PHRASE(b), PHRASE(c)))", parser.parse("a b OR c").toString());
    assertEquals("AND(OR(PHRASE(a), PHRASE(b)), PHRASE(c))", parser.parse("a OR b c").toString());
    // A doubled OR counts as one.
    assertEquals("OR(PHRASE(a), PHRASE(b))", parser.parse("a OR OR b").toString());
    // an OR not followed by a clause is a word; a chain whose last clause is empty keeps its others
    assertEquals("AND(PHRASE(a), PHRASE(OR))", parser.parse("a OR").toString());
    assertEquals("OR(PHRASE(a), PHRASE(b))", parser.parse("a OR b OR -").toString());
  }

  @Test
  public void starColonStarMatchesEveryDocument() {
    // the Relevancy page's default query: no field named '*', but the match-all query
    assertEquals(PhraseQuery.matchAll().toString(), parser.parse("*:*").toString());
  }

  @Test
  public void leavesOtherLanguagesAndNodesAlone() {
    // The second argument names the language; the parser returns this string untouched rather than
    // parsing a AND b.
    QueryString advanced = new QueryString("a AND b", "advanced");
    assertSame(advanced, parser.handleQuery(advanced));
    // A node that is already parsed is not a query string, so it passes through as the same
    // instance.
    PhraseQuery pq = new PhraseQuery("text", "a");
    assertSame(pq, parser.handleQuery(pq));
  }
}

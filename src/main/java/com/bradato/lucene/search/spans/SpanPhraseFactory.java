/*
 * Turns a tree of SDK Phrase nodes into Span objects, and then into engine queries, for one field.
 * The facet constructor searches the facet field with constant scoring; the phrase constructor
 * searches the search field with the query's score mode. toSpan picks an overload by node type,
 * and group nodes recurse through toSpan(scope, Phrase), carrying the current scope name down so
 * match-all pieces and anchors bind to it. Children that convert to null are dropped, and groups
 * left with one child collapse to that child.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.analysis.MultiPartTokenFilter;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldProperties;
import com.bradato.lucene.search.bool.BooleanScoreMode;
import com.bradato.lucene.search.bool.DisjunctionQuery;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.util.WildcardUtils;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.search.query.FacetQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.phrase.AnchorFilter;
import com.bradato.sdk.search.query.phrase.FuzzyTerm;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.PhraseNear;
import com.bradato.sdk.search.query.phrase.PhraseNot;
import com.bradato.sdk.search.query.phrase.PhraseOr;
import com.bradato.sdk.search.query.phrase.RegexTerm;
import com.bradato.sdk.search.query.phrase.ScopeBoost;
import com.bradato.sdk.search.query.phrase.ScopeFilter;
import com.bradato.sdk.search.query.phrase.ScopeTerm;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.query.phrase.TermRange;
import com.bradato.sdk.search.query.phrase.WildcardTerm;
import com.bradato.sdk.search.relevancy.ScoreMode;
import com.bradato.sdk.token.TokenAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.automaton.Automata;
import org.apache.lucene.util.automaton.CompiledAutomaton;
import org.apache.lucene.util.automaton.Operations;

/**
 * Query factory that converts Phrase terms into Lucene Span queries.
 */
public class SpanPhraseFactory extends SpanQueryFactory {
  
  private final QueryRegistry reg;
  protected final FieldDef field;
  protected final Locale locale;
  private final ScoreMode scoreMode;
  /**
   * Cap the field receives when it expands fuzzy terms; read from the fuzzy.maxTerms parameter,
   * default 50.
   */
  private final int maxTerms;
  /**
   * True selects facet term encoding and turns off wildcard prefix coding in prefixCode.
   */
  private final boolean facet;
  private final String searchField;
  
  public SpanPhraseFactory(QueryRegistry reg, FieldDef field, Locale locale, FacetQuery query) {
    this.reg = reg;
    this.field = field;
    this.locale = locale;
    this.facet = true;
    this.searchField = field.getFacetField();
    this.maxTerms = query.getParameter("fuzzy.maxTerms", 50);
    this.scoreMode = ScoreMode.CONSTANT;
  }

  public SpanPhraseFactory(QueryRegistry reg, FieldDef field, Locale locale, PhraseQuery query) {
    this.reg = reg;
    this.field = field;
    this.locale = locale;
    this.facet = false;
    this.searchField = field.getSearchField();
    this.maxTerms = query.getParameter("fuzzy.maxTerms", 50);
    this.scoreMode = query.getScoreMode();
  }

  /* 
   * Convert a Phrase into an BradatoQuery.
   * @see com.bradato.lucene.search.spans.SpanQueryFactory#toQuery(com.bradato.sdk.search.query.phrase.Phrase)
   */
  @Override
  public BradatoQuery toQuery(Phrase phrase) throws IOException {
    // A match-all phrase skips span conversion and uses the field's own match-all query with boost
    // 1.
    if (phrase.isMatchAll()) {
      return field.createMatchAllQuery(reg, 1.0F);
    }
    Span span = toSpan(phrase);
    if (span != null) {
      // Position scoring works on span positions, so the whole tree stays a single SpanQuery.
      if (this.scoreMode == ScoreMode.POSITION) {
        return toSpanQuery(span);
      }
      
      //check for cases where a direct query can be done
      return toQuery(span);
    }
    // Null when the phrase yields no span, for example a term annotated as not indexed.
    return null;
  }
  
  /**
   * Only a disjunction is taken apart: each member comes back through this method, so an OR of
   * terms becomes a DisjunctionQuery of TermQuery clauses, while a member of any other type
   * becomes its own SpanQuery.
   */
  private BradatoQuery toQuery(Span span) {
    if (span instanceof TermSpan) {
      return new TermQuery((TermSpan)span, this.scoreMode);
    } else if (span instanceof MultiTermSpan) {
      return new MultiTermQuery((MultiTermSpan)span);
    } else if (span instanceof DisjunctionSpan) {
      DisjunctionSpan or = (DisjunctionSpan)span;
      List<BradatoQuery> clauses = new ArrayList<BradatoQuery>(or.spans.length);
      for (Span s : or.spans) {
        clauses.add(this.toQuery(s));
      }
      return new DisjunctionQuery(clauses, BooleanScoreMode.DEFAULT);
    }
    return toSpanQuery(span);
  }

  private SpanQuery toSpanQuery(Span span) {
    return new SpanQuery(this.searchField, span, this.scoreMode);
  }

  public Span toSpan(Phrase phrase) throws IOException {
    return toSpan(null, phrase);
  }

  public Span toSpan(String scope, Phrase phrase) throws IOException {
    // The phrase's SDK boost is converted once here and handed to whichever overload matches.
    float boost = LuceneUtils.toLuceneBoost(phrase.getBoost());
    if (phrase instanceof SearchTerm) {
      return toSpan(scope, (SearchTerm)phrase, boost);
    } else if (phrase instanceof WildcardTerm) {
      return toSpan(scope, (WildcardTerm)phrase, boost);
    } else if (phrase instanceof FuzzyTerm) {
      return toSpan(scope, (FuzzyTerm)phrase, boost);
    } else if (phrase instanceof RegexTerm) {
      return toSpan(scope, (RegexTerm)phrase, boost);
    } else if (phrase instanceof ScopeTerm) {
      return toSpan(scope, (ScopeTerm)phrase, boost);
    } else if (phrase instanceof PhraseOr) {
      return toSpan(scope, (PhraseOr)phrase, boost);
    } else if (phrase instanceof PhraseNear) {
      return toSpan(scope, (PhraseNear)phrase, boost);
    } else if (phrase instanceof AnchorFilter) {
      return toSpan(scope, (AnchorFilter)phrase, boost);
    } else if (phrase instanceof TermRange) {
      return toSpan(scope, (TermRange)phrase, boost);
    }else if (phrase instanceof ScopeFilter) {
      return toSpan(scope, (ScopeFilter)phrase, boost);
    }else if (phrase instanceof ScopeBoost) {
      return toSpan(scope, (ScopeBoost)phrase, boost);
    }else if (phrase instanceof PhraseNot) {
      return toSpan(scope, (PhraseNot)phrase, boost);
    }
    throw new UnsupportedOperationException("Phrase '" + phrase + "' not supported by engine");
  }


  public Span toSpan(String scope, PhraseNot phrase, float boost) throws IOException {
    Span span = toSpan(scope, phrase.getIncludePhrase());
    Span exclude = toSpan(scope, phrase.getExcludePhrase());
    // A side that converts to nothing, such as an unindexed term, drops the whole NOT or only the
    // exclusion.
    if (span == null || exclude == null) {
      return span;
    }
    return new ExcludeSpan(span, exclude, boost);
  }

  public Span toSpan(String scope, ScopeFilter phrase, float boost) throws IOException {
    // The child is converted under this filter's scope rather than the outer one, so match-all
    // pieces and anchors inside it refer to the new scope.
    String newScope = phrase.getScope();
    Span span = toSpan(newScope, phrase.getPhrase());
    if (span == null) {
      return null;
    }
    // The "span" parameter defaults to 1 and goes to the ScopeSpan built for the filter.
    int maxSpan = phrase.getParameter("span", 1);
    ScopeSpan scopeSpan = new ScopeSpan(searchField, newScope, maxSpan, 1.0f);
    //if the child span is the scope itself (also inside a wrapped "not"), no filter is needed
    if (span instanceof ExcludeSpan) {
      if (scopeSpan.equals(((ExcludeSpan)span).span)) {
        return span;
      }
    } else if (scopeSpan.equals(span)) {
      return span;
    }
    return new ScopeFilterSpan(span, scopeSpan, boost);
  }

  public Span toSpan(String scope, ScopeBoost phrase, float boost) throws IOException {
    // The completeness boost is converted the same way as the phrase boost and passed with it to
    // ScopeBoostSpan.
    float completeness = LuceneUtils.toLuceneBoost(phrase.getCompletenessBoost());
    Span span = toSpan(scope, phrase.getPhrase());
    if (span == null) {
      return null;
    }
    // The boosting scope is itself a phrase and is converted under the outer scope.
    Span boostScope = toSpan(scope, phrase.getScope());
    return new ScopeBoostSpan(span, boostScope, boost, completeness);
  }

  /**
   * Pairs consecutive tokens without overlap: tokens a, b, c, d, e give join(a,b), join(c,d) and
   * e, so an odd last token stays alone.
   */
  private List<String> splitMultiPart(String input) {
    List<String> tokens = MultiPartTokenFilter.getTokens(input);
    Iterator<String> iter = tokens.iterator();
    List<String> shingles = new ArrayList<String>();
    while (iter.hasNext()) {
      String first = iter.next();
      if (iter.hasNext()) {
        shingles.add(MultiPartTokenFilter.joinTokens(first, iter.next()));
      } else {
        shingles.add(first);
      }
    }
    return shingles;
  }
  public Span toSpan(String scope, SearchTerm term, float boost) throws IOException {
    //not indexed fields have no query
    if (term.containsAnnotation(TokenAnnotation.NOT_INDEXED)) {
      return null;
    }
    //multipart fields have to be split into components first and then multiple terms searched
    if (term.containsAnnotation(TokenAnnotation.MULTIPART)) {
      List<String> shingles = splitMultiPart(term.getText());
      if (shingles.size() == 1) {
        return toTermSpan(scope, new SearchTerm(shingles.get(0)), boost);
      } else {
        List<Span> spans = new ArrayList<Span>();
        for (String shingle : shingles) {
          // Each shingle term gets boost 1.0; only the combined PhraseSpan carries the phrase's
          // boost.
          spans.add(toTermSpan(scope, new SearchTerm(shingle), 1.0f));
        }
        // Built with distance 0, minimum 0 and ordered set.
        return new PhraseSpan(spans, 0, 0, true, boost);
      }
    } else {
      return toTermSpan(scope, term, boost);
    }
  }

  public Span toTermSpan(String scope, SearchTerm term, float boost) throws IOException {
    try {
      BytesRef bytes = this.field.encodeTermBytes(term.getText(), term, this.locale, this.facet);
      // A null encoding still yields a TermSpan, on an empty term.
      if (bytes != null) {
        return new TermSpan(this.searchField, bytes, boost);
      } else {
        return new TermSpan(this.searchField, new BytesRef(), boost);
      }
    } catch (IllegalArgumentException e) {
      throw new BradatoIOException(SchemaError.ILLEGAL_FIELD_VALUE_ERROR, e,
          "Illegal field value for '%s': %s",
          this.field.getName(), e.getMessage());
    }
  }

  public Span toSpan(String scope, WildcardTerm term, float boost) throws IOException {
    // A bare match-all wildcard becomes a scope span instead of an automaton.
    if (term.isMatchAll()) {
      return toMatchAll(scope, boost);
    }
    //multipart fields have to be split into components first and then multiple terms searched
    if (term.containsAnnotation(TokenAnnotation.MULTIPART)) {
      List<String> shingles = splitMultiPart(term.getText());
      if (shingles.size() == 1) {
        WildcardTerm shingle = new WildcardTerm(shingles.get(0));
        // A single shingle keeps the original term's SDK boost; in the multi-shingle case below,
        // only the combined phrase is boosted.
        shingle.setBoost(term.getBoost());
        return toAutomatonSpan(scope, field.toSpan(shingle, this.locale, this.facet));
      } else {
        List<Span> spans = new ArrayList<Span>();
        for (String shingle : shingles) {
          spans.add(toAutomatonSpan(scope, this.field.toSpan(new WildcardTerm(shingle), this.locale, this.facet)));
        }
        return new PhraseSpan(spans, 0, 0, true, boost);
      }
    } else {
      return toAutomatonSpan(scope, this.field.toSpan(term, this.locale, this.facet));
    }
  }

  public Span toSpan(String scope, RegexTerm term, float boost) throws IOException {
    // Regex terms share the automaton path with wildcards: one matching a single string becomes a
    // TermSpan, and a pure prefix pattern may get prefix coding.
    return toAutomatonSpan(scope, this.field.toSpan(term, this.locale, this.facet));
  }

  public Span toSpan(String scope, FuzzyTerm term, float boost) throws IOException {
    // Fuzzy terms are expanded by the field under the maxTerms cap and returned as built, without
    // the ALL/SINGLE shortcuts or prefix coding.
    return this.field.toSpan(term, this.locale, this.maxTerms, this.facet);
  }

  public Span toSpan(String scope, TermRange term, float boost) throws IOException {
    Span span = this.field.toSpan(term, this.locale, this.facet);
    //without a range span, match everything in the scope
    return span != null ? span : toMatchAll(scope, boost);
  }
  
  public Span toSpan(String scope, ScopeTerm term, float boost) {
    return new ScopeSpan(searchField, term.getText(), boost);
  }

  public Span toSpan(String scopeName, AnchorFilter phrase, float boost) throws IOException {
    Span span = toSpan(scopeName, phrase.getPhrase());
    if (span == null) {
      return null;
    } else if (scopeName != null) {
      return new ScopeFilterSpan(ScopeFilterOp.valueOf(phrase.getMode()), span, new ScopeSpan(searchField, scopeName, 1.0f), boost);

    } else {
      return new ScopeFilterSpan(ScopeFilterOp.valueOf(phrase.getMode()), span, new ScopeSpan(searchField, ".", 1.0f), boost);
    }
  }


  public Span toSpan(String scope, PhraseOr phrase, float boost) throws IOException {
    List<Phrase> terms = phrase.getTerms();
    // An empty OR becomes a disjunction of no spans rather than null.
    if (terms == null || terms.size() <= 0) {
      return new DisjunctionSpan(Span.toArray(), boost);
    } else {
      List<Span> spans = new ArrayList<Span>();
      for (Phrase term : terms) {
        Span span = toSpan(scope, term);
        if (span != null) {
          spans.add(span);
        }
      }
      // Members that convert to null are skipped. If none remain the OR is null, and a single
      // survivor is returned alone without the OR's boost.
      if (spans.size() == 0) {
        return null;
      } else if (spans.size() == 1) {
        return spans.get(0);
      } else {
        return new DisjunctionSpan(spans.toArray(new Span[spans.size()]), boost);
      }
    }
  }

  /**
   * Drops match-all members. For exact phrases, a run of them between two real terms becomes a
   * gap: [a, *, *, b, c] gives [PhraseNear(true, 2) of a and b, c]. Leading and trailing
   * match-alls are always lost. Returns null for a missing or empty list, and an empty array if
   * every member is match-all.
   */
  public static Phrase[] getTerms(PhraseNear phrase) {
    List<Phrase> terms = phrase.getTerms();
    if (terms == null || terms.size() <= 0) {
      return null;
    } else {
      boolean exactPhrase = phrase.isExactPhrase();
      Phrase[] result = new Phrase[terms.size()];
      int count = 0;
      Phrase o = null;
      int distance = 0;
      for (Phrase term : terms) {
        if (term.isMatchAll()) {
          if (o != null && exactPhrase) {
            distance++;
          }
        } else if (o != null) {
          if (distance == 0) {
            result[count] = o;
            o = term;
            count++;
          } else {
            PhraseNear onear = new PhraseNear(true, distance);
            onear.addTerm(o);
            onear.addTerm(term);
            o = onear;
            distance = 0;
          }
        } else {
          o = term;
        }
      }
      if (o != null) {
        result[count] = o;
        count++;
      }
      if(count != result.length) {
        result = Arrays.copyOf(result, count);
      }
      return result;
    }
  }

  public Span toSpan(String scope, PhraseNear phrase, float boost) throws IOException {
    Phrase[] terms = getTerms(phrase);
    // No usable members gives an empty disjunction; a single member is converted alone, so the
    // near phrase's boost and distance are not applied to it.
    if (terms == null || terms.length == 0) {
      return new DisjunctionSpan(Span.toArray(), boost);
    } else if (terms.length == 1) {
      return toSpan(scope, terms[0]);
    } else {
      // With requireAll, repeated members merge into counted clauses; otherwise each member
      // becomes a clause of a PhraseSpan that uses the phrase's distance, minimum and ordering.
      if (phrase.isRequireAll()) {
        return toMinOccSpan(scope, phrase, terms, boost);
      } else {
        List<Span> spans = new ArrayList<Span>(terms.length);
        for (Phrase term : terms) {
          Span span = toSpan(scope, term);
          if (span != null) {
            spans.add(span);
          }
        }
        if (spans.size() == 0) {
          return null;
        } else if (spans.size() == 1) {
          return spans.get(0);
        } else {
          return new PhraseSpan(spans, phrase.getDistance(), phrase.getMinimum(), phrase.isOrdered(), boost);
        }
      }
    }
  }
  
  /**
   * Linear search by span equality, so duplicates are found by their converted spans, not by the
   * source phrases.
   */
  private MinOccSpan getMinOcc(List<MinOccSpan> clauses, Span span) {
    for (MinOccSpan clause : clauses) {
      if (span.equals(clause.getSpan())) {
        return clause;
      }
    }
    return null;
  }
  
  /**
   * Equal member spans fold into one MinOccSpan whose count rises by one per repeat and whose
   * boost is multiplied by each repeat's boost. For a, a, b the result is a PhraseSpan of
   * MinOccSpan(a, 2) and plain b. Clauses with count 1 are unwrapped, and the phrase is unordered
   * with minimum 0.
   */
  private Span toMinOccSpan(String scope, PhraseNear phrase, Phrase[] terms, float boost) throws IOException {
    List<MinOccSpan> clauses = new ArrayList<MinOccSpan>();
    for (Phrase term : terms) {
      Span span = toSpan(scope, term);
      if (span != null) {
        MinOccSpan minOcc = getMinOcc(clauses, span);
        if (minOcc != null) {
          minOcc.setMinOccurrence(minOcc.getMinOccurrence() + 1);
          minOcc.boost = minOcc.boost * span.boost;
        } else {
          clauses.add(new MinOccSpan(span, 1, 1.0f));
        }
      }
    }
    if (clauses.size() == 0) {
      return null;
    } else if (clauses.size() == 1) {
      MinOccSpan minOcc = clauses.get(0);
      return minOcc.getMinOccurrence() == 1 ? minOcc.getSpan() : minOcc;
    } else {
      Span[] spans = new Span[clauses.size()];
      for (int i=0; i<spans.length; i++) {
        MinOccSpan span = clauses.get(i);
        spans[i] = span.getMinOccurrence() == 1 ? span.getSpan() : span;
      }
      return new PhraseSpan(spans, phrase.getDistance(), 0, false, boost);
    }
  }
  
  private Span toMatchAll(String scope, float boost) {
    if (scope != null) {
      return new ScopeSpan(searchField, scope, boost);
    } else {
      return new ScopeSpan(searchField, ".", boost);
    }
  }
  
  private Span toAutomatonSpan(String scope, AutomatonSpan span) {
    // ALL becomes a scope match-all and SINGLE an exact TermSpan on its single term; any other
    // automaton type goes to prefixCode.
    switch(span.compiled.type) {
      case ALL:
        return toMatchAll(scope, span.boost());
        
      case SINGLE:
        return new TermSpan(this.searchField, span.compiled.term, span.boost());
        
      default:
        return prefixCode(span);
    }
  }
  
  /**
   * Moves a pure prefix automaton onto the field's wildcard field when wildcardStep is positive
   * (never in facet mode) and the literal prefix is non-empty and shorter than wildcardMaxLength.
   */
  private Span prefixCode(AutomatonSpan span) {
    FieldProperties properties = this.field.getProperties();
    int step = this.facet ? 0 : properties.wildcardStep;
    int maxLength = this.facet ? 0 : properties.wildcardMaxLength;
    String prefix = Operations.getCommonPrefix(span.compiled.automaton);
    int length = prefix.length();
    if (step > 0 && length < maxLength && length > 0) {
      // offset rounds the prefix length down to a multiple of step: with step 3, "abc" gives
      // offset 3 and one coded TermSpan, while "abcd" gives offset 3 and a WildcardPrefixSpan
      // called with 6.
      int offset = length / step * step;
      CompiledAutomaton pc = new CompiledAutomaton(Operations.concatenate(Automata.makeString(prefix), Automata.makeAnyString()));
      // The automaton must accept exactly the prefix followed by anything; a pattern like ab*c
      // shares the prefix ab but fails this test and keeps its automaton span.
      if (Operations.sameLanguage(span.compiled.automaton, pc.automaton)) {
        if (length % step == 0) {
          return new TermSpan(this.field.getWildcardField(), WildcardUtils.prefixCode(new BytesRef(prefix), offset), span.boost());
        } else {
          return new WildcardPrefixSpan(this.field.getWildcardField(), properties, prefix, offset + step, span.boost());
        }
      }
    }
    return span;
  }

}

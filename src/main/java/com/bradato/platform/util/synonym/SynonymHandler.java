package com.bradato.platform.util.synonym;

import com.bradato.platform.tokenizer.TokenizerApi;
import com.bradato.platform.util.dictionary.DictionaryReference;
import com.bradato.platform.util.dictionary.TermExpansion;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.PhraseNear;
import com.bradato.sdk.search.query.phrase.PhraseOr;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.token.Token;
import com.bradato.sdk.token.TokenList;
import com.bradato.util.query.PhraseHandler;
import com.bradato.util.query.QueryTraverser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Expands the terms of the phrase queries of a query tree with their synonyms: a term found in
 * the synonym dictionary of the query's locale is replaced by a choice between itself and its
 * expansions, each expansion tokenized the way the field is. Dictionaries are loaded once per
 * locale and held until {@link #reset()}.
 */
public abstract class SynonymHandler extends QueryTraverser {

  private final Schema schema;
  /**
   * A locale without a dictionary is kept with a null value, so loading is not retried for it.
   */
  private final Map<Locale, DictionaryReference<TermExpansion>> dictionaries = new HashMap<Locale, DictionaryReference<TermExpansion>>();

  public SynonymHandler(Schema schema) {
    this.schema = schema;
  }

  /** @return true if terms searched in the field are to be expanded */
  protected abstract boolean shouldExpand(String fieldName);

  /** @return the tokenizing service for the expansions */
  protected abstract TokenizerApi getTokenizer() throws BradatoException;

  /** Writes a trace message. */
  protected abstract void trace(String message, Object... args);

  /** Reports to the caller what was expanded. */
  protected abstract void addFeedback(String name, String message);

  /** @return the synonym dictionary for the locale, or null if there is none */
  protected abstract DictionaryReference<TermExpansion> loadDictionary(Locale locale);

  /** Lets go of the dictionaries loaded so far. */
  public void reset() {
    // Null values stand for locales without a dictionary and have nothing to close.
    for (DictionaryReference<TermExpansion> d : dictionaries.values()) {
      if (d != null) {
        d.close();
      }
    }
    // Clearing after closing makes the next rewrite load the dictionaries again.
    dictionaries.clear();
  }

  @Override
  protected Query rewriteQuery(Query query) {
    if (!(query instanceof PhraseQuery) || ((PhraseQuery) query).getPhrase() == null) {
      return query;
    }
    final PhraseQuery pq = (PhraseQuery) query;
    if (!shouldExpand(pq.getField())) {
      return query;
    }
    Locale locale = getLocale();
    // containsKey is used instead of a null check so that a failed load is cached as well.
    if (!dictionaries.containsKey(locale)) {
      dictionaries.put(locale, loadDictionary(locale));
    }
    final DictionaryReference<TermExpansion> dict = dictionaries.get(locale);
    if (dict == null) {
      return query;
    }
    // The field stays null when there is no schema or the query names no field, and null is what
    // the tokenizer then gets.
    final SchemaField field = schema == null || pq.getField() == null ? null : schema.getField(pq.getField());
    pq.setPhrase(pq.getPhrase().rewrite(new PhraseHandler() {
      @Override
      public Phrase handlePhrase(Phrase phrase) {
        if (!(phrase instanceof PhraseTerm) || ((PhraseTerm) phrase).getText() == null) {
          return phrase;
        }
        PhraseTerm term = (PhraseTerm) phrase;
        TermExpansion exp = dict.lookup(term.getText());
        // An entry with no expansions leaves the term as it is and gives no feedback.
        if (exp == null || exp.getExpansions().isEmpty()) {
          return phrase;
        }
        trace("expanding %s to %s", term.getText(), exp.getExpansions());
        addFeedback("synonyms", String.format("%s => %s", term.getText(), exp.getExpansions()));
        // The original term comes first in the choice, then each expansion in dictionary order.
        PhraseOr or = new PhraseOr(term);
        for (String e : exp.getExpansions()) {
          or.addTerm(expansion(term, e, field));
        }
        return or;
      }
    }));
    return pq;
  }

  private Phrase expansion(PhraseTerm original, String text, SchemaField field) {
    TokenList tokens;
    try {
      // handlePhrase cannot throw checked exceptions, so a tokenizer failure is wrapped and stops
      // the whole rewrite.
      tokens = getTokenizer().tokenize(field, getLocale(), text);
    } catch (BradatoException e) {
      throw new BradatoRuntimeException(e);
    }
    PhraseNear exact = new PhraseNear(true, 0);
    int n = 0;
    PhraseTerm last = null;
    for (Token t : tokens) {
      // Scope tokens are skipped; only text tokens become terms.
      if (t.isScope()) {
        continue;
      }
      // Each term is cloned from the original so it keeps all the original's settings except its
      // text.
      last = original.clone();
      last.setText(t.getText());
      exact.addTerm(last);
      n++;
    }
    // When no text tokens come out, the expansion text is used unchanged as a single term.
    if (n == 0) {
      PhraseTerm same = original.clone();
      same.setText(text);
      return same;
    }
    // One token gives a plain term. Several go into the exact phrase in token order, so new and
    // york stay together.
    return n == 1 ? last : exact;
  }
}

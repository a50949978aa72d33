package com.bradato.platform.tokenizer;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.PhraseNear;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.token.Token;
import com.bradato.sdk.token.TokenList;
import com.bradato.util.query.PhraseHandler;
import com.bradato.util.query.QueryTraverser;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the terms of the phrase queries of a query tree into tokens, the way the field's
 * tokenizer splits indexed text: a term of one token keeps its place with the token's text, a
 * term of several tokens becomes an exact phrase of them.
 */
public abstract class QueryTokenizer extends QueryTraverser {

  private Schema schema;

  /** @return the tokenizing service */
  protected abstract TokenizerApi getTokenizer() throws BradatoException;

  /** @param schema the schema the fields of the queries belong to */
  public void setSchema(Schema schema) {
    this.schema = schema;
  }

  @Override
  protected Query rewriteQuery(Query query) {
    // Only phrase queries that have a phrase are rewritten; every other query is returned
    // unchanged.
    if (!(query instanceof PhraseQuery) || ((PhraseQuery) query).getPhrase() == null) {
      return query;
    }
    final PhraseQuery pq = (PhraseQuery) query;
    // Without a schema or a field name, the field is null, which makes the tokenizing service use
    // its default tokenizer.
    final SchemaField field = schema == null || pq.getField() == null ? null : schema.getField(pq.getField());
    pq.setPhrase(pq.getPhrase().rewrite(new PhraseHandler() {
      @Override
      public Phrase handlePhrase(Phrase phrase) {
        return phrase instanceof PhraseTerm ? tokenize((PhraseTerm) phrase, field) : phrase;
      }
    }));
    return pq;
  }

  private Phrase tokenize(PhraseTerm term, SchemaField field) {
    if (term.getText() == null) {
      return term;
    }
    TokenList tokens;
    try {
      tokens = getTokenizer().tokenize(field, getLocale(), term.getText());
    } catch (BradatoException e) {
      // The handler cannot throw the checked exception, so it is wrapped.
      throw new BradatoRuntimeException(e);
    }
    List<String> texts = new ArrayList<String>();
    for (Token t : tokens) {
      // Scope tokens carry no text to search for; only text tokens become terms.
      if (!t.isScope()) {
        texts.add(t.getText());
      }
    }
    // A term that yields no tokens, such as one of punctuation only, is kept as it was rather than
    // dropped.
    if (texts.isEmpty()) {
      return term;
    }
    if (texts.size() == 1) {
      term.setText(texts.get(0));
      return term;
    }
    // Several tokens must match as an exact phrase. For example, "wi-fi" split into "wi" and "fi"
    // matches only those two tokens in that order.
    PhraseNear exact = new PhraseNear(true, 0);
    for (String text : texts) {
      // Each part is a clone of the term, so it keeps the term's other settings and differs only
      // in its text.
      PhraseTerm part = term.clone();
      part.setText(text);
      exact.addTerm(part);
    }
    return exact;
  }
}

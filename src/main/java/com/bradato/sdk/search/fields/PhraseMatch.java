/*
 * Reports BOOLEAN and is written by openPhraseCall, which emits the name, field and phrase,
 * followed here by the closing parenthesis. It adds no parameters, so equality and hashing come
 * from PhraseExpression's field and phrase.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.phrase.Phrase;

/**
 * Whether a phrase matches a field of the document. Written PHRASEMATCH(field, 'text').
 */
public class PhraseMatch extends PhraseExpression {

  private static final long serialVersionUID = 1L;

  public PhraseMatch(String fieldName, Phrase phrase) {
    super(fieldName, phrase);
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.BOOLEAN;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openPhraseCall(buffer, "PHRASEMATCH");
    buffer.append(')');
  }
}

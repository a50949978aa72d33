package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.relevancy.ScoreMode;

/**
 * How well a phrase matches a field of the document, scored in a score mode (null for the field's).
 * Written PHRASESCORE(field, 'text') or PHRASESCORE(field, 'text'; MODE).
 */
public class PhraseScore extends PhraseExpression {

  private static final long serialVersionUID = 1L;

  /**
   * Settable after construction. It is part of parametersEqual but not of hashCode, so the hash
   * code does not change with it.
   */
  private ScoreMode scoreMode;

  public PhraseScore(String fieldName, Phrase phrase) {
    super(fieldName, phrase);
  }

  public ScoreMode getScoreMode() {
    return scoreMode;
  }

  public void setScoreMode(ScoreMode scoreMode) {
    this.scoreMode = scoreMode;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.FLOAT;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openPhraseCall(buffer, "PHRASESCORE");
    if (scoreMode != null) {
      // Only a set mode is written, after a semicolon.
      buffer.append("; ").append(scoreMode.name());
    }
    buffer.append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    return super.parametersEqual(other) && scoreMode == ((PhraseScore) other).scoreMode;
  }
}

package com.bradato.sdk.search.fields;

import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.ScopeTerm;
import com.bradato.sdk.search.query.phrase.SearchTerm;

/**
 * An expression about a phrase searched in a field. The phrase is written as a quoted string (a
 * search term) or as SCOPE('name') (a scope term); any other phrase is written as the quoted text
 * of the phrase, which reads back as a search term.
 */
abstract class PhraseExpression extends NamedFieldExpression {

  private static final long serialVersionUID = 1L;

  private final Phrase phrase;

  protected PhraseExpression(String fieldName, Phrase phrase) {
    super(fieldName, null);
    this.phrase = phrase;
  }

  public Phrase getPhrase() {
    return phrase;
  }

  /**
   * The call is left open so callers can append more arguments before the closing ')'.
   */
  protected void openPhraseCall(StringBuilder buffer, String name) {
    buffer.append(name).append('(');
    appendName(buffer, getFieldName()).append(", ");
    if (phrase instanceof ScopeTerm) {
      buffer.append("SCOPE(");
      appendString(buffer, ((ScopeTerm) phrase).getText()).append(')');
    } else if (phrase instanceof SearchTerm) {
      appendString(buffer, ((SearchTerm) phrase).getText());
    } else {
      // Other phrases are written as their toString text. A null phrase passes null to
      // appendString.
      appendString(buffer, phrase != null ? phrase.toString() : null);
    }
  }

  /**
   * Phrases are compared by class and text, as they do not define equality.
   */
  @Override
  protected boolean parametersEqual(FieldExpression other) {
    Phrase p = ((PhraseExpression) other).phrase;
    // Both sides are null, or both have the same class and the same toString text.
    return super.parametersEqual(other)
        && (phrase == null ? p == null : p != null && phrase.getClass() == p.getClass() && phrase.toString().equals(p.toString()));
  }

  @Override
  public int hashCode() {
    // Only the text is hashed, not the class. Equal expressions then always share a hash, and
    // equality still separates classes.
    return super.hashCode() * 31 + (phrase != null ? phrase.toString().hashCode() : 0);
  }
}

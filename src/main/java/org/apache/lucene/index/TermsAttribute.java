package org.apache.lucene.index;

import org.apache.lucene.util.Attribute;

/**
 * Token stream attribute through which a stream hands over, at its end, a whole {@link Terms}
 * of one document: terms with positions, offsets and payloads that are added to the field
 * besides the stream's own tokens.
 */
public interface TermsAttribute extends Attribute {

  /**
   * Null until a stream sets terms, and again after the attribute is cleared.
   */
  Terms getTerms();

  void setTerms(Terms terms);
}

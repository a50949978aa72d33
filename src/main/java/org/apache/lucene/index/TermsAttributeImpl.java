/*
 * Holds the Terms that a token stream hands over through TermsAttribute, so clear must reset it
 * and copyTo must pass it on.
 */
package org.apache.lucene.index;

import org.apache.lucene.util.AttributeImpl;
import org.apache.lucene.util.AttributeReflector;

/**
 * Default implementation of {@link TermsAttribute}, found by Lucene's attribute factory by name.
 */
public final class TermsAttributeImpl extends AttributeImpl implements TermsAttribute {
  /**
   * Null until set, and null again after each clear.
   */
  private Terms terms = null;

  @Override
  public Terms getTerms() {
    return terms;
  }

  @Override
  public void setTerms(final Terms terms) {
    this.terms = terms;
  }

  @Override
  public void clear() {
    terms = null;
  }

  /**
   * The target must be a TermsAttribute; a target of any other type throws ClassCastException.
   */
  @Override
  public void copyTo(final AttributeImpl target) {
    ((TermsAttribute) target).setTerms(terms);
  }

  @Override
  public void reflectWith(final AttributeReflector reflector) {
    reflector.reflect(TermsAttribute.class, "terms", terms);
  }
}

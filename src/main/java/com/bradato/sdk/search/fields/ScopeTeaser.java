package com.bradato.sdk.search.fields;

import com.bradato.sdk.search.HighlightMode;
import com.bradato.sdk.search.query.Query;

/**
 * A teaser whose fragments are the occurrences of a scope in the text. Written
 * SCOPETEASER(expr, 'scope'; setting=value, ...) with the teaser settings that are set.
 */
public class ScopeTeaser extends Teaser {

  private static final long serialVersionUID = 1L;

  /**
   * @param mode how the text is written, or null for the request's mode
   * @param expression the text
   * @param scope the scope whose occurrences are returned
   * @param query the query whose matches are highlighted, or null for the request's
   */
  public ScopeTeaser(HighlightMode mode, FieldExpression expression, String scope, Query query) {
    super(expression);
    setHighlightMode(mode);
    // Fragments are always on, so the teaser is made of the scope's occurrences.
    setFragment(Boolean.TRUE);
    // The scope is stored as the fragment scope, which getScope and toString read back.
    setFragmentScope(scope);
    setQuery(query);
  }

  public String getScope() {
    return getFragmentScope();
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "SCOPETEASER", expression);
    buffer.append(", ");
    appendString(buffer, getFragmentScope());
    // Only the settings that are set follow the scope.
    appendSettings(buffer, false);
    buffer.append(')');
  }
}

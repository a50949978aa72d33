package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.HighlightMode;
import com.bradato.sdk.search.query.Query;

import java.util.Arrays;

/**
 * The text of an expression with the query's matches highlighted, whole or as fragments around
 * the matches. Each setting left null takes the field's highlight properties. Written
 * TEASER(expr; setting=value, ...) with the settings that are set: field, fragment,
 * fragmentSize, numFragments, mergeFragments, fragmentScope, fallbackField, highlightMode,
 * highlightScope, matchScope, separator, tokenizer, whitelist=LIST('field', ...). The highlight
 * query is not written.
 */
public class Teaser extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  private String fieldName;
  private Boolean fragment;
  private Integer fragmentSize;
  private Integer numFragments;
  private Boolean mergeFragments;
  private String fragmentScope;
  private String fallbackField;
  private HighlightMode highlightMode;
  private String highlightScope;
  private String matchScope;
  private String separator;
  private String tokenizer;
  private String[] whitelist;
  private Query query;

  /**
   * A teaser of a stored field.
   */
  public Teaser(String fieldName) {
    this(fieldName, null);
  }

  public Teaser(String fieldName, String alias) {
    // The stored field's name is also kept as fieldName. appendSettings then sees that it matches
    // and leaves field= out, so new Teaser("body") prints as TEASER(body).
    super(new StoredField(fieldName), alias);
    this.fieldName = fieldName;
  }

  /**
   * A teaser of any expression; its highlight properties are those of the field set by
   * {@link #setFieldName}, or of the expression when it is a stored field.
   */
  public Teaser(FieldExpression expression) {
    // fieldName stays null here until setFieldName is called.
    super(expression);
  }

  /**
   * The field whose highlight properties apply, or null.
   */
  public String getFieldName() {
    if (fieldName != null) {
      return fieldName;
    }
    // Null when no name is set and the expression is not a stored field.
    return expression instanceof StoredField ? ((StoredField) expression).getFieldName() : null;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  /**
   * Whether fragments around the matches are returned instead of the whole text.
   */
  public Boolean isFragment() {
    return fragment;
  }

  public void setFragment(Boolean fragment) {
    this.fragment = fragment;
  }

  public Integer getFragmentSize() {
    return fragmentSize;
  }

  public void setFragmentSize(Integer fragmentSize) {
    this.fragmentSize = fragmentSize;
  }

  public Integer getNumFragments() {
    return numFragments;
  }

  public void setNumFragments(Integer numFragments) {
    this.numFragments = numFragments;
  }

  public Boolean isMergeFragments() {
    return mergeFragments;
  }

  public void setMergeFragments(Boolean mergeFragments) {
    this.mergeFragments = mergeFragments;
  }

  /**
   * The scope fragments are chosen by, such as "sentence".
   */
  public String getFragmentScope() {
    return fragmentScope;
  }

  public void setFragmentScope(String fragmentScope) {
    this.fragmentScope = fragmentScope;
  }

  /**
   * The field whose text is returned when nothing matches; "" for none.
   */
  public String getFallbackField() {
    return fallbackField;
  }

  public void setFallbackField(String fallbackField) {
    this.fallbackField = fallbackField;
  }

  public HighlightMode getHighlightMode() {
    return highlightMode;
  }

  public void setHighlightMode(HighlightMode highlightMode) {
    this.highlightMode = highlightMode;
  }

  /**
   * The name of the scope matches are marked with.
   */
  public String getHighlightScope() {
    return highlightScope;
  }

  public void setHighlightScope(String highlightScope) {
    this.highlightScope = highlightScope;
  }

  /**
   * Only matches inside this scope are highlighted.
   */
  public String getMatchScope() {
    return matchScope;
  }

  public void setMatchScope(String matchScope) {
    this.matchScope = matchScope;
  }

  /**
   * The text between fragments.
   */
  public String getSeparator() {
    return separator;
  }

  public void setSeparator(String separator) {
    this.separator = separator;
  }

  /**
   * The tokenizer the text is tokenized with to find the matches.
   */
  public String getTokenizer() {
    return tokenizer;
  }

  public void setTokenizer(String tokenizer) {
    this.tokenizer = tokenizer;
  }

  /**
   * The fields whose query terms are highlighted, or null for the field's setting.
   */
  public String[] getWhitelist() {
    // Copies are made in both directions, so callers never share the array held here.
    return whitelist != null ? whitelist.clone() : null;
  }

  public void setWhitelist(String... whitelist) {
    this.whitelist = whitelist != null ? whitelist.clone() : null;
  }

  /**
   * The query whose matches are highlighted, or null for the request's.
   */
  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  @Override
  public boolean isConstant() {
    // A teaser depends on the query's matches, so it is not constant even over a constant
    // argument.
    return false;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.STRING;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "TEASER", expression);
    appendSettings(buffer, true);
    buffer.append(')');
  }

  /**
   * Writes "; name=value, ..." for the settings that are set.
   */
  protected void appendSettings(StringBuilder buffer, boolean withFragmentScope) {
    // The first setting written is preceded by "; " and every later one by ", ". With nothing set,
    // nothing is appended, e.g. TEASER(body; fragmentSize=100, numFragments=3).
    String sep = "; ";
    // field= is written only when it differs from the name of the stored field that is the
    // argument.
    if (fieldName != null && !(expression instanceof StoredField && fieldName.equals(((StoredField) expression).getFieldName()))) {
      appendString(buffer.append(sep).append("field="), fieldName);
      sep = ", ";
    }
    // With withFragmentScope false, fragment and fragmentScope are left out. toString always
    // passes true.
    if (withFragmentScope && fragment != null) {
      buffer.append(sep).append("fragment=").append(fragment.booleanValue() ? "TRUE" : "FALSE");
      sep = ", ";
    }
    if (fragmentSize != null) {
      buffer.append(sep).append("fragmentSize=").append(fragmentSize);
      sep = ", ";
    }
    if (numFragments != null) {
      buffer.append(sep).append("numFragments=").append(numFragments);
      sep = ", ";
    }
    if (mergeFragments != null) {
      buffer.append(sep).append("mergeFragments=").append(mergeFragments.booleanValue() ? "TRUE" : "FALSE");
      sep = ", ";
    }
    if (withFragmentScope && fragmentScope != null) {
      appendString(buffer.append(sep).append("fragmentScope="), fragmentScope);
      sep = ", ";
    }
    if (fallbackField != null) {
      appendString(buffer.append(sep).append("fallbackField="), fallbackField);
      sep = ", ";
    }
    if (highlightMode != null) {
      buffer.append(sep).append("highlightMode=").append(highlightMode.name());
      sep = ", ";
    }
    if (highlightScope != null) {
      appendString(buffer.append(sep).append("highlightScope="), highlightScope);
      sep = ", ";
    }
    if (matchScope != null) {
      appendString(buffer.append(sep).append("matchScope="), matchScope);
      sep = ", ";
    }
    if (separator != null) {
      appendString(buffer.append(sep).append("separator="), separator);
      sep = ", ";
    }
    if (tokenizer != null) {
      appendString(buffer.append(sep).append("tokenizer="), tokenizer);
      sep = ", ";
    }
    if (whitelist != null) {
      // An empty whitelist is written as whitelist=LIST().
      buffer.append(sep).append("whitelist=LIST(");
      for (int i = 0; i < whitelist.length; i++) {
        if (i > 0) {
          buffer.append(", ");
        }
        appendString(buffer, whitelist[i]);
      }
      buffer.append(')');
    }
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    Teaser o = (Teaser) other;
    // getFieldName is compared rather than the field itself, so an explicit name and the same name
    // taken from a stored field compare equal. The query is compared although it is never written,
    // so two teasers that print alike can still differ.
    return same(getFieldName(), o.getFieldName()) && same(fragment, o.fragment) && same(fragmentSize, o.fragmentSize)
        && same(numFragments, o.numFragments) && same(mergeFragments, o.mergeFragments)
        && same(fragmentScope, o.fragmentScope) && same(fallbackField, o.fallbackField)
        && highlightMode == o.highlightMode && same(highlightScope, o.highlightScope)
        && same(matchScope, o.matchScope) && same(separator, o.separator) && same(tokenizer, o.tokenizer)
        && Arrays.equals(whitelist, o.whitelist) && same(query, o.query);
  }

  @Override
  public int hashCode() {
    // Only some settings are hashed. All of them, and more, are compared in parametersEqual, so
    // equal teasers always have equal hashes.
    return super.hashCode() * 31 + hash(getFieldName(), fragment, fragmentSize, numFragments, fragmentScope, highlightMode);
  }
}

package com.bradato.lucene.schema;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.document.cache.StringField;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.search.spans.TermQuery;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.search.relevancy.ScoreMode;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.util.BytesRef;

/**
 * Specific implementation of {@link FieldDef} for the ID field
 */
public final class IdFieldInfo extends FieldDef {
  
  /**
   * Constructor
   * 
   * @param properties properties
   */
  public IdFieldInfo(final FieldProperties properties) {
    // The name ".id" is fixed and must match the ".id" key that IndexSchema registers this field
    // under.
    super(".id", properties);
  }
  
  @Override
  public void collectFieldNames(final Set<String> set) {
    // Only ".id" is reported, because this field has no wildcard, facet or sort variant.
    collectFieldName(set, ".id");
  }

  /**
   * Field type
   */
  @Override
  public FieldType getType() {
    // IDs are typed as strings, so a join against another field needs that field to be STRING too.
    return FieldType.STRING;
  }  

  /**
   * Search field
   */
  @Override
  public String getSearchField() {
    // Searching and storing both use the bare ".id" name.
    return this.name;
  }
  
  /**
   * Stored field
   */
  @Override
  public String getStoredField() {
    return this.name;
  }
  
  /**
   * Not joinable
   */
  @Override
  public String getJoinField() {
    return null;
  }
  
  /**
   * No wildcard field
   */
  @Override
  public String getWildcardField() {
    return null;
  }
  
  /**
   * Not facetable
   */
  @Override
  public String getFacetField() {
    return null;
  }
  
  /**
   * No sort field
   */
  @Override
  public String getSortField() {
    return null;
  }
  
  /**
   * Internal
   */
  @Override
  public boolean isInternal() {
    return true;
  }
  
  /**
   * Searchable
   */
  @Override
  public boolean isSearchEnabled() {
    return true;
  }
  
  /**
   * Displayable
   */
  @Override
  public boolean isDisplayEnabled() {
    return true;
  }
  
  /**
   * Always relevant
   */
  @Override
  public boolean isRelevancyEnabled() {
    return true;
  }
  
  /**
   * Format data
   * 
   * @param value value
   * @param term phrase term or null
   * @param locale locale or null
   * @param facet facet flag
   * @return indexed ID
   */
  @Override
  public BytesRef encodeTermBytes(final String value, final PhraseTerm term, final Locale locale, final boolean facet) {
    // No lowercasing on IDs
    return LuceneUtils.toIndexedId(value);
  }

  @Override
  public StringField decodeString(final String wildcardField, final byte[] data) {
    return new StringField(wildcardField, data);
  }

  @Override
  public BradatoQuery toQuery(final String field, final BytesRef wildcardField, final ScoreMode scoreMode) throws IOException {
    // The caller's score mode is ignored: an ID match always scores as constant.
    return new TermQuery(field, wildcardField, ScoreMode.CONSTANT);
  }
  
  @Override
  public BradatoQuery createMatchAllQuery(final QueryRegistry registry, final float boost) {
    // Match-all is delegated to the registry, which applies the boost.
    return registry.getMatchAllDocsQuery(boost);
  }
}

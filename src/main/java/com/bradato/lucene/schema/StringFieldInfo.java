/*
 * Describes a string field indexed as whole, untokenized terms. The constructor uses the schema
 * flags and field properties to pick the Lucene field names for stored doc values, exact-match
 * index terms, facet terms, sort values, joins and prefix-wildcard terms, and leaves a name null
 * when its feature is off. The query side reads these names through the getters and builds term
 * bytes with encodeTermBytes. addIndexField writes each value under the same names, so both sides
 * must apply the same indexLowercase rule or exact and wildcard lookups will miss.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.analysis.PrefixWildcardFilter;
import com.bradato.lucene.index.document.BytesRefField;
import com.bradato.lucene.index.document.IndexField;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.token.TokenAnnotation;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;

public final class StringFieldInfo extends VarCharFieldInfo {
  private final boolean indexed;
  private final boolean faceted;
  private final boolean stored;

  private final boolean createFacetIndex;
  private final boolean storeDocValues;
  private final String storedField;
  private final String indexField;
  private final String facetField;
  private final String sortField;
  private final String joinField;
  private final String wildcardField;

  public StringFieldInfo(String name, FieldProperties properties) {
    super(name, properties);

    SchemaField field = properties.schemaField;
    this.indexed = field.isIndexed();
    this.faceted = field.isFacet();
    this.stored  = field.isStored();
    // Doc values need both the stored flag and the property, so an unstored field never gets doc
    // values, whatever the property says.
    this.storeDocValues = stored && properties.storeDocValues();
    this.storedField = FieldType.STRING.facetFieldName(name);
    this.indexField  = FieldType.STRING.facetFieldName(name, properties.indexLowercase);
    this.sortField   = field.isSort() ? FieldType.STRING.sortFieldName(name) : null;

    // When the index field keeps the raw text, its terms already equal the facet values, so
    // faceting reuses it and no extra term is written. With lowercased indexing, a faceted field
    // instead gets its own raw term under the stored-field name. For example, indexed plus
    // indexLowercase plus faceted gives facetField = storedField and createFacetIndex = true.
    if (indexed && !properties.indexLowercase) {
      this.facetField = indexField;
      this.createFacetIndex = false;
    } else if (faceted) {
      this.facetField = storedField;
      this.createFacetIndex = true;
    } else {
      this.facetField = null;
      this.createFacetIndex = false;
    }
    // Joins use the first available of these: doc values under the stored name, then the facet
    // field, then the index field. If none exists, joining is off.
    if (storeDocValues) {
      this.joinField = storedField;
    } else if (facetField != null) {
      this.joinField = facetField;
    } else if (indexed) {
      this.joinField = indexField;
    } else {
      this.joinField = null;
    }
    // A wildcard field exists only for indexed fields where both wildcardStep and
    // wildcardMaxLength are positive. A zero in either turns prefix-wildcard indexing off.
    if (indexed && properties.wildcardStep > 0 && properties.wildcardMaxLength > 0) {
      this.wildcardField = FieldType.STRING.wildcardFieldName(name, properties.indexLowercase);
    } else {
      this.wildcardField = null;
    }
  }

  @Override
  public void collectFieldNames(Set<String> names) {
    collectFieldName(names, storedField);
    collectFieldName(names, indexField);
    collectFieldName(names, facetField);
    collectFieldName(names, joinField);
    collectFieldName(names, sortField);
    collectFieldName(names, wildcardField);
  }

  @Override
  public boolean storeDocValues() {
    return storeDocValues;
  }

  @Override
  public boolean isSearchEnabled() {
    return indexed;
  }

  @Override
  public boolean isDisplayEnabled() {
    return stored;
  }

  @Override
  public boolean isFacetEnabled() {
    return faceted;
  }

  @Override
  public boolean isSortEnabled() {
    return sortField != null;
  }

  @Override
  public String getStoredField() {
    return storedField;
  }

  @Override
  public String getSearchField() {
    return indexField;
  }

  @Override
  public String getJoinField() {
    return joinField;
  }

  @Override
  public String getFacetField() {
    return facetField;
  }

  @Override
  public String getSortField() {
    return sortField;
  }

  @Override
  public String getWildcardField() {
    return wildcardField;
  }

  @Override
  public BytesRef encodeTermBytes(String text, PhraseTerm term, Locale locale, boolean facet) {
    // Null or empty query text gives a null term rather than an empty one, and callers must accept
    // a null result.
    if (text == null || text.length() == 0) {
      return null;
    }
    // Facet terms, case-sensitive terms, and fields indexed without lowercasing keep their case.
    // Otherwise the text is lowercased with the query locale, or English when that locale is null.
    if (facet || term.containsAnnotation(TokenAnnotation.CASE_SENSITIVE) || !properties.indexLowercase) {
      return new BytesRef(text);
    } else {
      return new BytesRef(toLowerCase(text, locale));
    }
  }

  @Override
  public void addIndexField(Collection<IndexableField> doc, IndexableField[] values, int count) throws IOException {
    // The superclass adds the sort and collation doc values, taken from the first value only.
    super.addIndexField(doc, values, count);

    for (int i = 0; i < count; i++) {
      String text = values[i].stringValue();

      if (storeDocValues) {
        doc.add(new SortedSetDocValuesField(storedField, new BytesRef(text)));
      }

      if (createFacetIndex) {
        // Only add if we need to distinguish between facetField and indexField
        doc.add(new BytesRefField(facetField, text));
      }
      if (indexed) {
        // The same possibly-lowercased term feeds both the exact index field and the wildcard
        // field, so the two stay consistent with each other.
        String term = properties.indexLowercase ? text.toLowerCase() : text;
        doc.add(new BytesRefField(indexField, term));
        if (wildcardField != null) {
          doc.add(new WildcardIndexField(wildcardField, properties, term));
        }
      }

    }
  }

  /**
   * An index field whose token stream is wrapped by PrefixWildcardFilter, configured from the
   * field properties, so the one value is indexed as extra prefix terms under the wildcard field
   * name.
   */
  private static final class WildcardIndexField extends IndexField {
    private final FieldProperties properties;

    public WildcardIndexField(String name, FieldProperties properties, String value) {
      super(name, value);
      this.properties = properties;
    }

    @Override
    public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse) {
      return PrefixWildcardFilter.wrap(super.tokenStream(analyzer, reuse), properties);
    }

  }

}

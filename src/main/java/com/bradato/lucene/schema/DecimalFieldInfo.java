/*
 * Field definition for decimal values, which are normalised through a DecimalRegister to the
 * schema's precision and scale and kept as byte terms. The constructor derives the Lucene field
 * names from the schema flags: an index field that also serves search, storage and faceting; a
 * join field that reuses it; a sort field for sorted doc values; and a wildcard field whose text
 * is split by DecimalRangeFilter for prefix range searches. Range searches use PrefixRange on the
 * wildcard field when it exists and otherwise TermRangeSpan on the index field. Faceting runs
 * through a cached or a direct Facet only above the builder's cutoff. Rounding failures surface as
 * IllegalArgumentException and are reported as BradatoIOException.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.analysis.DecimalRangeFilter;
import com.bradato.lucene.document.cache.DecimalField;
import com.bradato.lucene.document.fields.DocValuesProducer;
import com.bradato.lucene.document.fields.SortedDocValuesProducer;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.index.document.BytesRefField;
import com.bradato.lucene.index.document.IndexField;
import com.bradato.lucene.search.facet.DecimalTerms;
import com.bradato.lucene.search.facet.DirectFacet;
import com.bradato.lucene.search.facet.Facet;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.search.facet.FacetLoader;
import com.bradato.lucene.search.sort.SortComparator;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.search.sort.SortMode;
import com.bradato.lucene.search.sort.StringValuesComparator;
import com.bradato.lucene.search.spans.MultiTermSpan;
import com.bradato.lucene.search.spans.PrefixRange;
import com.bradato.lucene.search.spans.TermFilter;
import com.bradato.lucene.search.spans.TermRangeSpan;
import com.bradato.lucene.util.DecimalRegister;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.search.query.phrase.TermRange;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;

public final class DecimalFieldInfo extends FieldDef {

  private final boolean indexed;
  private final boolean stored;
  /**
   * Doc values need both the stored flag and the properties setting.
   */
  private final boolean storeDocValues;
  /**
   * Always set; getSearchField, getStoredField and getFacetField all return this name.
   */
  private final String indexField;
  private final String sortField;
  /**
   * Same name as indexField when the field is indexed or stores doc values, otherwise null.
   */
  private final String joinField;
  /**
   * Null unless the field is indexed and both wildcardStep and wildcardMaxLength are positive.
   */
  private final String wildcardField;

  public DecimalFieldInfo(String name, FieldProperties properties) {
    super(name, properties);

    SchemaField field = properties.schemaField;
    this.stored = field.isStored();
    this.storeDocValues = stored && properties.storeDocValues();
    // Faceting reads indexed terms, so a facet-only field also counts as indexed.
    this.indexed = field.isIndexed() || field.isFacet();
    this.indexField = FieldType.DECIMAL.facetFieldName(name);
    this.joinField = indexed || storeDocValues ? indexField : null;
    this.sortField = field.isSort() ? FieldType.DECIMAL.sortFieldName(name) : null;
    if (indexed && properties.wildcardStep > 0 && properties.wildcardMaxLength > 0) {
      wildcardField = FieldType.DECIMAL.wildcardFieldName(name);
    } else {
      wildcardField = null;
    }
  }

  @Override
  public void collectFieldNames(Set<String> names) {
    collectFieldName(names, indexField);
    collectFieldName(names, sortField);
    collectFieldName(names, joinField);
    collectFieldName(names, wildcardField);
  }

  @Override
  public FieldType getType() {
    return FieldType.DECIMAL;
  }

  @Override
  public boolean storeDocValues() {
    return storeDocValues;
  }

  @Override
  public boolean isRealTime() {
    return properties.realTime;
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
    return indexed;
  }

  @Override
  public boolean isSortEnabled() {
    return sortField != null;
  }

  @Override
  public boolean isRelevancyEnabled() {
    return properties.indexRelevancy;
  }

  @Override
  public String getSearchField() {
    return indexField;
  }

  @Override
  public String getStoredField() {
    return indexField;
  }

  @Override
  public String getJoinField() {
    return joinField;
  }

  @Override
  public String getWildcardField() {
    return wildcardField;
  }

  @Override
  public String getFacetField() {
    return indexField;
  }

  @Override
  public String getSortField() {
    return sortField;
  }

  @Override
  public DecimalTerms getFacetTerms(Resources malloc, int count) throws BradatoIOException {
    return new DecimalTerms(malloc, count);
  }

  /**
   * Takes the reader's cached facet when properties.facetCached() is set, and otherwise a
   * DirectFacet over the reader; a field without faceting throws instead.
   */
  private Facet getFacet(Resources malloc, CoreReader reader) throws IOException {
    if (isFacetEnabled()) {
      if (properties.facetCached()) {
        return reader.getFacet(malloc, this);
      } else {
        return new DirectFacet(reader, this);
      }
    } else {
      throw new BradatoIOException(SchemaError.UNKNOWN_FACET_ERROR, "Faceting not supported for field: %s", name);
    }
  }

  @Override
  public Facet loadFacet(Resources malloc, LeafReader reader) throws IOException {
    return new FacetLoader(malloc, reader, this).load();
  }

  @Override
  public void facet(Resources malloc, CoreReader reader, DocIdList[] docs, FacetBuilder facet) throws IOException {
    facet.setDisplayName(getSchemaField().getDisplayName());
    // At or below the builder's cutoff nothing is counted here and only the display name is set.
    if (DocIdList.size(docs) > facet.getCutoff()) {
      Facet cache = getFacet(malloc, reader);
      if (cache != null) {
        // The time spent faceting is measured in nanoseconds and reported to CacheUtils in
        // milliseconds.
        long startTime = System.nanoTime();
        cache.facet(facet, docs);
        CacheUtils.facetRequested(this, LuceneUtils.nanosToMillis(System.nanoTime() - startTime));
      }
    }
  }

  @Override
  public MultiTermSpan toSpan(TermRange range, Locale locale, boolean facet) throws BradatoIOException {
    try {
      DecimalRegister decimal = new DecimalRegister();
      BytesRef lowerText = toBytesRef(decimal, range.getLowerTerm());
      BytesRef upperText = toBytesRef(decimal, range.getUpperTerm());
      float boost = LuceneUtils.toLuceneBoost(range.getBoost());

      // With neither bound given there is nothing to restrict, and null is returned.
      if (lowerText == null && upperText == null) {
        return null;
      } else if (wildcardField != null) {
        // A missing lower bound becomes a term with empty text, which sorts before every other
        // term, while a missing upper bound stays null.
        Term lowerTerm = lowerText != null ? new Term(wildcardField, lowerText) : new Term(wildcardField, "");
        Term upperTerm = upperText != null ? new Term(wildcardField, upperText) : null;
        return new PrefixRange(TermFilter.DECIMAL_RANGE, properties, lowerTerm, upperTerm,
            range.isIncludeLower(), range.isIncludeUpper(),
            properties.wildcardStep, properties.wildcardMaxLength, boost);
      } else {
        Term lowerTerm = lowerText != null ? new Term(indexField, lowerText) : new Term(indexField, "");
        Term upperTerm = upperText != null ? new Term(indexField, upperText) : null;
        return new TermRangeSpan(getTermFilter(), properties, lowerTerm, upperTerm,
            range.isIncludeLower(), range.isIncludeUpper(), boost);
      }
    } catch (IllegalArgumentException e) {
      // Parse and rounding failures from toDecimal arrive as IllegalArgumentException and are
      // reported with the field name and the message.
      throw new BradatoIOException(getName(), SchemaError.ILLEGAL_FIELD_VALUE_ERROR, e,
          "Illegal field value for '%s': %s", name, e.getMessage());
    }
  }

  @Override
  public DocValuesProducer getDocValues(String output) throws IOException {
    // Sorted fields read their values back from the single-valued sort doc values; other fields
    // use the superclass behaviour.
    if (sortField != null) {
      return new SortedDocValuesProducer(output, getType(), getSortField());
    } else {
      return super.getDocValues(output);
    }
  }

  @Override
  public SortComparator getSortComparator(SortInfo sort, SortMode order) throws IOException {
    if (sortField != null) {
      return new StringValuesComparator(sortField, sort, order);
    }

    return super.getSortComparator(sort, order);
  }

  /**
   * Sets the value and then applies the schema's precision and scale. An ArithmeticException is
   * rethrown as IllegalArgumentException, because toSpan catches only that type.
   */
  private void toDecimal(DecimalRegister decimal, Object value) {
    try {
      decimal.setValue(value);
      decimal.setPrecision(properties.decimalPrecision, properties.decimalScale);
    } catch (ArithmeticException e) {
      // An unimplied rounding necessary exception. Convert to illegal argument
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * A null value yields null, which toSpan treats as an open bound.
   */
  private BytesRef toBytesRef(DecimalRegister decimal, Object value) {
    if (value != null) {
      toDecimal(decimal, value);
      return decimal.toBytesRef();
    } else {
      return null;
    }
  }

  @Override
  public DecimalField getStoredField(String name, Locale locale, Object value) {
    if (value != null) {
      DecimalRegister decimal = new DecimalRegister();
      toDecimal(decimal, value);
      return new DecimalField(name, decimal);
    } else {
      return null;
    }
  }

  @Override
  public void addIndexField(Collection<IndexableField> doc, IndexableField[] values, int count) throws IOException {
    // SortedDocValuesField holds one value per document, so only the first value is used for
    // sorting; values[0] has to exist whenever sortField is set.
    if (sortField != null) {
      doc.add(new SortedDocValuesField(sortField, values[0].binaryValue()));
    }
    for (int i = 0; i < count; i++) {
      BytesRef bytes = values[i].binaryValue();
      if (indexField != null) {
        doc.add(new BytesRefField(indexField, bytes));
      }
      if (wildcardField != null) {
        // Wildcard terms are built from the UTF-8 text of the encoded bytes and split by
        // RangeIndexField.
        doc.add(new RangeIndexField(wildcardField, properties, bytes.utf8ToString()));
      }
      // Doc values can hold several values, so each value is added under the indexField name.
      if (storeDocValues) {
        doc.add(new SortedSetDocValuesField(indexField, bytes));
      }
    }
  }

  @Override
  public BytesRef encodeTermBytes(String text, PhraseTerm term, Locale locale, boolean facet) {
    // Query text goes through the same toDecimal normalisation as stored values and range bounds,
    // so the encoded bytes are comparable.
    DecimalRegister decimal = new DecimalRegister();
    toDecimal(decimal, text);
    return decimal.toBytesRef();
  }

  @Override
  public DecimalField decodeBinary(String name, byte[] value) {
    // The bytes are wrapped as given, with no precision or scale applied.
    DecimalField field = new DecimalField(name);
    field.setBinary(new BytesRef(value));
    return field;
  }

  /**
   * Wraps the field's token stream in DecimalRangeFilter with wildcardStep, the same step that
   * toSpan passes to PrefixRange when searching wildcardField.
   */
  private static final class RangeIndexField extends IndexField {
    final FieldProperties properties;

    public RangeIndexField(String name, FieldProperties properties, String value) {
      super(name, value);
      this.properties = properties;
    }

    @Override
    public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse) {
      return new DecimalRangeFilter(super.tokenStream(analyzer, reuse), properties.wildcardStep);
    }
  }
}

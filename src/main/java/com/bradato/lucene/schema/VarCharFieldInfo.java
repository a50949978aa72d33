/*
 * Base for all string-typed fields. Subclasses supply the field names and encodeTermBytes, and
 * this class uses them to turn ranges, wildcards, regexes, fuzzy terms and equality constants into
 * spans and queries. It also chooses the facet source and sort comparator, and prepares stored,
 * sort and collation values. Length limits come from the properties: a value longer than
 * indexMaxLength is rejected, while storeMaxChars and sortMaxLength only shorten a value.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.document.cache.StringField;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.fields.DocValuesProducer;
import com.bradato.lucene.document.fields.SortedDocValuesProducer;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.search.facet.DirectFacet;
import com.bradato.lucene.search.facet.Facet;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.search.facet.FacetLoader;
import com.bradato.lucene.search.facet.StringTerms;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.sort.BytesValuesComparator;
import com.bradato.lucene.search.sort.SortComparator;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.search.sort.SortMode;
import com.bradato.lucene.search.sort.StringValuesComparator;
import com.bradato.lucene.search.spans.FuzzyTermSpan;
import com.bradato.lucene.search.spans.MultiTermSpan;
import com.bradato.lucene.search.spans.PrefixRange;
import com.bradato.lucene.search.spans.RegexSpan;
import com.bradato.lucene.search.spans.TermFilter;
import com.bradato.lucene.search.spans.TermQuery;
import com.bradato.lucene.search.spans.TermRangeSpan;
import com.bradato.lucene.search.spans.WildcardSpan;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.search.query.phrase.FuzzyTerm;
import com.bradato.sdk.search.query.phrase.RegexTerm;
import com.bradato.sdk.search.query.phrase.TermRange;
import com.bradato.sdk.search.query.phrase.WildcardTerm;
import com.bradato.sdk.search.relevancy.ScoreMode;
import com.bradato.util.XMLUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;

import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;
import org.w3c.dom.Document;

public abstract class VarCharFieldInfo extends FieldDef {
  private final String collateField;

  public VarCharFieldInfo(String name, FieldProperties properties) {
    super(name, properties);
    // The collation sort field exists only when the properties enable collation. When it is null,
    // sorting falls back to the plain sort field.
    this.collateField = properties.isCollate() ? FieldType.STRING.sortFieldName(name, true /* collated */) : null;
  }

  @Override
  public final FieldType getType() {
    return FieldType.STRING;
  }

  @Override
  public String getCollateField() {
    return collateField;
  }

  @Override
  public final boolean isRealTime() {
    return properties.realTime;
  }

  @Override
  public final boolean isRelevancyEnabled() {
    return properties.indexRelevancy;
  }

  @Override
  public final boolean isLowerCase() {
    return properties.indexLowercase;
  }

  @Override
  public MultiTermSpan toSpan(TermRange range, Locale locale, boolean facet) throws BradatoIOException {
    String wildcardField = getWildcardField();
    // Range terms are matched on the facet field when faceting. Otherwise they use the wildcard
    // field if one exists, and the search field if not.
    String defaultRangeField = wildcardField != null ? wildcardField : getSearchField();
    String rangeField = facet ? getFacetField() : defaultRangeField;
    String lower = range.getLowerTerm();
    String upper = range.getUpperTerm();
    Term lowerTerm, upperTerm;

    // A null upper bound leaves the range open. An empty one becomes an empty term directly,
    // skipping encodeTermBytes, which in the string field returns null for empty text.
    if (upper == null) {
      upperTerm = null; // Open ended from lower term
    } else if (upper.length() == 0) {
      upperTerm = new Term(rangeField, ""); // Empty string
    } else {
      upperTerm = new Term(rangeField, this.encodeTermBytes(upper, range, locale, facet));
    }

    // A missing or empty lower bound becomes the empty term, the lowest possible, but only when
    // there is an upper bound. With neither bound there is no span, and the result is null.
    if (lower == null || lower.length() == 0) {
      if (upperTerm == null) {
        return null; // No bounds on either side
      } else {
        lowerTerm = new Term(rangeField, ""); // Empty string
      }
    } else {
      lowerTerm = new Term(rangeField, this.encodeTermBytes(lower, range, locale, facet));
    }

    float boost = LuceneUtils.toLuceneBoost(range.getBoost());

    // Facet ranges compare the raw facet terms with the default filter, and never go through the
    // prefix-wildcard terms.
    if (facet) {
      return new TermRangeSpan(TermFilter.DEFAULT, properties, lowerTerm, upperTerm,
          range.isIncludeLower(), range.isIncludeUpper(), boost);
    }

    // A wildcard field holds prefix terms, so the range is built as a PrefixRange using the same
    // step and maximum length that were used when indexing.
    if (wildcardField != null) {
        return new PrefixRange(properties, lowerTerm, upperTerm, range.isIncludeLower(), range.isIncludeUpper(),
            properties.wildcardStep, properties.wildcardMaxLength, boost);

    }

    return new TermRangeSpan(this.getTermFilter(), properties, lowerTerm, upperTerm,
        range.isIncludeLower(), range.isIncludeUpper(), boost);
  }

  @Override
  public StringTerms getFacetTerms(Resources malloc, int count) throws BradatoIOException {
    return new StringTerms(malloc, count);
  }

  @Override
  public Facet loadFacet(Resources malloc, LeafReader reader) throws IOException {
    return new FacetLoader(malloc, reader, this).load();
  }

  /**
   * Throws if faceting is off. Otherwise it returns the reader's cached facet when caching is
   * enabled, or reads the facet field directly with DirectFacet.
   */
  private Facet getFacet(Resources malloc, CoreReader reader) throws IOException {
    if (!isFacetEnabled()) {
      throw new BradatoIOException(SchemaError.UNKNOWN_FACET_ERROR,
          "Faceting not supported for field: %s", name);
    } else if (properties.facetCached()) {
      return reader.getFacet(malloc, this);
    } else {
      return new DirectFacet(reader, this);
    }
  }

  @Override
  public void facet(Resources malloc, CoreReader reader, DocIdList[] docs, FacetBuilder facet) throws IOException {
    facet.setDisplayName(getSchemaField().getDisplayName());

    // A token facet always runs, whatever the cutoff. A value facet runs only when the matching
    // document count is above the cutoff, and at or below it this method adds no buckets.
    if (facet.getRequest().isFacetTokens()) {
      // Facet directly on the tokens of the search field
      Facet cache = new DirectFacet(reader, this, getSearchField(), TermFilter.TOKENIZED);

      long start = System.nanoTime();
      facet.setAttribute("tokenized", true);
      cache.facet(facet, docs);
      // The elapsed nanoseconds are converted to milliseconds and reported to CacheUtils for this
      // field.
      CacheUtils.facetRequested(this, LuceneUtils.nanosToMillis(System.nanoTime() - start));
    } else if (DocIdList.size(docs) > facet.getCutoff()) {
      Facet cache = getFacet(malloc, reader);
      if (cache != null) {
        long start = System.nanoTime();
        cache.facet(facet, docs);
        CacheUtils.facetRequested(this, LuceneUtils.nanosToMillis(System.nanoTime() - start));
      }
    }
  }

  @Override
  public DocValuesProducer getDocValues(String output) throws IOException {
    String sortField = this.getSortField();

    // Use sorted doc values if a sort field exists
    if (sortField != null) {
      return new SortedDocValuesProducer(output, this.getType(), sortField);
    } else {
      return super.getDocValues(output);
    }
  }

  @Override
  public SortComparator getSortComparator(SortInfo sort, SortMode order) throws IOException {
    // A collation key comparator takes priority over the plain sort field when both exist.
    if (collateField != null) {
      return new BytesValuesComparator(collateField, sort, order);
    }

    String sortField = this.getSortField();
    if (sortField != null) {
      return new StringValuesComparator(sortField, sort, order);
    } else {
      return super.getSortComparator(sort, order);
    }
  }

  @Override
  public final StringField decodeString(String name, byte[] value) {
    return new StringField(name, value);
  }

  private String maxLengthExceeded(String value) {
    // Long values are shortened in the message. For example, an 80-character value shows its first
    // 47 characters followed by "...", so at most 50 characters are shown.
    if (value.length() < 50) {
      return String.format("Exceeds %d characters: %s", properties.indexMaxLength, value);
    } else {
      return String.format("Exceeds %d characters: %s...", properties.indexMaxLength, value.substring(0, 47));
    }
  }

  @Override
  protected boolean validate(IngestFieldValue value) {
    // Text longer than indexMaxLength throws, empty text is rejected, any other non-null value is
    // accepted, and null is rejected.
    Object v = value.getValue();
    if (v instanceof CharSequence) {
      CharSequence text = (CharSequence) v;
      if (text.length() > properties.indexMaxLength) {
        throw new IllegalArgumentException(maxLengthExceeded(text.toString()));
      } else if (text.length() > 0) {
        return true;
      }
    } else if (v != null) {
      return true;
    }
    return false;
  }

  /**
   * A null locale falls back to English, so lowercasing never depends on the JVM's default locale.
   */
  protected final String toLowerCase(String value, Locale locale) {
    if (locale == null) {
      return value.toLowerCase(Locale.ENGLISH);
    } else {
      return value.toLowerCase(locale);
    }
  }

  /**
   * An XML Document is pretty-printed, and an empty string is turned into null, so empty values
   * count as absent.
   */
  private String toString(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof Document) {
      return XMLUtils.prettyPrint((Document) value, 0);
    } else {
      String str = value.toString();
      return str.length() == 0 ? null : str;
    }
  }

  /**
   * Throws when the text exceeds indexMaxLength, and returns null for null or empty values.
   */
  protected final String encodeFacetValue(Object value) {
    String text = toString(value);

    if (text == null) {
      return null;
    } else if (text.length() > properties.indexMaxLength) {
      throw new IllegalArgumentException(maxLengthExceeded(text));
    } else {
      return text;
    }
  }

  /**
   * After the index-length check, the stored text is cut to storeMaxChars. For example, with
   * storeMaxChars 10, a 25-character value is stored as its first 10 characters.
   */
  private String encodeStoredValue(Object value) {
    String text = encodeFacetValue(value);

    if (text != null && text.length() > properties.storeMaxChars) {
      return text.substring(0, properties.storeMaxChars);
    } else {
      return text;
    }
  }

  @Override
  public final CacheField getStoredField(String fieldName, Locale locale, Object value) {
    String text = encodeStoredValue(value);
    // Returns no field when the value is null or empty.
    return text != null ? new StringField(fieldName, text) : null;
  }

  private String truncate(String value, int maxLength) {
    return value.length() > maxLength ? value.substring(0, maxLength) : value;
  }

  @Override
  public void addIndexField(Collection<IndexableField> doc, IndexableField[] values, int count) throws IOException {
    // Only the first value feeds sorting. It is cut to sortMaxLength, and any other values of a
    // multi-valued field do not affect sort order.
    String sortField = getSortField();

    if (sortField != null) {
      String text = truncate(values[0].stringValue(), properties.sortMaxLength);
      doc.add(new SortedDocValuesField(sortField, new BytesRef(text)));
      if (collateField != null) {
        // Collate field uses a collation key instead
        byte[] bytes = properties.collate(text);
        if (bytes != null) {
          doc.add(new SortedDocValuesField(collateField, new BytesRef(bytes)));
        }
      }
    }
  }

  @Override
  public BradatoQuery toQuery(CompareOperator op, ConstantValue value) throws IOException {
    String facetField = getFacetField();
    // Only equality on a field with a facet field becomes a query, matching the raw value with
    // constant score. Any other case returns null, which callers must handle.
    if (op == CompareOperator.EQ && facetField != null) {
      return new TermQuery(facetField, toString(value.objectValue()), ScoreMode.CONSTANT);
    } else {
      return null;
    }
  }

  @Override
  public WildcardSpan toSpan(WildcardTerm term, Locale locale, boolean facet) throws IOException {
    String fieldName = facet ? getFacetField() : getSearchField();
    BytesRef bytes = this.encodeTermBytes(term.getText(), term, locale, facet);
    return new WildcardSpan(this.getTermFilter(), fieldName, properties,
        bytes.utf8ToString(),
        LuceneUtils.toLuceneBoost(term.getBoost()));
  }

  @Override
  public RegexSpan toSpan(RegexTerm term, Locale locale, boolean facet) throws IOException {
    String fieldName = facet ? getFacetField() : getSearchField();
    BytesRef bytes = this.encodeTermBytes(term.getText(), term, locale, facet);
    return new RegexSpan(this.getTermFilter(), fieldName, properties,
        bytes.utf8ToString(),
        LuceneUtils.toLuceneBoost(term.getBoost()));
  }

  @Override
  public MultiTermSpan toSpan(FuzzyTerm term, Locale locale, int maxTerms, boolean facet) throws IOException {
    String fieldName = facet ? getFacetField() : getSearchField();
    return new FuzzyTermSpan(fieldName, this.encodeTermBytes(term.getText(), term, locale, facet),
        this.getEditDistance(term.getText(), term.getSimilarity()), term.getPrefixLength(), maxTerms,
        LuceneUtils.toLuceneBoost(term.getBoost()));
  }

  private static int getEditDistance(String text, int similarity) {
    // Convert a text based similarity value (percentage) into an edit distance
    // Edit distance is kept between 1 and 2 characters
    double editFactor = (1 - similarity * .01d);
    // Example: with similarity 80 the factor is 0.2, so a 6-character word gives (int) 1.2 = 1
    // edit and a 15-character word gives 3, clamped to 2. Similarity 100 gives 0, which is raised
    // to 1.
    return Math.min(Math.max((int) (editFactor * text.length()), 1), 2);
  }
}

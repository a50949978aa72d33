/*
 * Shared field definition for types whose values are indexed as single encoded byte terms, with
 * value encoding left to subclasses through encodeBinary and encodeField. The constructor derives
 * the stored, index, sort and join field names from the schema flags, and the capability checks
 * and getters answer from which of those names are set. Search and faceting share the index field,
 * which reuses the stored field's name. Facet requests above a size cutoff go to a direct or
 * reader-cached facet and are timed, and term ranges are encoded into a TermRangeSpan.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.search.facet.DirectFacet;
import com.bradato.lucene.search.facet.Facet;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.search.facet.FacetLoader;
import com.bradato.lucene.search.spans.MultiTermSpan;
import com.bradato.lucene.search.spans.TermRangeSpan;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.search.query.phrase.TermRange;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;

abstract class BinaryFieldInfo extends FieldDef {

    protected final boolean stored;
    protected final boolean storeDocValues;
    protected final String storedField;
    protected final String indexField;
    protected final String sortField;
    private final String joinField;

    public BinaryFieldInfo(FieldType type, String name, FieldProperties properties) {

        super(name, properties);

        SchemaField field = properties.schemaField;

        // Define all of the field names
        stored = field.isStored();
        // The stored name comes from the type's facet naming, so the stored, doc-value and index
        // fields share one name.
        storedField = type.facetFieldName(name);
        // Doc values are written only for stored fields whose properties ask for them.
        storeDocValues = stored && properties.storeDocValues();
        // Indexing and faceting both need the index field, and it is null when neither is enabled,
        // which turns off both search and facets.
        indexField = (field.isIndexed() || field.isFacet()) ? storedField : null;
        sortField = field.isSort() ? type.sortFieldName(name) : null;

        // The join field prefers the index field and falls back to doc values; a stored,
        // unindexed, non-facet field with doc values joins on storedField, and one without doc
        // values has no join field.
        if (indexField != null) {
            joinField = indexField;
        } else if (storeDocValues) {
            joinField = storedField;
        } else {
            joinField = null;
        }
    }

    @Override
    public void collectFieldNames(Set<String> names) {
        collectFieldName(names, storedField);
        collectFieldName(names, indexField);
        collectFieldName(names, sortField);
        collectFieldName(names, joinField);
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
        // Search depends only on whether an index field was defined, the same test as faceting.
        return indexField != null;
    }

    @Override
    public boolean isDisplayEnabled() {
        return stored;
    }

    @Override
    public boolean isFacetEnabled() {
        return indexField != null;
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
        return storedField;
    }

    @Override
    public String getJoinField() {
        return joinField;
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
    public String getWildcardField() {
        // Binary terms have no wildcard field.
        return null;
    }

    private Facet getFacet(Resources malloc, CoreReader reader) throws IOException {

        // Is faceting enabled?
        if (isFacetEnabled()) {

            // Is caching disabled?
            if (!properties.facetCached()) {
                // An uncached field is faceted straight from the reader on each request, while a
                // cached one gets its facet from the reader.
                return new DirectFacet(reader, this);
            } else {
                return reader.getFacet(malloc, this);
            }
        } else {

            // The field does not have faceting enabled
            throw new BradatoIOException(SchemaError.UNKNOWN_FACET_ERROR, "Faceting not supported for field: %s", name);
        }
    }

    @Override
    public Facet loadFacet(Resources malloc, LeafReader reader) throws IOException {
        return new FacetLoader(malloc, reader, this).load();
    }

    @Override
    public void facet(Resources malloc, CoreReader reader, DocIdList[] docs,
            FacetBuilder facet) throws IOException {
        facet.setDisplayName(getSchemaField().getDisplayName());

        // Are we above the cutoff?
        if (DocIdList.size(docs) > facet.getCutoff()) {
            // Counting runs only when the total number of candidate documents exceeds the
            // builder's cutoff; at or below the cutoff nothing is counted here beyond setting the
            // display name.
            Facet cache = getFacet(malloc, reader);

            if (cache != null) {
                long startTime = System.nanoTime();
                cache.facet(facet, docs);
                // Elapsed nanoseconds are converted to milliseconds before being added to the
                // field's facet statistics.
                CacheUtils.facetRequested(this, LuceneUtils.nanosToMillis(System.nanoTime() - startTime));
            }
        }
    }

    @Override
    public MultiTermSpan toSpan(TermRange range, Locale locale, boolean facet) throws IOException {
        // Encoding failures arrive as IllegalArgumentException and are rethrown as an
        // illegal-field-value schema error naming the field.
        try {

            String searchField = getSearchField();

            // Get the range terms
            BytesRef lowerText = encodeBinary(range.getLowerTerm());
            BytesRef upperText = encodeBinary(range.getUpperTerm());

            // Are we disabled?
            if ((lowerText == null) && (upperText == null)) {
                // When neither bound encodes to a value, no span is built and the caller gets
                // null.
                return null;
            }

            // A missing lower bound becomes the empty term, so the range starts at the field's
            // first term, and a missing upper bound stays null, leaving the range open above.
            Term lowerTerm = lowerText != null ? new Term(searchField, lowerText) : new Term(searchField, "");
            Term upperTerm = upperText != null ? new Term(searchField, upperText) : null;

            float boost = LuceneUtils.toLuceneBoost(range.getBoost());

            // Get the range as a span
            return new TermRangeSpan(getTermFilter(), properties, lowerTerm, upperTerm, range.isIncludeLower(), range.isIncludeUpper(), boost);
        } catch (IllegalArgumentException e) {

            // The value is invalid
            throw new BradatoIOException(getName(), SchemaError.ILLEGAL_FIELD_VALUE_ERROR, e, "Illegal field value for '%s': %s", name,
                    e.getMessage());
        }
    }

    @Override
    public final CacheField getStoredField(String fieldName, Locale locale, Object value) {
        // Stored cache values use the subclass encoding and ignore the locale.
        return encodeField(fieldName, value);
    }

    @Override
    public BytesRef encodeTermBytes(String text, PhraseTerm term, Locale locale, boolean facet) {
        // Term text is encoded the same way as range bounds, and the phrase, locale and facet
        // arguments are ignored.
        return encodeBinary(text);
    }

    /**
     * toSpan treats a null result as a missing bound.
     */
    protected abstract BytesRef encodeBinary(Object value);

    protected abstract CacheField encodeField(String name, Object value);
}

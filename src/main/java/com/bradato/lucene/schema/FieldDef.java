package com.bradato.lucene.schema;

import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.fields.DocValuesProducer;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.index.document.Indexable;
import com.bradato.lucene.search.facet.Facet;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.search.facet.FacetTerms;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.FieldNamesQuery;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.search.sort.SortComparator;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.search.sort.SortMode;
import com.bradato.lucene.search.spans.MultiTermSpan;
import com.bradato.lucene.search.spans.RegexSpan;
import com.bradato.lucene.search.spans.TermFilter;
import com.bradato.lucene.search.spans.TermQuery;
import com.bradato.lucene.search.spans.WildcardSpan;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.geo.Rectangle;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.phrase.FuzzyTerm;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.search.query.phrase.RegexTerm;
import com.bradato.sdk.search.query.phrase.TermRange;
import com.bradato.sdk.search.query.phrase.WildcardTerm;
import com.bradato.sdk.search.relevancy.ScoreMode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.util.BytesRef;

/** All field definitions must extend this abstract class.  It defines the actually schema information for 
 * field.  Note that it's actually not that easy to build a brand new field from scratch.  The easiest thing
 * would be to extend an existing field.
 * 
 */
public abstract class FieldDef extends FieldStatistics implements Comparable<FieldDef> {
    /**
     * Index field name this definition answers to; compareTo orders definitions by it, so two
     * definitions with the same name compare as equal unless they are the same instance.
     */
    protected final String name;
    protected final FieldProperties properties;
    /**
     * Stays null until setDefaultValue is given a non-null string.
     */
    protected IngestFieldValue defaultValue = null;
    
    public FieldDef(String name, FieldProperties properties) {
        this.name = name;
        this.properties = properties;
        
    }
    
    public final String getName() {
        return name;
    }
    
    public final SchemaField.Type getSchemaType() {
        return properties.schemaType;
    }
    
    public abstract FieldType getType();
    
    public boolean storeDocValues() {
        return false;
    }
    
    public TermFilter getTermFilter() {
        return TermFilter.DEFAULT;
    }
    
    /** Return true for an index field that is internal only.
     * 
     * @return True for an internal field, false otherwise.
     */
    public boolean isInternal() {
        return false;
    }
    
    /** Return true for a virtual field that isn't real stored.
     * 
     * @return True for a virtual field, false otherwise.
     */
    public boolean isVirtual() {
        return false;
    }
    
    
    public final FieldProperties getProperties() {
        return properties;
    }
    
    public final SchemaField getSchemaField() {
        return properties.schemaField;
    }
    
    public final SchemaField[] getIncludeFields() {
        return properties.includeFields;
    }
    
    public boolean isRealTime() {
        return false;
    }
        
    /** Return true for a composite field (it has including fields).
     * 
     * @return True for a composite field, false otherwise.
     */
    public final boolean isComposite() {
        // Assumes includeFields is never null; an empty array means the field has no including
        // fields.
        return properties.includeFields.length > 0;
    }
    
    /** Is this field queryable by the full text index.
     * 
     * @return True for a field that can be used in a query, false otherwise.
     */
    public boolean isSearchEnabled() {
        return false;
    }
    
    /** Is this field available for joins.
     *  
     * @return True if this field is available joins.
     */
    public final boolean isJoinEnabled() {
        // A field counts as join enabled exactly when a subclass reports a join field name, so
        // overriding getJoinField is enough to turn joins on.
        return getJoinField() != null;
    }
    
    /** Is this field stored, i.e. is it returnable in search results.
     * 
     * @return True for a field that is returnable, false otherwise.
     */
    public boolean isDisplayEnabled() {
        return false;
    }
    
    /** Is this field enabled for faceting.
     * 
     * @return True if this field can be faceted, false otherwise.
     */
    public boolean isFacetEnabled() {
        return false;
    }
    
    /** Is this field enabled for sorting.
     * 
     * @return True if this field can be sorted, false otherwise.
     */
    public boolean isSortEnabled() {
        return false;
    }

    /** Is this field tokenized.
     * 
     * @return True if this field is tokenized, false otherwise.
     */
    public boolean isTokenized() {
        return false;
    }
    
    /** Is this field convert all terms to lower case. 
     * 
     * @return True if this field converts to lower case.
     */
    public boolean isLowerCase() {
        return false;
    }

    /** Is this field searched with scores. 
     * 
     * @return True if this field enables score generation during search.
     */
    public boolean isRelevancyEnabled() {
        return false;
    }

    /** Generate a match all doc query for this field.
     * 
     * @param reg Query registry.
     * @param boost Query boost.
     * @return new query match all documents that contain this field.
     */
    public BradatoQuery createMatchAllQuery(QueryRegistry reg, float boost) {
        // Matches documents by the presence of this field's name rather than by any term, so it
        // works even for fields that are not search enabled.
        return new FieldNamesQuery(getName(), boost);
    }
    
    /** Add the index field names used by this field to the set.
     * 
     * @param names Field names are added to this set.
     */    
    public abstract void collectFieldNames(Set<String> names);
    
    /** Collect one field and add it to the collection.
     * 
     * @param names Set of names.
     * @param fieldName Name added to the set, ignored when null.
     */
    protected final void collectFieldName(Set<String> names, String fieldName) {
        // Subclasses may report null for an index field they do not use, so null names are skipped
        // rather than added to the set.
        if (fieldName != null) {
            names.add(fieldName);
        }
    }
    
    public abstract String getSearchField();
    
    public abstract String getStoredField();
    
    public abstract String getJoinField();

    public abstract String getWildcardField();

    public abstract String getFacetField();

    public abstract String getSortField();
    
    public String getCollateField() {
        return null;
    }
    
    public IngestFieldValue getDefaultValue() {
        return defaultValue;
    }
    
    public void setDefaultValue(String value) {
        // A null value clears the default; any other string, including an empty one, is wrapped as
        // a new ingest value.
        if (value != null) {
            defaultValue = new IngestFieldValue(value);
        } else {
            defaultValue = null;
        }
    }
    
    public DocValuesProducer getDocValues(String output) throws IOException {
        throw new BradatoIOException(SearchEngineError.FIELD_CACHE_ERROR, "Field values not cacheable for field: %s", name);
    }

    public Facet loadFacet(Resources malloc, LeafReader reader) throws IOException {
        throw new BradatoIOException(SchemaError.UNKNOWN_FACET_ERROR, "Faceting not supported for field: %s", name);        
    }

    public SortComparator getSortComparator(SortInfo sort, SortMode order) throws IOException {
        // Null means this field offers no sort comparator; callers must handle that rather than
        // expect an exception.
        return null;
    }

    public FacetTerms getFacetTerms(Resources malloc, int num) throws IOException {
        throw new BradatoIOException(SchemaError.UNKNOWN_FACET_ERROR, "Faceting not supported for field: %s", name);
    }

    public void facet(Resources malloc, CoreReader reader, DocIdList[] filter, FacetBuilder facet) throws IOException {
        throw new BradatoIOException(SchemaError.UNKNOWN_FACET_ERROR, "Faceting not supported for field: %s", name);
    }

    public BradatoQuery toQuery(Rectangle geoBox) throws IOException {
        throw new BradatoIOException(SearchEngineError.UNSUPPORTED_QUERY, "Geo search not supported for field '%s'", name);
    }

    public BradatoQuery toQuery(CompareOperator operator, ConstantValue value) throws IOException {
        // Null signals that comparison queries are not supported, unlike the geo and span forms
        // which throw.
        return null;
    }

    public BradatoQuery toQuery(String f, BytesRef term, ScoreMode scoreMode) throws IOException {
        return new TermQuery(f, term, scoreMode);
    }

    public WildcardSpan toSpan(WildcardTerm term, Locale locale, boolean query) throws IOException {
        throw new BradatoIOException(SearchEngineError.UNSUPPORTED_QUERY, "Wildcard query '%s' not supported for field '%s'", term, name);
    }

    public RegexSpan toSpan(RegexTerm term, Locale locale, boolean query) throws IOException {
        throw new BradatoIOException(SearchEngineError.UNSUPPORTED_QUERY, "Regex query '%s' not supported for field '%s'", term, name);
    }

    public MultiTermSpan toSpan(FuzzyTerm term, Locale locale, int limit, boolean query) throws IOException {
        throw new BradatoIOException(SearchEngineError.UNSUPPORTED_QUERY, "Fuzzy query '%s' not supported for field '%s'", term, name);
    }
    
    public MultiTermSpan toSpan(TermRange range, Locale locale, boolean query) throws IOException {
        // A range that matches everything needs no span, so it is accepted on every field and
        // returns null instead of failing.
        if (range.isMatchAll()) {
            return null;
        } else {
            throw new BradatoIOException(SearchEngineError.UNSUPPORTED_QUERY, "Range query '%s' not supported for field '%s'", range, name);
        }
    }
    
    /** Convert binary data back to an integer value.  This should only be used
     * for validation and is not suitable for retrieving large volumes of data.
     * 
     * @param fieldName Output field name, which may differ from the input field
     * name when mapping index field names to user facing names.
     * @param value Encoded data to be read.
     * @return Encoded data as cache fields.
     */
    public CacheField decodeInt(String fieldName, int value) throws IOException {
        throw new IllegalArgumentException("Integer data not supported on field: " + fieldName);
    }
    
    /** Convert binary data back to a long value.  This should only be used
     * for validation and is not suitable for retrieving large volumes of data.
     * 
     * @param fieldName Output field name, which may differ from the input field
     * name when mapping index field names to user facing names.
     * @param value Encoded data to be read.
     * @return Encoded data as cache fields.
     */
    public CacheField decodeLong(String fieldName, long value) throws IOException {
        throw new IllegalArgumentException("Long data not supported on field: " + fieldName);
    }
    
    /** Convert binary data back to a float value.  This should only be used
     * for validation and is not suitable for retrieving large volumes of data.
     * 
     * @param fieldName Output field name, which may differ from the input field
     * name when mapping index field names to user facing names.
     * @param value Encoded data to be read.
     * @return Encoded data as cache fields.
     */
    public CacheField decodeFloat(String fieldName, float value) throws IOException {
        throw new IllegalArgumentException("Float data not supported on field: " + fieldName);
    }
    
    /** Convert binary data back to a double value.  This should only be used
     * for validation and is not suitable for retrieving large volumes of data.
     * 
     * @param fieldName Output field name, which may differ from the input field
     * name when mapping index field names to user facing names.
     * @param value Encoded data to be read.
     * @return Encoded data as cache fields.
     */
    public CacheField decodeDouble(String fieldName, double value) throws IOException {
        throw new IllegalArgumentException("Double data not supported on field: " + fieldName);
    }

    /** Convert binary data back to a character value.  This should only be used
     * for validation and is not suitable for retrieving large volumes of data.
     * 
     * @param fieldName Output field name, which may differ from the input field
     * name when mapping index field names to user facing names.
     * @param value Encoded data to be read.
     * @return Encoded data as cache fields.
     */
    public CacheField decodeString(String fieldName, byte[] value) throws IOException {
        throw new IllegalArgumentException("String data not supported on field: " + fieldName);
    }
    
    /** Convert binary data back to a binary value.  This should only be used
     * for validation and is not suitable for retrieving large volumes of data.
     * 
     * @param fieldName Output field name, which may differ from the input field
     * name when mapping index field names to user facing names.
     * @param value Encoded data to be read.
     * @return Encoded data as cache fields.
     */
    public CacheField decodeBinary(String fieldName, byte[] value) throws IOException {
        throw new IllegalArgumentException("Binary data not supported on field: " + fieldName);
    }
    
    /** The validate method checks to see if the data in the field value is valid.  This
     * method is called by the validate of a collection of input, so it should not do any
     * normalization. The default implementation rejects null and empty string values.
     * 
     * @param value Field value to check.
     * @return True if the value is valid, false otherwise.
     */
    protected boolean validate(IngestFieldValue value) {
        // String is the special case.
        Object v = value.getValue();
        if (v instanceof String) {
            return ((String)v).length() > 0;
        }
        
        return v != null;
    }

    /** Validate a collection of input values, dropping invalid ones. 
     * 
     * @param doc Document being indexed, receives warnings.
     * @param input Input values.
     * @return Valid values, or null if there are none.
     */
    public final IngestFieldValue[] validate(Indexable doc, IngestField input) throws IOException {

        // Sized for the worst case where every input value is valid; the valid ones are packed at
        // the front and count tracks how many.
        IngestFieldValue[] output = new IngestFieldValue[input.size()];
        int count = 0;
        for (IngestFieldValue value : input) {
            try {
                // A subclass validator may throw for a bad value; that value is dropped with a
                // warning on the document, and the remaining values are still checked.
                if (validate(value)) {
                    output[count++] = value;
                }
            } catch (RuntimeException e) {
                doc.warn(new BradatoException(getName(), SchemaError.ILLEGAL_FIELD_VALUE_ERROR, e,
                        "Illegal field value for field '%s': %s", getName(), e.getMessage()));
            }
        }
        
        // Null rather than an empty array tells the caller there is nothing to index for this
        // field.
        if (count == 0) {
            return null;
        }
        
        // For a single valued field only the first valid value is kept, and a warning lists what
        // was received, for example three valid values produce one kept value and one warning.
        if (properties.indexSingleValue() && count > 1) {
            doc.warn(new BradatoException(getName(), IndexEngineError.SINGLE_VALUE_ERROR, (Throwable) null,
                    "Received %d values for single value field %s: %s", count, name, listValues(output, count)));
            return Arrays.copyOf(output, 1);
        } else {
            // Reuses the working array when no value was dropped, so no copy is made in that case.
            if (output.length == count) {
                return output;
            } else {
                return Arrays.copyOf(output, count);
            }
        }
    }
    
    private String listValues(IngestFieldValue[] values, int count) {
        if (count > 0) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(values[0].stringValue());
            // Stops adding values once the text passes 50 characters, so a long value list does
            // not inflate the warning message.
            for (int i=1; i<count && buffer.length() <= 50; ++i) {
                buffer.append(", ").append(values[i].stringValue());
            }
            // Trims to 47 characters plus "..." so the result is exactly 50 characters, for
            // example a 62 character list becomes its first 47 characters followed by "...".
            if (buffer.length() > 50) {
                buffer.setLength(47);
                buffer.append("...");
            }
            return buffer.toString();
        }       
        return "";
    }

    public abstract BytesRef encodeTermBytes(String searchField, PhraseTerm term, Locale locale, boolean query);
    
    /** Convert a value to a cache field.  By default this returns null.
     * 
     * @param fieldName Output field name.
     * @param locale Locale to use for the data.
     * @param value Value for this field.
     * @return a cache field, or null.
     */
    public CacheField getStoredField(String fieldName, Locale locale, Object value) {
        return null;
    }
    
    /** Converts input into an indexable field.
     * 
     * @param doc Document being indexed.
     * @param locale Locale to use for the data.
     * @param input Input value for this field.
     * @return an analyzed lucene index field.
     */
    public IndexableField getTextField(Indexable doc, Locale locale, IngestFieldValue input) throws IOException {
        return null;
    }

    /** Converts input into a collection of indexable fields.
     * 
     * @param doc Set of Document fields built so far.
     * @param input Array of lucene index fields.
     * @param count Number of field input fields to add.
     */
    public void addIndexField(Collection<IndexableField> doc, IndexableField[] input, int count) throws IOException {
    }

    @Override
    public int compareTo(FieldDef other) {
        // The identity check skips the string comparison when a definition is compared with
        // itself.
        return this == other ? 0 : name.compareTo(other.name);
    }
}

/*
 * Defines boolean fields. Each value is indexed as a one-byte term and can be mirrored into
 * sorted-set doc values; when the field is sortable, it is also written as numeric doc values that
 * drive sorting and doc-value access. Values given for storage are Boolean objects or parseable
 * input, while indexed values arrive as numbers in which nonzero means true. Only equality and
 * inequality are supported, and both become a single constant-score term query on the index field.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.fields.DocValuesProducer;
import com.bradato.lucene.document.fields.NumericDocValuesProducer;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.index.document.BytesRefField;
import com.bradato.lucene.search.facet.BooleanTerms;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.sort.NumericValuesComparator;
import com.bradato.lucene.search.sort.SortComparator;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.search.sort.SortMode;
import com.bradato.lucene.search.spans.TermQuery;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.relevancy.ScoreMode;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;

public final class BooleanFieldInfo extends BinaryFieldInfo {

    public BooleanFieldInfo(String name, FieldProperties properties) {
        super(FieldType.BOOLEAN, name, properties);
    }

    @Override
    public FieldType getType() {
        return FieldType.BOOLEAN;
    }

    @Override
    public BooleanTerms getFacetTerms(Resources resources, int count) {
        return new BooleanTerms(resources, count);
    }

    @Override
    public final DocValuesProducer getDocValues(String output) throws IOException {

        // Do we have a sort field?
        if (sortField != null) {
            // Numeric doc values exist only under the sort field, so fields without one defer to
            // the superclass.
            return new NumericDocValuesProducer(output, getType(), sortField);
        } else {
            return super.getDocValues(output);
        }
    }

    @Override
    public final SortComparator getSortComparator(SortInfo sort, SortMode order) throws IOException {

        // Do we have a sort field?
        if (sortField != null) {
            // Sorting reads the numeric doc values that addIndexField writes under the sort field.
            return new NumericValuesComparator(sortField, sort, order);
        } else {
            return super.getSortComparator(sort, order);
        }
    }

    @Override
    protected BytesRef encodeBinary(Object value) {

        // Do we have a value?
        if (value != null) {
            // One byte is preallocated for the encoded boolean.
            BytesRef term = new BytesRef(1);
            NumberUtils.encodeBoolean(term, value);
            return term;
        } else {
            return null;
        }
    }

    private boolean decodeValue(Object value) {

        // Are we a Boolean?
        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        // Do we need to parse a value?
        if (value != null) {
            // Non-Boolean input is parsed, and a null parse result falls through to the exception
            // below.
            Boolean b = ObjectUtils.parseBoolean(value);
            if (b != null) {
                return b;
            }
        }

        // This is invalid
        throw new IllegalArgumentException("Value cannot be encoded as a boolean value: " + value);
    }

    @Override
    protected BooleanField encodeField(String name, Object value) {
        // A null value yields no cached field rather than an exception.
        return value != null ? new BooleanField(name, decodeValue(value)) : null;
    }

    @Override
    public void addIndexField(Collection<IndexableField> doc, IndexableField[] values, int count) throws IOException {

        // Do we have a sort field?
        if (sortField != null) {
            // Only the first value feeds the sort doc value, taken as its int.
            doc.add(new NumericDocValuesField(sortField, values[0].numericValue().intValue()));
        }

        // Add the indexed fields
        for (int i = 0; i < count; ++i) {

            // Get the value
            IndexableField value = values[i];
            Number n = value.numericValue();
            BytesRef b = new BytesRef(1);
            // Any nonzero number encodes true, so both 2 and -1 become true.
            NumberUtils.encodeBoolean(b, n.intValue() != 0);

            // Create and initialize the field.
            if (indexField != null) {
                // The same encoded term goes to the search index and, when enabled, to sorted-set
                // doc values under the stored name.
                doc.add(new BytesRefField(indexField, b));
            }

            // Do we have a stored field?
            if (storeDocValues) {
                doc.add(new SortedSetDocValuesField(storedField, b));
            }
        }
    }

    private BradatoQuery toQuery(boolean value) {
        BytesRef term = new BytesRef(1);
        NumberUtils.encodeBoolean(term, value);
        // Constant scoring, so a match does not depend on term statistics.
        return new TermQuery(indexField, term, ScoreMode.CONSTANT);
    }

    @Override
    public BradatoQuery toQuery(CompareOperator op, ConstantValue value) throws IOException {

        // Not supported?
        if (indexField == null) {
            // Without an index field no term query can be built, so no operator is handled.
            return null;
        }

        // Translate the query
        boolean bValue = value.booleanValue();

        // Do we support this operator?
        switch (op) {
            case EQ:
                return toQuery(bValue);
            case NE:
                // NE becomes equality with the opposite value, so documents with no value for the
                // field do not match it.
                return toQuery(!bValue);
            default:
                // Ordering operators are not handled for booleans and yield null.
                return null;
        }
    }

    @Override
    public BooleanField decodeInt(String name, int value) {
        // Any nonzero int decodes to true, matching the rule in addIndexField.
        return new BooleanField(name, value != 0);
    }
}

/*
 * Base for numeric schema fields that turns each value into up to four Lucene fields: an
 * exact-match term on indexField, a trie field on wildcardField for ranges, a SortedSet doc value
 * on storedField, and a numeric doc value on sortField. Subclasses supply the number conversion
 * and the byte, bit and trie encodings. Equality queries use the term field, while comparisons and
 * spans use the trie field. Doc values and sorting use the numeric sortField when present and
 * otherwise fall back to BinaryFieldInfo.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.fields.DocValuesProducer;
import com.bradato.lucene.document.fields.NumericDocValuesProducer;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.index.document.BytesRefField;
import com.bradato.lucene.search.bool.DisjunctionQuery;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.sort.NumericValuesComparator;
import com.bradato.lucene.search.sort.SortComparator;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.search.sort.SortMode;
import com.bradato.lucene.search.spans.MultiTermQuery;
import com.bradato.lucene.search.spans.MultiTermSpan;
import com.bradato.lucene.search.spans.TermQuery;
import com.bradato.sdk.search.query.phrase.TermRange;
import com.bradato.sdk.search.relevancy.ScoreMode;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;

/**
 * Low-level Lucene info about a numeric field
 *
 */
public abstract class NumberFieldInfo<T extends Number> extends BinaryFieldInfo {
	/**
	 * Name of the trie-encoded range field. It is null when there is no index field or the
	 * precision step is zero or negative, and then range queries and spans on this field are not
	 * built here.
	 */
	protected final String wildcardField;

	/**
	 * Construct a new wrapper for the given schema field definition. Initialize the wrapped field name if this is an indexed numeric type.
	 */
	public NumberFieldInfo(final FieldType type, final String luceneFieldName, final FieldProperties props) {
		super(type, luceneFieldName, props);

		// Don't need trie encoding if indexField is null
		if ((indexField == null) || (props.indexPrecisionStep <= 0)) {
			wildcardField = null;
		}
		else {
			wildcardField = type.wildcardFieldName(luceneFieldName);
		}
	}

	@Override
	public String getWildcardField() {
		return wildcardField;
	}

	@Override
	public void collectFieldNames(final Set<String> names) {
		super.collectFieldNames(names);
		collectFieldName(names, wildcardField);
	}

	@Override
	protected BytesRef encodeBinary(final Object value) {
		final T number = toNumber(value);
		// A value that converts to null yields null bytes rather than an encoding.
		return number != null ? encodeNumeric(number) : null;
	}

	protected abstract long encodeBits(final Number value);

	public abstract T toNumber(final Object value);

	@Override
	public final DocValuesProducer getDocValues(final String outField) throws IOException {
		// Prefer numeric doc values if available
		if (sortField != null)
			{ return new NumericDocValuesProducer(outField, getType(), sortField); }

		return super.getDocValues(outField);
	}

	@Override
	public final SortComparator getSortComparator(final SortInfo sortInfo, final SortMode mode) throws IOException {
		if (sortField != null)
			{ return new NumericValuesComparator(sortField, sortInfo, mode); }

		return super.getSortComparator(sortInfo, mode);
	}

	@Override
	public BradatoQuery toQuery(final CompareOperator op, final ConstantValue value) throws IOException {
		BradatoQuery result = null;
		// Equality uses the exact term with constant scoring. EQ without an index field falls to
		// the switch's default and returns null, as does any operator when wildcardField is null.
		if ((op == CompareOperator.EQ) && (indexField != null)) {
			result = new TermQuery(indexField, encodeBinary(value.objectValue()), ScoreMode.CONSTANT);
		}
		else {
			if (wildcardField != null) {
				// An open side is passed as null; for example GT 10 becomes toRangeQuery(10, null,
				// false, false), leaving the subclass to pick the upper bound.
				final T numValue = toNumber(value.objectValue());
				switch (op) {
					case GE:
						result = toRangeQuery(numValue, null, true, false);
						break;
					case LE:
						result = toRangeQuery(null, numValue, false, true);
						break;
					case GT:
						result = toRangeQuery(numValue, null, false, false);
						break;
					case LT:
						result = toRangeQuery(null, numValue, false, false);
						break;
					case NE:
						// NE is the union of the strict ranges on either side, so NE 5 matches
						// values below or above 5 but never 5 itself.
						result = new DisjunctionQuery(toRangeQuery(numValue, null, false, false),
								toRangeQuery(null, numValue, false, false));
						break;
					default:
						break;
				}
			}
		}

		return result;
	}

	private BradatoQuery toRangeQuery(final T min, final T max, final boolean minInclusive,
			final boolean maxInclusive) throws IOException {
		final BradatoQuery result;
		// Queries always use boost 1.0, while toSpan passes the range's own boost converted by
		// LuceneUtils.
		final MultiTermSpan trie = trieRangeSpan(min, max, minInclusive, maxInclusive, 1.0f);
		result = new MultiTermQuery(trie);

		return result;
	}

	@Override
	public MultiTermSpan toSpan(final TermRange range, final Locale locale, final boolean isPhrase) throws IOException {
		final MultiTermSpan result;

		// Must be indexed
		if (wildcardField != null) {
			// Both terms go through toNumber, so a null lower or upper term reaches trieRangeSpan
			// as a null bound.
			result = trieRangeSpan(toNumber(range.getLowerTerm()), toNumber(range.getUpperTerm()),
					range.isIncludeLower(), range.isIncludeUpper(), LuceneUtils.toLuceneBoost(range.getBoost()));
		}
		else {
			result = super.toSpan(range, locale, isPhrase);
		}

		return result;
	}

	protected abstract MultiTermSpan trieRangeSpan(final T min, final T max, final boolean minInclusive, final boolean maxInclusive, final float boost);

	protected abstract IndexableField getTrieField(final Number value);

	protected abstract BytesRef encodeNumeric(final Number value);

	@Override
	public void addIndexField(final Collection<IndexableField> list, final IndexableField[] values, final int valuesCount) throws IOException {
		// Prefer a numeric doc values field if available
		if (sortField != null) {
			// Only values[0] is written to the numeric doc value, so a multi-valued field keeps
			// just its first value there; every value still gets its term, trie and SortedSet
			// entries.
			list.add(new NumericDocValuesField(sortField, encodeBits(values[0].numericValue())));
		}

		for (int i = 0; i < valuesCount; i++) {
			final Number term = values[i].numericValue();
			// The same encoded bytes feed both the exact-match term and the SortedSet doc value.
			final BytesRef bytesRef = encodeNumeric(term);

			// Add exact match inverted index field
			if (indexField != null) {
				list.add(new BytesRefField(indexField, bytesRef));
			}

			// Add numeric range query field
			if (wildcardField != null)
				{ list.add(getTrieField(term)); }

			if (storeDocValues) {
				list.add(new SortedSetDocValuesField(storedField, bytesRef));
			}
		}
	}
}

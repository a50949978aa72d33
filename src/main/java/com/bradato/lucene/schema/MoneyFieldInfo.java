/*
 * Maps a money schema field onto long-valued Lucene fields. Input values are converted with
 * MoneyUtils.toMoney into a long. That long is used unchanged as the numeric doc value bits,
 * encoded with NumberUtils.encodeLong for exact-match terms, and indexed as a LongTrieField on the
 * wildcard field for range spans. NumberFieldInfo drives indexing and querying and calls back into
 * these overrides, and decodeLong turns the raw bits back into a MoneyField.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.cache.MoneyField;
import com.bradato.lucene.index.document.LongTrieField;
import com.bradato.lucene.search.facet.MoneyTerms;
import com.bradato.lucene.search.spans.LongRange;
import com.bradato.lucene.util.MoneyUtils;
import com.bradato.lucene.util.resources.Resources;

import org.apache.lucene.util.BytesRef;

/**
 * Low-level Lucene info about a money scalar field
 *
 */
public final class MoneyFieldInfo extends NumberFieldInfo<Long> {
	/**
	 * Construct a new wrapper for the given schema field definition
	 */
	public MoneyFieldInfo(final String luceneFieldName, final FieldProperties props) {
		super(FieldType.MONEY, luceneFieldName, props);
	}

	@Override
	public FieldType getType() {
		return FieldType.MONEY;
	}

	@Override
	protected BytesRef encodeNumeric(final Number value) {
		return NumberUtils.encodeLong(value.longValue());
	}

	@Override
	public Long toNumber(final Object value) {
		// A null value stays null, so the parent's encodeBinary returns null bytes instead of
		// encoding anything.
		return value != null ? Long.valueOf(MoneyUtils.toMoney(value)) : null;
	}

	@Override
	protected LongRange trieRangeSpan(final Long min, final Long max, boolean minInclusive, boolean maxInclusive, final float boost) {
		// An open bound becomes the extreme long and is made inclusive; for example
		// trieRangeSpan(null, 500L, false, false) yields the span from Long.MIN_VALUE inclusive up
		// to 500 exclusive.
		final long minValue = min == null ? Long.MIN_VALUE : min.longValue();
		final long maxValue = max == null ? Long.MAX_VALUE : max.longValue();
		if (min == null)
			{ minInclusive = true; }
		if (max == null)
			{ maxInclusive = true; }

		// NumberFieldInfo calls this only after checking that wildcardField is non-null.
		return LongRange.valueOf(wildcardField, properties, properties.indexPrecisionStep, minValue, maxValue, minInclusive, maxInclusive, boost);
	}

	@Override
	public long encodeBits(final Number value) {
		// The money long is itself the doc value bits, which is what lets decodeLong rebuild a
		// MoneyField straight from them.
		return value.longValue();
	}

	@Override
	public final MoneyTerms getFacetTerms(final Resources malloc, final int cutoff) {
		return new MoneyTerms(malloc, cutoff);
	}

	@Override
	protected LongTrieField getTrieField(final Number value) {
		return new LongTrieField(wildcardField, value.longValue(), properties.indexPrecisionStep);
	}

	@Override
	protected MoneyField encodeField(final String name, final Object value) {
		return value != null ? new MoneyField(name, MoneyUtils.toMoney(value)) : null;
	}

	@Override
	public MoneyField decodeLong(final String name, final long bits) {
		return new MoneyField(name, bits);
	}
}

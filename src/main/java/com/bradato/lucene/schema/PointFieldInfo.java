/*
 * Maps a geo point schema field onto Lucene. Each point is indexed as an exact term on one
 * facet-named field and as two LongTrieFields holding its X and Y. All of a document's points are
 * concatenated into a single binary doc value. Nothing is indexed unless indexField is set, which
 * happens when the schema field is indexed, faceted or sorted; storedField shares the same name
 * but is set only when stored. Rectangle queries intersect a trie range on X with one on Y, and
 * faceting reads the index field through DirectFacet.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.document.cache.PointField;
import com.bradato.lucene.document.fields.BinaryDocValuesProducer;
import com.bradato.lucene.document.fields.DocValuesProducer;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.index.document.BytesRefField;
import com.bradato.lucene.index.document.LongTrieField;
import com.bradato.lucene.search.bool.BooleanScoreMode;
import com.bradato.lucene.search.bool.ConjunctionQuery;
import com.bradato.lucene.search.facet.DirectFacet;
import com.bradato.lucene.search.facet.Facet;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.search.facet.PointTerms;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.spans.LongRange;
import com.bradato.lucene.search.spans.MultiTermQuery;
import com.bradato.lucene.util.BinaryUtils;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Rectangle;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.phrase.PhraseTerm;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.document.BinaryDocValuesField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * Low-level Lucene info about a geo point scalar field
 *
 */
public final class PointFieldInfo extends FieldDef {
	/** Query field for range queries */
	private final String indexField;

	/** Stored binary representation */
	private final String storedField;

	/** Trie query field for the X coordinate */
	private final String xcoordField;

	/** Trie query field for the Y coordinate */
	private final String ycoordField;

	/** Precision step used for indexed Trie fields */
	private final int precisionStep;

	/**
	 * Construct a new wrapper for the given schema field definition
	 */
	public PointFieldInfo(final String luceneFieldName, final FieldProperties props) {
		super(luceneFieldName, props);
		final SchemaField schemaField = props.schemaField;

		final String name = FieldType.POINT.facetFieldName(luceneFieldName);

		storedField = schemaField.isStored() ? name : null;
		// indexField and storedField share one Lucene name and differ only in which schema flags
		// make them non-null.
		indexField = (schemaField.isIndexed() || schemaField.isFacet() || schemaField.isSort()) ? name : null;

		// Index Trie fields for searching and faceting
		if (indexField != null) {
			// The coordinate trie fields exist only alongside indexField, and addIndexField writes
			// them only inside its indexField check.
			xcoordField = FieldType.POINT.maxXFieldName(luceneFieldName);
			ycoordField = FieldType.POINT.maxYFieldName(luceneFieldName);
		}
		else {
			xcoordField = null;
			ycoordField = null;
		}

		// A non-positive step becomes 64 and larger steps are capped at 64; for example 0 gives
		// 64, 16 stays 16, and 100 gives 64.
		if (props.indexPrecisionStep < 1) {
			precisionStep = 64;
		}
		else {
			precisionStep = Math.min(64, props.indexPrecisionStep);
		}
	}

	@Override
	public void collectFieldNames(final Set<String> names) {
		collectFieldName(names, indexField);
		collectFieldName(names, storedField);
		collectFieldName(names, xcoordField);
		collectFieldName(names, ycoordField);
	}

	@Override
	public FieldType getType() {
		return FieldType.POINT;
	}

	@Override
	public boolean isRealTime() {
		return properties.realTime;
	}

	@Override
	public boolean isSearchEnabled() {
		return indexField != null;
	}

	@Override
	public boolean isDisplayEnabled() {
		return storedField != null;
	}

	@Override
	public boolean isFacetEnabled() {
		return indexField != null;
	}

	@Override
	public boolean isSortEnabled() {
		return false;
	}

	@Override
	public boolean isRelevancyEnabled() {
		return properties.indexRelevancy;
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
	public String getFacetField() {
		return indexField;
	}

	@Override
	public String getSortField() {
		return indexField;
	}

	@Override
	public String getJoinField() {
		return null;
	}

	@Override
	public String getWildcardField() {
		return null;
	}

	@Override
	public final PointTerms getFacetTerms(final Resources malloc, final int cutoff) {
		return new PointTerms(malloc, cutoff);
	}

	@Override
	public DocValuesProducer getDocValues(final String outField) throws IOException {
		// Reads the concatenated binary doc value that addIndexField writes on indexField.
		return new BinaryDocValuesProducer(outField, FieldType.POINT, indexField);
	}

	/**
	 * Construct a numeric range
	 */
	private BradatoQuery createRange(final String wildcardField, final double min, final double max) {
		// Both ends are inclusive and the boost is 0.
		return new MultiTermQuery(LongRange.valueOf(wildcardField, properties, precisionStep, min, max, true, true, 0));
	}

	@Override
	public BradatoQuery toQuery(final Rectangle region) throws IOException {
		// A point matches only if its X lies in the rectangle's X range and its Y in its Y range;
		// for example the rectangle (0,0)–(10,5) matches (3,4) but not (3,6).
		return new ConjunctionQuery(BooleanScoreMode.SUM,
				createRange(this.xcoordField, region.getMinimumX(), region.getMaximumX()),
				createRange(this.ycoordField, region.getMinimumY(), region.getMaximumY()));
	}

	@Override
	public void facet(final Resources malloc, final CoreReader reader, final DocIdList[] filters, final FacetBuilder facet) throws IOException {
		if (isFacetEnabled()) {
			facet.setDisplayName(getSchemaField().getDisplayName());
			// When faceting is on but DocIdList.size(filters) does not exceed the cutoff, only the
			// display name is set and no facet values are collected.
			if (DocIdList.size(filters) > facet.getCutoff()) {
				// Facet off the trie index field
				final Facet cache = new DirectFacet(reader, this);

				// Facet and collect stats
				final long nanos = -System.nanoTime();
				cache.facet(facet, filters);
				CacheUtils.facetRequested(this, LuceneUtils.nanosToMillis(nanos + System.nanoTime()));
			}
		}
		else {
			super.facet(malloc, reader, filters, facet);
		}
	}

	@Override
	public BytesRef encodeTermBytes(final String text, final PhraseTerm phrase, final Locale locale, final boolean resolveTermChainsAndConstants) {
		final Point value = toPoint(text);
		// Text for which toPoint returns null yields null bytes.
		return value != null ? BinaryUtils.encodePoint(value.getX(), value.getY()) : null;
	}

	@Override
	public final PointField getStoredField(final String field, final Locale locale, final Object value) {
		final Point p = toPoint(value);
		return p != null ? new PointField(storedField, p) : null;
	}

	@Override
	public void addIndexField(final Collection<IndexableField> list, final IndexableField[] values, final int valuesCount) throws IOException {
		if (indexField != null) {
			// One scratch PointField is reused to decode each value's X and Y instead of
			// allocating a field per value.
			final PointField temp = new PointField("");

			final BytesRefBuilder buffer = new BytesRefBuilder();
			// Reserves valuesCount * 16 bytes up front for the concatenated values.
			buffer.grow(valuesCount * 16);
			for (int i = 0; i < valuesCount; i++) {
				final BytesRef value = values[i].binaryValue();
				list.add(new BytesRefField(indexField, value));
				buffer.append(value);

				temp.setBinary(value);
				list.add(new LongTrieField(xcoordField, temp.getX(), precisionStep));
				list.add(new LongTrieField(ycoordField, temp.getY(), precisionStep));
			}
			// With zero values, or only empty ones, no binary doc value is added.
			if (buffer.length() != 0) {
				list.add(new BinaryDocValuesField(indexField, buffer.get()));
			}
		}
	}

	@Override
	public final PointField decodeBinary(final String field, final byte[] buffer) {
		return new PointField(field, buffer);
	}

	private static Point toPoint(final Object value) {
		Point result = null;
		if (value != null) {
			// Point instances pass through unchanged, other objects go through Point.valueOf, and
			// null stays null.
			if (value instanceof Point)
				{ result = (Point) value; }
			else
				{ result = Point.valueOf(value); }
		}
		return result;
	}
}

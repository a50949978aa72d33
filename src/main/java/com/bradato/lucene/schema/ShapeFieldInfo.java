/*
 * Maps a geo shape schema field onto Lucene for region search and display. Each shape's bounding
 * box is indexed as four LongTrieFields holding the minimum and maximum X and Y. All of a
 * document's shape bytes are concatenated into one binary doc value on indexField, which is also
 * returned as the stored and sort field name. Term encoding throws and isSearchEnabled is false.
 * Region queries instead combine the four trie fields to find boxes that overlap the rectangle.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.document.cache.ShapeField;
import com.bradato.lucene.document.fields.BinaryDocValuesProducer;
import com.bradato.lucene.document.fields.DocValuesProducer;
import com.bradato.lucene.index.document.LongTrieField;
import com.bradato.lucene.search.bool.BooleanScoreMode;
import com.bradato.lucene.search.bool.ConjunctionQuery;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.spans.LongRange;
import com.bradato.lucene.search.spans.MultiTermQuery;
import com.bradato.sdk.geo.Rectangle;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.util.GeometryUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.document.BinaryDocValuesField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * Low-level Lucene info about a geo shape scalar field
 *
 */
public final class ShapeFieldInfo extends FieldDef {
	/** Query field for range queries */
	private final String indexField;

	/** Precision step used for indexed Trie fields */
	private final int precisionStep;

	/** Trie query field for the minimum X coordinate */
	private final String minXField;

	/** Trie query field for the maximum X coordinate */
	private final String maxXField;

	/** Trie query field for the minimum Y coordinate */
	private final String minYField;

	/** Trie query field for the maximum Y coordinate */
	private final String maxYField;

	/** Whether the field is stored */
	private final boolean stored;

	/**
	 * Construct a new wrapper for the given schema field type
	 */
	public ShapeFieldInfo(final String luceneFieldName, final FieldProperties props) {
		super(luceneFieldName, props);
		final SchemaField schemaField = props.schemaField;
		stored = schemaField.isStored();

		// Index query and trie fields
		indexField = FieldType.SHAPE.facetFieldName(luceneFieldName);
		minXField  = FieldType.SHAPE.minXFieldName(luceneFieldName);
		maxXField  = FieldType.SHAPE.maxXFieldName(luceneFieldName);
		minYField  = FieldType.SHAPE.minYFieldName(luceneFieldName);
		maxYField  = FieldType.SHAPE.maxYFieldName(luceneFieldName);

		// A non-positive step becomes 64 and larger steps are capped at 64, the same rule
		// PointFieldInfo uses.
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
		collectFieldName(names, minXField);
		collectFieldName(names, maxXField);
		collectFieldName(names, minYField);
		collectFieldName(names, maxYField);
	}

	@Override
	public FieldType getType() {
		return FieldType.SHAPE;
	}

	@Override
	public String getSearchField() {
		return null;
	}

	@Override
	public String getStoredField() {
		return indexField;
	}

	@Override
	public String getSortField() {
		return indexField;
	}

	@Override
	public String getFacetField() {
		return null;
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
	public boolean isSearchEnabled() {
		return false;
	}

	@Override
	public boolean isDisplayEnabled() {
		return stored;
	}

	@Override
	public BytesRef encodeTermBytes(final String field, final PhraseTerm phrase, final Locale locale, final boolean resolveTermChainsAndConstants) {
		// Shapes have no term encoding, so any caller building a term from this field gets an
		// exception.
		throw new UnsupportedOperationException();
	}

	@Override
	public DocValuesProducer getDocValues(final String outField) throws IOException {
		// Reads the concatenated binary doc value written in addIndexField.
		return new BinaryDocValuesProducer(outField, FieldType.SHAPE, indexField);
	}

	@Override
	public ShapeField decodeBinary(final String field, final byte[] buffer) throws IOException {
		final ShapeField result = new ShapeField(field);
		// new BytesRef(byte[]) wraps the given array without copying it.
		result.setBinary(new BytesRef(buffer));
		return result;
	}

	@Override
	public ShapeField getStoredField(final String field, final Locale locale, final Object value) {
		return new ShapeField(field, GeometryUtils.toShape(value));
	}

	@Override
	public void addIndexField(final Collection<IndexableField> list, final IndexableField[] values, final int valuesCount) throws IOException {
		if (indexField != null) {
			// A single scratch ShapeField is reused to decode each value's bounding box.
			final ShapeField temp = new ShapeField("");

			final BytesRefBuilder buffer = new BytesRefBuilder();
			for (int i = 0; i < valuesCount; i++) {
				final BytesRef value = values[i].binaryValue();
				buffer.append(value);

				temp.setBinary(value);
				// Only the bounding box is indexed, so a region query matches on boxes; a shape
				// whose box overlaps the region matches even where the shape itself does not.
				final Rectangle shape = temp.getValue().getBoundingBox();
				list.add(new LongTrieField(minXField, shape.getMinimumX(), precisionStep));
				list.add(new LongTrieField(maxXField, shape.getMaximumX(), precisionStep));
				list.add(new LongTrieField(minYField, shape.getMinimumY(), precisionStep));
				list.add(new LongTrieField(maxYField, shape.getMaximumY(), precisionStep));
			}
			// With zero values, or only empty ones, no binary doc value is added.
			if (buffer.length() != 0) {
				list.add(new BinaryDocValuesField(indexField, buffer.get()));
			}
		}
	}

	/**
	 * Construct a numeric range
	 */
	private BradatoQuery createRange(final String wildcardField, final double min, final double max) {
		return new MultiTermQuery(LongRange.valueOf(wildcardField, properties, precisionStep, min, max, true, true, 0));
	}

	@Override
	public BradatoQuery toQuery(final Rectangle region) throws IOException {
		// Boxes overlap when each box's maximum is at least the other's minimum on both axes. For
		// example, with region X [10,20], a shape box X [5,12] passes because 12 ≥ 10 and 5 ≤ 20.
		// A box X [21,30] fails because 21 > 20.
		return new ConjunctionQuery(BooleanScoreMode.SUM,
				createRange(this.maxXField, region.getMinimumX(), Double.POSITIVE_INFINITY),
				createRange(this.minXField, Double.NEGATIVE_INFINITY, region.getMaximumX()),
				createRange(this.maxYField, region.getMinimumY(), Double.POSITIVE_INFINITY),
				createRange(this.minYField, Double.NEGATIVE_INFINITY, region.getMaximumY()));
	}
}

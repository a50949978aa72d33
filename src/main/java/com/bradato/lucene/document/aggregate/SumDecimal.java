/*
 * Sums decimals exactly with BigDecimal and reports the scale it was given, unchanged. A VLong
 * count and the sum's string form make up the partial state, and addState adds both into the
 * totals. The count, not the sum, decides whether a field is written.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An aggregate which computes the sum of Decimal values seen during the
 * collection phase.
 */
final class SumDecimal extends Aggregate {
	private final int scale;
	private long count = 0L;
	/**
	 * Starts at exact zero, and each add produces a new BigDecimal.
	 */
	private BigDecimal sum = BigDecimal.ZERO;
	
	public SumDecimal(final int scale) {
		this.scale = scale;
	}
	
	@Override
	public FieldType getType() {
		return FieldType.DECIMAL;
	}
	
	@Override
	public int getScale() {
		return scale;
	}

	@Override
	public void flush(final FieldCollector sink, final int fieldNumber) throws IOException {
		if (count != 0L) {
			// Unlike the mean, the sum is passed on as accumulated, without rescaling. Summing a
			// single 0 still writes 0, because the count is 1.
			sink.addDecimal(fieldNumber, sum);
		}
	}
	
	@Override
	public void reset() {
		count = 0L;
		sum = BigDecimal.ZERO;
	}
	
	@Override
	public void flush(final DataOutput values) throws IOException {
		values.writeVLong(count);
		// The string form is parsed back exactly by new BigDecimal in addState.
		values.writeString(sum.toString());
	}
	
	@Override
	public void addState(final DataInput values) throws IOException {
		count += values.readVLong();
		// A malformed string makes the BigDecimal constructor throw NumberFormatException.
		sum = sum.add(new BigDecimal(values.readString()));
	}

	@Override
	public void addDecimal(final int fieldNumber, final BigDecimal currentValue) {
		count++;
		sum = sum.add(currentValue);
	}
}

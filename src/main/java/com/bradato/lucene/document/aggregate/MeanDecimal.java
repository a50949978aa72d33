/*
 * Averages decimals by keeping an exact BigDecimal sum and a count, and divides only at flush time
 * at the aggregate's scale. Partial states are written as a VLong count and the sum's string form.
 * addState adds both into the running totals, so merging the states only adds them up. A field is
 * emitted only when the count is non-zero.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.DecimalRegister;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An aggregate which computes the mean of Decimal values seen during the
 * collection phase.
 */
final class MeanDecimal extends Aggregate {
	private final int scale;
	private long count = 0L;
	private BigDecimal sum = BigDecimal.ZERO;
	
	public MeanDecimal(final int scale) {
		// A requested scale of 2 becomes 4, while a scale of 6 stays 6.
		this.scale = Math.max(scale, 4);		// enforce at least four decimal places for math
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
			// Dividing once at the end keeps the sum exact. For example, inputs 1, 2 and 2 give a
			// sum of 5 and a count of 3, divided at the stored scale.
			sink.addDecimal(fieldNumber, DecimalRegister.divide(sum, BigDecimal.valueOf(count), scale));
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
		// The BigDecimal string form is parsed back by new BigDecimal in addState, so no digits
		// are lost.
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

/*
 * Adds float and double inputs into one double sum and counts them, so the result is always
 * reported as DOUBLE. Partial states are a VLong count plus the raw bits of the sum, and they
 * merge by adding both parts. The count decides whether the sum is emitted.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An aggregate which computes the sum of Double (and Float) values seen
 * during the collection phase.
 */
final class SumFloat extends Aggregate {
	private long count = 0L;
	private double sum = 0.0;
	
	@Override
	public FieldType getType() {
		return FieldType.DOUBLE;
	}

	@Override
	public void flush(final FieldCollector sink, final int fieldNumber) throws IOException {
		if (count != 0L) {
			// A sum of 0.0 is still written when values were seen, because the count is checked.
			sink.addDouble(fieldNumber, sum);
		}
	}
	
	@Override
	public void reset() {
		count = 0L;
		sum = 0.0;
	}
	
	@Override
	public void flush(final DataOutput values) throws IOException {
		values.writeVLong(count);
		// Writing the raw bit pattern keeps the exact double when the state is read back.
		values.writeLong(Double.doubleToLongBits(sum));
	}
	
	@Override
	public void addState(final DataInput values) throws IOException {
		count += values.readVLong();
		sum += Double.longBitsToDouble(values.readLong());
	}

	@Override
	public void addFloat(final int fieldNumber, final float currentValue) {
		count++;
		// The float is widened to double before it is added, so it takes part at double precision.
		sum += currentValue;
	}

	@Override
	public void addDouble(final int fieldNumber, final double currentValue) {
		count++;
		sum += currentValue;
	}
}

/*
 * Computes a running mean of int, long, float and double inputs, which all feed one double. Each
 * add updates the mean step by step instead of keeping a sum. The state is written as a count and
 * a sum (mean times count), so addState can take a weighted average of two partial results. The
 * count decides whether a field is written.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An aggregate which computes the mean of Integer, Long, Float and Double
 * values seen during the collection phase.
 */
final class Mean extends Aggregate {
	private long count = 0L;
	private double mean = 0.0;
	
	@Override
	public FieldType getType() {
		return FieldType.DOUBLE;
	}

	@Override
	public void flush(final FieldCollector sink, final int fieldNumber) throws IOException {
		if (count != 0L) {
			sink.addDouble(fieldNumber, mean);
		}
	}
	
	@Override
	public void reset() {
		count = 0L;
		mean = 0.0;
	}
	
	@Override
	public void flush(final DataOutput values) throws IOException {
		// state is the count and the sum
		values.writeVLong(count);
		// The sum is rebuilt from the mean so that states merge by weight. For example, count 2
		// with mean 3 is written as a sum of 6.
		values.writeLong(Double.doubleToLongBits(mean * count));
	}
	
	@Override
	public void addState(final DataInput values) throws IOException {
		// The existing mean is turned back into a sum so both sides use the same form. Merging (2,
		// sum 6) with (1, sum 9) gives 15 / 3 = 5.
		double sum = mean * count;
		count += values.readVLong();
		sum += Double.longBitsToDouble(values.readLong());
		// If both sides are empty, this avoids 0.0 / 0, which would give NaN.
		mean = count == 0L ? 0.0 : sum / count;
	}

	@Override
	public void addInteger(final int fieldNumber, final int currentValue) {
		count++;
		// This is the incremental mean. Feeding 2, 4 and 9 gives 2, then 2 + (4 - 2) / 2 = 3, then
		// 3 + (9 - 3) / 3 = 5.
		mean += (currentValue - mean) / count;
	}

	@Override
	public void addLong(final int fieldNumber, final long currentValue) {
		count++;
		mean += (currentValue - mean) / count;
	}
	
	@Override
	public void addFloat(final int fieldNumber, final float currentValue) {
		count++;
		mean += (currentValue - mean) / count;
	}

	@Override
	public void addDouble(final int fieldNumber, final double currentValue) {
		count++;
		mean += (currentValue - mean) / count;
	}
}

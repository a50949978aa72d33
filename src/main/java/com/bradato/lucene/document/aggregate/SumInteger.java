/*
 * Adds int and long inputs into one long sum and counts them, reporting the result as LONG. The
 * state is a VLong count followed by a fixed long sum, and merging adds each part. A field is
 * written only after something has been counted.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An aggregate which computes the sum of Long (and Integer) values seen
 * during the collection phase.
 */
final class SumInteger extends Aggregate {
	private long count = 0L;
	/**
	 * Widening ints to long lets 2147483647 + 1 become 2147483648, where int arithmetic would
	 * wrap.
	 */
	private long sum = 0L;
	
	@Override
	public FieldType getType() {
		return FieldType.LONG;
	}

	@Override
	public void flush(final FieldCollector sink, final int fieldNumber) throws IOException {
		if (count != 0L) {
			// The count check tells no values apart from values that add up to zero.
			sink.addLong(fieldNumber, sum);
		}
	}
	
	@Override
	public void reset() {
		count = 0L;
		sum = 0L;
	}
	
	@Override
	public void flush(final DataOutput values) throws IOException {
		values.writeVLong(count);
		// addState reads the sum back in this same order, after the count.
		values.writeLong(sum);
	}
	
	@Override
	public void addState(final DataInput values) throws IOException {
		count += values.readVLong();
		sum += values.readLong();
	}

	@Override
	public void addInteger(final int fieldNumber, final int currentValue) {
		count++;
		sum += currentValue;
	}

	@Override
	public void addLong(final int fieldNumber, final long currentValue) {
		count++;
		sum += currentValue;
	}
}

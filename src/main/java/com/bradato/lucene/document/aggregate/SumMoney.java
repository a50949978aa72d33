/*
 * Adds Money values, held as longs, into one long sum and counts them. The state is a VLong count
 * and a fixed long, and merging adds each part. A field is emitted only when the count is
 * non-zero.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An aggregate which computes the sum of Money values seen during the
 * collection phase.
 */
final class SumMoney extends Aggregate {
	private long count = 0L;
	private long sum = 0L;
	
	@Override
	public FieldType getType() {
		return FieldType.MONEY;
	}

	@Override
	public void flush(final FieldCollector sink, final int fieldNumber) throws IOException {
		if (count != 0L) {
			// The count check lets a sum of zero from real values still be reported.
			sink.addMoney(fieldNumber, sum);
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
		// States merge by simple addition, so their order does not affect the result.
		count += values.readVLong();
		sum += values.readLong();
	}

	@Override
	public void addMoney(final int fieldNumber, final long currentValue) {
		count++;
		sum += currentValue;
	}
}

/*
 * Finds the extreme long of the values passed to addLong and of merged partial states. The
 * operator decides both the direction and each replacement. The serialized state is a VLong count
 * followed by a fixed long. A field is emitted only once at least one value has been counted.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An aggregate which keeps the extreme (maximum or minimum, depending on the
 * compare operator) of Long values seen during the collection phase.
 */
final class MaxLong extends Aggregate {
	private final long initialValue;
	private final CompareOperator op;
	private long count = 0L;
	private long last;
	
	public MaxLong(final CompareOperator op) {
		this.op = op;
		// Long.MIN_VALUE and Long.MAX_VALUE are the starting values for the two directions. Since
		// both are also real inputs, count rather than last shows whether any value was seen.
		this.initialValue = op.gt ? Long.MIN_VALUE : Long.MAX_VALUE;
		last = initialValue;
	}
	
	@Override
	public FieldType getType() {
		return FieldType.LONG;
	}

	@Override
	public void flush(final FieldCollector sink, final int fieldNumber) throws IOException {
		// An empty aggregate writes no field, so the starting long is never reported.
		if (count != 0L) {
			sink.addLong(fieldNumber, last);
		}
	}
	
	@Override
	public void reset() {
		count = 0L;
		last = initialValue;
	}
	
	@Override
	public void flush(final DataOutput values) throws IOException {
		values.writeVLong(count);
		// The long goes after the count, and addState reads it back in that order.
		values.writeLong(last);
	}
	
	@Override
	public void addState(final DataInput values) throws IOException {
		// Counts are summed whether or not the incoming extreme replaces the current one.
		count += values.readVLong();
		long check = values.readLong();
		if (op.compare(check, last)) {
			last = check;
		}
	}

	@Override
	public void addLong(final int fieldNumber, final long currentValue) {
		count++;
		if (op.compare(currentValue, last)) {
			last = currentValue;
		}
	}
}

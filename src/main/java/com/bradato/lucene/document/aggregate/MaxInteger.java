/*
 * Finds the extreme int of the values passed to addInteger and of merged partial states. The
 * operator gives the ordering, and op.gt chooses Integer.MIN_VALUE or Integer.MAX_VALUE as the
 * starting value. The state is a VLong count followed by a plain int. flush(FieldCollector, int)
 * uses the count to decide whether a field is written.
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
 * compare operator) of Integer values seen during the collection phase.
 */
final class MaxInteger extends Aggregate {
	private final int initialValue;
	private final CompareOperator op;
	private long count = 0L;
	private int last;
	
	public MaxInteger(final CompareOperator op) {
		this.op = op;
		// Because MIN_VALUE and MAX_VALUE are also valid inputs, only count can show whether
		// anything was seen.
		this.initialValue = op.gt ? Integer.MIN_VALUE : Integer.MAX_VALUE;
		last = initialValue;
	}
	
	@Override
	public FieldType getType() {
		return FieldType.INTEGER;
	}

	@Override
	public void flush(final FieldCollector sink, final int fieldNumber) throws IOException {
		// Nothing is written before any value is counted. If the operator orders by greater-than,
		// feeding 3, 7 and 5 leaves last at 7 and count at 3.
		if (count != 0L) {
			sink.addInteger(fieldNumber, last);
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
		// The int is written after the count, and addState reads it back in that order.
		values.writeInt(last);
	}
	
	@Override
	public void addState(final DataInput values) throws IOException {
		// The incoming count is added before the comparison, so an empty incoming state still adds
		// 0.
		count += values.readVLong();
		int check = values.readInt();
		if (op.compare(check, last)) {
			last = check;
		}
	}

	@Override
	public void addInteger(final int fieldNumber, final int currentValue) {
		count++;
		if (op.compare(currentValue, last)) {
			last = currentValue;
		}
	}
}

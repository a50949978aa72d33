/*
 * Finds the extreme float of the values passed to addFloat and of merged partial states, using the
 * operator both for direction and for comparison. flush(DataOutput) writes a VLong count and then
 * four bytes holding the float's bit pattern, and addState must read them in that order.
 * flush(FieldCollector, int) writes the extreme only after at least one value or non-empty state
 * has been counted. reset restores the starting infinity, so one instance can be reused.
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
 * compare operator) of Float values seen during the collection phase.
 */
final class MaxFloat extends Aggregate {
	private final float initialValue;
	private final CompareOperator op;
	private long count = 0L;
	private float last;
	
	public MaxFloat(final CompareOperator op) {
		this.op = op;
		// The starting infinity depends on op.gt, so the first real value can replace it.
		this.initialValue = op.gt ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY;
		last = initialValue;
	}
	
	@Override
	public FieldType getType() {
		return FieldType.FLOAT;
	}

	@Override
	public void flush(final FieldCollector sink, final int fieldNumber) throws IOException {
		// The count, not the value, shows whether anything was seen, because last starts at an
		// infinity.
		if (count != 0L) {
			sink.addFloat(fieldNumber, last);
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
		// floatToIntBits fits the whole float into one int, so the state is four bytes after the
		// count.
		values.writeInt(Float.floatToIntBits(last));
	}
	
	@Override
	public void addState(final DataInput values) throws IOException {
		// The merged count always grows by the incoming count, whichever extreme wins.
		count += values.readVLong();
		float check = Float.intBitsToFloat(values.readInt());
		if (op.compare(check, last)) {
			last = check;
		}
	}

	@Override
	public void addFloat(final int fieldNumber, final float currentValue) {
		count++;
		if (op.compare(currentValue, last)) {
			last = currentValue;
		}
	}
}

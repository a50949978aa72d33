/*
 * Finds the extreme double of the values passed to addDouble, optionally merged with partial
 * states read by addState, and flush(FieldCollector, int) emits it as a field. The operator sets
 * the direction, and op.gt picks the infinity the running value starts from. A partial state is
 * written as a VLong count followed by the raw bits of the current extreme, and addState reads it
 * back in that order. The count is used only to decide whether anything is emitted.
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
 * compare operator) of Double values seen during the collection phase.
 */
final class MaxDouble extends Aggregate {
	private final double initialValue;
	private final CompareOperator op;
	private long count = 0L;
	private double last;
	
	public MaxDouble(final CompareOperator op) {
		this.op = op;
		// The start value is negative infinity when op.gt is set and positive infinity otherwise,
		// so a real value can take its place.
		this.initialValue = op.gt ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		last = initialValue;
	}
	
	@Override
	public FieldType getType() {
		return FieldType.DOUBLE;
	}

	@Override
	public void flush(final FieldCollector sink, final int fieldNumber) throws IOException {
		// With no values seen, last still holds the starting infinity, so no field is written.
		if (count != 0L) {
			sink.addDouble(fieldNumber, last);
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
		// Writing the raw bit pattern keeps the exact double, including the infinities, when the
		// state is read back.
		values.writeLong(Double.doubleToLongBits(last));
	}
	
	@Override
	public void addState(final DataInput values) throws IOException {
		// Counts are added even when the incoming extreme loses, so the merged count covers every
		// value behind both states.
		count += values.readVLong();
		double check = Double.longBitsToDouble(values.readLong());
		if (op.compare(check, last)) {
			last = check;
		}
	}

	@Override
	public void addDouble(final int fieldNumber, final double currentValue) {
		count++;
		if (op.compare(currentValue, last)) {
			last = currentValue;
		}
	}
}

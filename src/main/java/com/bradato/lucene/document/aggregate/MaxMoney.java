/*
 * Finds the extreme Money value, held as a long, of the values passed to addMoney and of merged
 * partial states. Apart from the type it reports and the collector method it calls, it follows the
 * same steps as the long version. The state is a VLong count followed by a fixed long. The count
 * gates output, so no field is written when nothing was seen.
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
 * compare operator) of Money values seen during the collection phase.
 */
final class MaxMoney extends Aggregate {
	private final long initialValue;
	private final CompareOperator op;
	private long count = 0L;
	private long last;
	
	public MaxMoney(final CompareOperator op) {
		this.op = op;
		// op.gt chooses Long.MIN_VALUE or Long.MAX_VALUE as the starting value for the direction
		// being tracked.
		this.initialValue = op.gt ? Long.MIN_VALUE : Long.MAX_VALUE;
		last = initialValue;
	}
	
	@Override
	public FieldType getType() {
		return FieldType.MONEY;
	}

	@Override
	public void flush(final FieldCollector sink, final int fieldNumber) throws IOException {
		// Money is passed to the collector as the same long that was compared and stored.
		if (count != 0L) {
			sink.addMoney(fieldNumber, last);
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
		// The incoming count is added even when the stored extreme keeps its place.
		count += values.readVLong();
		long check = values.readLong();
		if (op.compare(check, last)) {
			last = check;
		}
	}

	@Override
	public void addMoney(final int fieldNumber, final long currentValue) {
		count++;
		if (op.compare(currentValue, last)) {
			last = currentValue;
		}
	}
}

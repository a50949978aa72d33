/*
 * Finds the extreme string of the values passed to addString and of merged partial states, using
 * the operator's string comparison. A null last marks that nothing is held yet, and the first
 * value is taken without a comparison. The state is a VLong count, followed by the string only
 * when the count is positive. addState reads the string only under that same condition.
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
 * compare operator) of String values seen during the collection phase.
 */
final class MaxString extends Aggregate {
	private final CompareOperator op;
	private long count = 0L;
	/**
	 * Null until the first value or non-empty state arrives, and null again after reset.
	 */
	private String last = null;
	
	public MaxString(final CompareOperator op) {
		this.op = op;
	}
	
	@Override
	public FieldType getType() {
		return FieldType.STRING;
	}

	@Override
	public void flush(final FieldCollector sink, final int fieldNumber) throws IOException {
		if (count != 0L) {
			// The count check keeps a null last from reaching the collector.
			sink.addString(fieldNumber, last);
		}
	}
	
	@Override
	public void reset() {
		count = 0L;
		last = null;
	}
	
	@Override
	public void flush(final DataOutput values) throws IOException {
		values.writeVLong(count);
		// Skipping the string for an empty state matches the check > 0 test in addState.
		if (count > 0L) {
			values.writeString(last.toString());
		}
	}
	
	@Override
	public void addState(final DataInput values) throws IOException {
		long check = values.readVLong();
		if (check > 0L) {
			// The count grows before the string is read, and the incoming string may still lose
			// the comparison.
			count += check;
			String store = values.readString();
			if ((last == null) || op.compareString(store, last)) {
				last = store;
			}
		}
	}

	@Override
	public void addString(final int fieldNumber, final CharSequence currentValue) {
		count++;
		if ((last == null) || op.compareString(currentValue, last)) {
			// The value is stored as a String so it can be compared again and written with
			// writeString.
			last = currentValue.toString();
		}
	}
}

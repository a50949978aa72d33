package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.cache.ShapeField;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.geo.Shape;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An aggregate which keeps the extreme shape, as ordered by the compare
 * operator, of the Shape values seen during the collection phase.
 */
final class MaxShape extends Aggregate {
	private final CompareOperator op;
	private long count = 0L;
	/**
	 * A null value in the holder marks it empty, since shapes have no neutral extreme.
	 */
	private ShapeField last = new ShapeField("");
	
	public MaxShape(final CompareOperator op) {
		this.op = op;
	}
	
	@Override
	public FieldType getType() {
		return FieldType.SHAPE;
	}

	@Override
	public void flush(final FieldCollector sink, final int fieldNumber) throws IOException {
		if (count != 0L) {
			sink.addShape(fieldNumber, last.getValue());
		}
	}
	
	@Override
	public void reset() {
		count = 0L;
		last.setValue(null);
	}
	
	@Override
	public void flush(final DataOutput values) throws IOException {
		values.writeVLong(count);
		// The shape bytes follow only when the count is positive; addState relies on this.
		if (count != 0L) {
			last.write(values);
		}
	}
	
	@Override
	public void addState(final DataInput values) throws IOException {
		final long check = values.readVLong();
		if (check > 0L) {
			// The shape is read into the same holder, so the current value is saved first to
			// compare against.
			final Shape previous = last.getValue();
			last.read(values);
			// keep the previous shape if it still wins against the one just read
			if (previous != null && op.compareObject(previous, last.getValue())) {
				last.setValue(previous);
			}
			count += check;
		}
	}

	@Override
	public void addShape(final int fieldNumber, final Shape shape) {
		count++;
		// A null value means nothing has been kept yet, so the first shape is always stored.
		if (last.getValue() == null || op.compareObject(shape, last.getValue())) {
			last.setValue(shape);
		}
	}
}

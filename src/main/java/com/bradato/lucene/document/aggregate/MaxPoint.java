/*
 * Finds one extreme point, held as a latitude and longitude pair, using the operator's point
 * comparison. Since there is no starting sentinel, count == 0 marks that no point is held yet, and
 * the first point is taken without a comparison. The serialized state is a VLong count, followed
 * by the two coordinates only when the count is non-zero. addState reads the coordinates only when
 * that count is positive, so the reads match what flush wrote.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An aggregate which keeps the extreme point, as ordered by the compare
 * operator, of the Point values seen during the collection phase.
 */
final class MaxPoint extends Aggregate {
	private final CompareOperator op;
	private long count = 0L;
	/**
	 * These hold meaningful values only while count is non-zero, and any coordinates left in them
	 * are ignored until then.
	 */
	private double lastX, lastY;
	
	public MaxPoint(final CompareOperator op) {
		this.op = op;
	}
	
	@Override
	public FieldType getType() {
		return FieldType.POINT;
	}

	@Override
	public void flush(final FieldCollector sink, final int fieldNumber) throws IOException {
		if (count != 0L) {
			sink.addPoint(fieldNumber, lastX, lastY);
		}
	}
	
	@Override
	public void reset() {
		// The coordinates are left as they are, because the count == 0 checks make them count as
		// absent.
		count = 0L;
	}
	
	@Override
	public void flush(final DataOutput values) throws IOException {
		values.writeVLong(count);
		// An empty state is just the zero count, so it costs no coordinate bytes.
		if (count != 0L) {
			values.writeLong(Double.doubleToLongBits(lastX));
			values.writeLong(Double.doubleToLongBits(lastY));
		}
	}
	
	@Override
	public void addState(final DataInput values) throws IOException {
		// A zero count means no coordinates follow, and the coordinates are skipped.
		final long check = values.readVLong();
		if (check > 0L) {
			final double x = Double.longBitsToDouble(values.readLong());
			final double y = Double.longBitsToDouble(values.readLong());
			// count still holds the pre-merge value here, so an empty aggregate takes the incoming
			// point without comparing it against leftover coordinates.
			if (count == 0L || op.comparePoint(x, y, lastX, lastY)) {
				lastX = x;
				lastY = y;
			}
			// The count is updated after the comparison, because the count == 0 test must see the
			// old value.
			count += check;
		}
	}

	@Override
	public void addPoint(final int fieldNumber, final double latitude, final double longitude) {
		// The first point is stored as is, and later points replace it only when the operator
		// reports that they win.
		if (count == 0L || op.comparePoint(latitude, longitude, lastX, lastY)) {
			lastX = latitude;
			lastY = longitude;
		}
		count++;
	}
}

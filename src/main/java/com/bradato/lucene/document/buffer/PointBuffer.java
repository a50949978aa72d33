/*
 * Buffers 2D points as two parallel coordinate arrays that share one count, appending in order and
 * growing both arrays together. Points are read back by coordinate, compared through
 * CompareOperator by their x and y, and drained by three flush methods that each empty the buffer.
 * addState decodes the stream that flush(DataOutput) writes and feeds each point to a collector.
 */
package com.bradato.lucene.document.buffer;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.ArrayUtil;

public final class PointBuffer extends FieldBuffer {
	/**
	 * Number of stored points; point i is (xValues[i], yValues[i]), and both arrays must keep
	 * equal lengths because capacity is checked on xValues only.
	 */
	private int					count	= 0;
	private double				xValues[]	= new double[5];
	private double				yValues[]	= new double[5];

	@Override
	public FieldType getType() {
		return FieldType.POINT;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradato.lucene.document.buffer.FieldBuffer#size()
	 */
	@Override
	public int size() {
		return count;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradato.lucene.document.buffer.FieldBuffer#reset()
	 */
	@Override
	public void reset() {
		count = 0;
	}

	@Override
	public boolean logicalValue(int index) {
		// Every point counts as true, so the inherited logicalValue() is true whenever the buffer
		// holds a point.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradato.lucene.document.buffer.FieldBuffer#compare(int,
	 * com.bradato.lucene.document.logical.CompareOperator,
	 * com.bradato.lucene.document.buffer.FieldBuffer)
	 */
	@Override
	public boolean compare(int index, CompareOperator op, FieldBuffer other) {
		return op.comparePoint(getPointX(index), getPointY(index), other);
	}

	@Override
	public FieldExpression toFieldExpression(int index) {
		return new Constant(new Point(getPointX(index), getPointY(index)));
	}

	@Override
	public double getPointX(int index) {
		return xValues[index];
	}

	@Override
	public double getPointY(int index) {
		return yValues[index];
	}

	@Override
	public void addPoint(double x, double y) {
		// yValues is resized to the new length of xValues, so the single capacity check stays
		// valid for both arrays.
		if (xValues.length == count) {
			xValues = ArrayUtil.grow(xValues);
			yValues = Arrays.copyOf(yValues, xValues.length);
		}
		xValues[count] = x;
		yValues[count] = y;
		count++;
	}

	@Override
	public void flush(FieldCollector sink, int sinkId) throws IOException {
		for (int i = 0; i < count; i++) {
			sink.addPoint(sinkId, xValues[i], yValues[i]);

		}
		count = 0;
	}

	@Override
	public void flush(SearchField field) {
		for (int i = 0; i < count; i++) {
			field.addValue(new Point(xValues[i], yValues[i]));

		}
		count = 0;
	}

	@Override
	public void flush(DataOutput output) throws IOException {
		// Layout: a variable-length count, then the exact bits of x followed by y, eight bytes
		// each, so 2 points take 1 + 32 bytes.
		output.writeVInt(count);
		for (int i = 0; i < count; i++) {
			output.writeLong(Double.doubleToLongBits(xValues[i]));
			output.writeLong(Double.doubleToLongBits(yValues[i]));
		}
		count = 0;
	}

	@Override
	public void addState(DataInput input, FieldCollector sink, int sinkId) throws IOException {
		// Coordinates must be read in the same x-then-y order that flush(DataOutput) writes them,
		// or the two values of each point would be swapped.
		final int newCount = input.readVInt();
		for (int i = 0; i < newCount; i++) {
			final double x = Double.longBitsToDouble(input.readLong());
			final double y = Double.longBitsToDouble(input.readLong());
			sink.addPoint(sinkId, x, y);
		}
	}
}

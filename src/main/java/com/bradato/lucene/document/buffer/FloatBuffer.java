/*
 * Collects float values in an append-only array that grows on demand, converting other numeric
 * inputs to float as they arrive. Values are read back by index and drained by any of the three
 * flush methods, each of which empties the buffer but keeps the array. addState decodes the layout
 * written by flush(DataOutput) and feeds the floats to a collector.
 */
package com.bradato.lucene.document.buffer;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.ArrayUtil;

public final class FloatBuffer extends FieldBuffer {
	/**
	 * Number of valid entries; slots at or beyond count keep values from earlier use, because
	 * reset and the flush methods only zero this counter.
	 */
	private int				count	= 0;
	private float			values[]	= new float[5];

	@Override
	public FieldType getType() {
		return FieldType.FLOAT;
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradato.lucene.document.buffer.FieldBuffer#compare(int,
	 * com.bradato.lucene.document.logical.CompareOperator,
	 * com.bradato.lucene.document.buffer.FieldBuffer)
	 */
	@Override
	public boolean compare(int index, CompareOperator op, FieldBuffer other) {
		return op.compareFloat(getFloat(index), other);
	}

	@Override
	public FieldExpression toFieldExpression(int index) {
		return new Constant(getFloat(index));
	}

	@Override
	public float getFloat(int index) {
		return values[index];
	}

	@Override
	public boolean logicalValue(int index) {
		// Zero and negative zero read as false, since -0.0f != 0 is false, while NaN reads as true
		// because NaN compares unequal to everything.
		return values[index] != 0;
	}

	@Override
	public void addDecimal(BigDecimal value) {
		addFloat(value.floatValue());
	}

	@Override
	public void addInteger(int value) {
		// int and long widen to float and can lose precision above 2^24; for example, 16777217 is
		// stored as 16777216.
		addFloat(value);
	}

	@Override
	public void addLong(long value) {
		addFloat(value);
	}

	@Override
	public void addDouble(double value) {
		// Narrowing cast: doubles outside the float range become infinity, and the rest round to
		// the nearest float.
		addFloat((float) value);
	}
	
	@Override
	public void addFloat(float value) {
		// When full, ArrayUtil.grow returns a larger array holding the old contents, so the write
		// below stays in bounds.
		if (values.length == count) {
			values = ArrayUtil.grow(values);
		}
		values[count] = value;
		count++;
	}

	@Override
	public void flush(FieldCollector sink, int sinkId) throws IOException {
		for (int i = 0; i < count; i++) {
			sink.addFloat(sinkId, values[i]);
		}
		count = 0;
	}

	@Override
	public void flush(SearchField field) {
		for (int i = 0; i < count; i++) {
			field.addValue(values[i]);
		}
		count = 0;
	}

	@Override
	public void flush(DataOutput output) throws IOException {
		// Layout: a variable-length count, then four bytes of raw float bits per value, so 2
		// values take 1 + 8 bytes and -0.0f stays distinct from 0.
		output.writeVInt(count);
		for (int i = 0; i < count; i++) {
			output.writeInt(Float.floatToIntBits(values[i]));
		}
		count = 0;
	}

	@Override
	public void addState(DataInput input, FieldCollector sink, int sinkId) throws IOException {
		// Decodes the layout of flush(DataOutput) and passes each value to the sink; this buffer
		// changes only when it is the sink itself.
		final int newCount = input.readVInt();
		for (int i = 0; i < newCount; i++) {
			final int intBits = input.readInt();
			sink.addFloat(sinkId, Float.intBitsToFloat(intBits));
		}
	}
}

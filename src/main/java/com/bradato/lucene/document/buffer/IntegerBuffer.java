/*
 * Holds int values in a circular queue: head marks the oldest entry and count how many follow it,
 * so values are appended at the tail and removed from the front with pop. Index reads, comparisons
 * and the three flush methods all walk the queue from head, so output follows insertion order, and
 * each flush empties the queue. Other numeric inputs are narrowed to int on the way in.
 */
package com.bradato.lucene.document.buffer;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.RoundRobinQueue;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

public final class IntegerBuffer extends FieldBuffer {
	/**
	 * Array position of the oldest value; logical index i lives at (head + i) % values.length.
	 */
	private int	head = 0;
	private int	count	= 0;
	private int	values[]	= new int[5];

	@Override
	public FieldType getType() {
		return FieldType.INTEGER;
	}

	@Override
	public int size() {
		return count;
	}

	@Override
	public void reset() {
		count = 0;
	}

	/**
	 * Removes and returns the oldest value by advancing head with wrap-around; count is not
	 * checked, so callers must pop only while size() is above zero.
	 */
	public int pop() {
		final int value = values[head];
		head = (head + 1) % values.length;
		count--;
		return value;
	}

	@Override
	public boolean compare(int index, CompareOperator op, FieldBuffer other) {
		return op.compareInteger(getInteger(index), other);
	}

	@Override
	public FieldExpression toFieldExpression(int index) {
		return new Constant(getInteger(index));
	}

	@Override
	public int getInteger(int index) {
		// Maps a logical index to its array slot: with length 5 and head 3, index 2 lands on (3 +
		// 2) % 5 = 0.
		return values[(head + index) % values.length];
	}

	@Override
	public boolean logicalValue(int index) {
		return getInteger(index) != 0;
	}

	@Override
	public void addInteger(int value) {
		// When full, the queue is copied into a larger array and head is set to 0, so grow must
		// lay the values out from position 0 in queue order.
		if (values.length == count) {
			values = RoundRobinQueue.grow(values, head, count);
			head = 0;
		}
		// Tail slot: with length 5, head 3 and count 1, the value goes to (3 + 1) % 5 = 4.
		values[(head + count) % values.length] = value;
		count++;
	}

	@Override
	public void addLong(long value) {
		// Casting a long keeps only its low 32 bits; the float and double casts truncate toward
		// zero, clamp to the int range and turn NaN into 0.
		addInteger((int) value);
	}
	
	@Override
	public void addFloat(float value) {
		addInteger((int) value);
	}

	@Override
	public void addDouble(double value) {
		addInteger((int) value);
	}

	@Override
	public void addDecimal(BigDecimal value) {
		// intValue drops any fraction and, for values out of range, keeps only the low-order 32
		// bits.
		addInteger(value.intValue());
	}
	
	@Override
	public void flush(FieldCollector sink, int sinkId) throws IOException {
		for (int i = 0; i < count; i++) {
			sink.addInteger(sinkId, getInteger(i));
		}
		count = 0;
	}

	@Override
	public void flush(SearchField field) {
		for (int i = 0; i < count; i++) {
			field.addValue(getInteger(i));
		}
		count = 0;
	}
	
	@Override
	public void flush(DataOutput output) throws IOException {
		// A variable-length count, then four fixed bytes per value in queue order, which is the
		// layout addState reads.
		output.writeVInt(count);
		for (int i = 0; i < count; i++) {
			output.writeInt(getInteger(i));
		}
		count = 0;
	}

	@Override
	public void addState(DataInput input, FieldCollector sink, int sinkId) throws IOException {
		final int newCount = input.readVInt();
		for (int i = 0; i < newCount; i++) {
			sink.addInteger(sinkId, input.readInt());
		}
	}
}
